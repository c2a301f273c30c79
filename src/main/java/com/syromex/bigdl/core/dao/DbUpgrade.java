/*
 * Picks the ordered schema migration steps for a database upgrade; each step subclasses DbUpgrade
 * and applies its change in onUpgrade.
 */
package com.syromex.bigdl.core.dao;

import android.database.sqlite.SQLiteDatabase;

import com.syromex.bigdl.core.dao.upgrades.upgrade10to11;
import com.syromex.bigdl.core.dao.upgrades.upgrade7to8;
import com.syromex.bigdl.core.dao.upgrades.upgrade9to10;

import java.util.ArrayList;
import java.util.List;

public abstract class DbUpgrade {
    /**
     * Only target version 11 is supported. From 7, all three steps run; from 8 or 9, the last two
     * run; from 10, only upgrade10to11 runs.
     */
    static List<DbUpgrade> buildUpgrades(int oldVersion, int newVersion) {
        if (newVersion == 11) {
            final List<DbUpgrade> upgrades = new ArrayList<>();

            if (oldVersion <= 7) {
                upgrades.add(new upgrade7to8());
            }

            if (oldVersion <= 9) {
                upgrades.add(new upgrade9to10());
            }

            if (oldVersion <= 10) {
                upgrades.add(new upgrade10to11());
            }

            return upgrades;
        } else {
            throw new IllegalStateException();
        }
    }

    protected abstract void onUpgrade(SQLiteDatabase sqLiteDatabase);
}
