/*
 * Marks a list entry as a letter header or a contact; the Type annotation limits getType to LETTER
 * or CONTACT at lint time.
 */
package com.syromex.bigdl.data.referafirend.model;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ItemType {

    @Type
    int getType();

    int LETTER = 0;
    int CONTACT = 1;

    @IntDef({LETTER, CONTACT})
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
    }
}
