/*
 * Schema step from version 10 to 11 that empties the deal table by dropping it and creating it
 * again.
 */
package com.syromex.bigdl.core.dao.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.syromex.bigdl.core.dao.DbUpgrade;
import com.syromex.bigdl.core.dao.generated.DealEntityDao;

public class upgrade10to11 extends DbUpgrade {

    @Override
    protected void onUpgrade(SQLiteDatabase db) {
        DealEntityDao.dropTable(db, true);
        DealEntityDao.createTable(db, true);
    }
}
