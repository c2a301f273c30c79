package com.syromex.bigdl.data.referafirend.model;

/**
 * Section header of the contact list: the first character shared by the contacts below it.
 */
public class Letter implements ItemType {

    private final char letter;

    public Letter(char letter) {
        this.letter = letter;
    }

    public char getLetter() {
        return letter;
    }

    @Override
    public int getType() {
        return LETTER;
    }
}
