/*
 * Schema step from version 9 to 10 that discards stored deals by dropping the deal table and
 * creating it anew.
 */
package com.syromex.bigdl.core.dao.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.syromex.bigdl.core.dao.DbUpgrade;
import com.syromex.bigdl.core.dao.generated.DealEntityDao;

public class upgrade9to10 extends DbUpgrade {

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase) {
        DealEntityDao.dropTable(sqLiteDatabase, true);
        DealEntityDao.createTable(sqLiteDatabase, true);
    }
}
