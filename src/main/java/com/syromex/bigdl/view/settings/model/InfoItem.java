/*
 * Serializable pair of display strings; the one-argument constructor leaves secondText null, which
 * InfoContainerAdapter renders by hiding the second line.
 */
package com.syromex.bigdl.view.settings.model;

import java.io.Serializable;

public class InfoItem implements Serializable {

    public String firstText;
    public String secondText;

    public InfoItem(String firstText) {
        this(firstText, null);
    }

    public InfoItem(String firstText, String secondText) {
        this.firstText = firstText;
        this.secondText = secondText;
    }

}
