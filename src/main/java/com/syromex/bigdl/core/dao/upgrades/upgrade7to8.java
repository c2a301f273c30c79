/*
 * Schema step from version 7 to 8 that rebuilds the deal and offline coupon tables: both are
 * dropped before either is recreated, so every row stored in them is lost.
 */
package com.syromex.bigdl.core.dao.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.syromex.bigdl.core.dao.DbUpgrade;
import com.syromex.bigdl.core.dao.generated.DealEntityDao;
import com.syromex.bigdl.core.dao.generated.OfflineCouponEntityDao;

public class upgrade7to8 extends DbUpgrade {

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase) {
        DealEntityDao.dropTable(sqLiteDatabase, true);
        OfflineCouponEntityDao.dropTable(sqLiteDatabase, true);
        DealEntityDao.createTable(sqLiteDatabase, true);
        OfflineCouponEntityDao.createTable(sqLiteDatabase, true);
    }
}
