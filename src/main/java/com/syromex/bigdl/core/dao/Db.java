/*
 * Holds one SQLite database and its greenDAO session and DAOs in static fields, opened by
 * initialize(), which is also queued as an AppInit task. Schema upgrades are handed to DbUpgrade
 * and run in list order. Getters and finders read the static fields, so getters return null, and
 * finders and clearUserRelatedData fail, until initialize() has run. StorageHelpers turns lists,
 * decimals and objects into column values and back, and PersistHelper is the contract for mapping
 * a model to an entity.
 */
package com.syromex.bigdl.core.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syromex.bigdl.core.app.AppInit;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.dao.generated.CouponDetailsEntity;
import com.syromex.bigdl.core.dao.generated.CouponDetailsEntityDao;
import com.syromex.bigdl.core.dao.generated.DaoMaster;
import com.syromex.bigdl.core.dao.generated.DaoSession;
import com.syromex.bigdl.core.dao.generated.DealEntity;
import com.syromex.bigdl.core.dao.generated.DealEntityDao;
import com.syromex.bigdl.core.dao.generated.DealsListEntity;
import com.syromex.bigdl.core.dao.generated.DealsListEntityDao;
import com.syromex.bigdl.core.dao.generated.GenericCacheEntity;
import com.syromex.bigdl.core.dao.generated.GenericCacheEntityDao;
import com.syromex.bigdl.core.dao.generated.OfflineCouponDataEntity;
import com.syromex.bigdl.core.dao.generated.OfflineCouponDataEntityDao;
import com.syromex.bigdl.core.dao.generated.OfflineCouponEntityDao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Entry point for Db utilities.
 */
public class Db {
    /**
     * Null until initialize() opens the database; once it is set, later calls to initialize() do
     * nothing.
     */
    private static SQLiteDatabase db;
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private static DealEntityDao dealEntityDao;
    private static DealsListEntityDao dealsListEntityDao;
    private static GenericCacheEntityDao genericCacheEntityDao;
    private static CouponDetailsEntityDao couponDetailsEntityDao;
    private static OfflineCouponEntityDao offlineCouponEntityDao;
    private static OfflineCouponDataEntityDao offlineCouponDataEntityDao;

    static {
        AppInit.addTask(100, new Runnable() {

            @Override
            public void run() {
                initialize();
            }
        });
    }

    /**
     * Opens the database named "bigDL" through the greenDAO helper and fills every DAO field from
     * one session.
     */
    public static void initialize() {
        if (db == null) {
            SQLiteOpenHelper helper = new DaoMaster.OpenHelper(BaseApp_.getInstance(), "bigDL", null) {
                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                    // Only an upgrade to version 11 yields steps; any other target makes
                    // buildUpgrades throw, which aborts opening the database.
                    final List<DbUpgrade> upgrades = DbUpgrade.buildUpgrades(oldVersion, newVersion);

                    for (DbUpgrade upgrade : upgrades) {
                        try {
                            upgrade.onUpgrade(sqLiteDatabase);
                        } catch (Exception e) {
                            Timber.e(e, "Db upgrade failed");
                            // Rethrown after logging, so the remaining steps are skipped and
                            // getWritableDatabase fails.
                            throw e;
                        }
                    }
                }
            };
            // getWritableDatabase creates the file, or runs onUpgrade when the stored version is
            // older than the schema version.
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            dealEntityDao = daoSession.getDealEntityDao();
            dealsListEntityDao = daoSession.getDealsListEntityDao();
            genericCacheEntityDao = daoSession.getGenericCacheEntityDao();
            couponDetailsEntityDao = daoSession.getCouponDetailsEntityDao();
            offlineCouponEntityDao = daoSession.getOfflineCouponEntityDao();
            offlineCouponDataEntityDao = daoSession.getOfflineCouponDataEntityDao();
        }
    }

    public static SQLiteDatabase getDb() {
        return db;
    }

    public static DaoMaster getDaoMaster() {
        return daoMaster;
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }

    public static DealEntityDao getDealEntityDao() {
        return dealEntityDao;
    }

    public static DealsListEntityDao getDealsListEntityDao() {
        return dealsListEntityDao;
    }

    public static GenericCacheEntityDao getGenericCacheEntityDao() {
        return genericCacheEntityDao;
    }

    public static CouponDetailsEntityDao getCouponDetailsEntityDao() {
        return couponDetailsEntityDao;
    }

    public static OfflineCouponEntityDao getOfflineCouponEntityDao() {
        return offlineCouponEntityDao;
    }

    public static OfflineCouponDataEntityDao getOfflineCouponDataEntityDao() {
        return offlineCouponDataEntityDao;
    }

    /**
     * Empties the deal, deals-list, generic cache and offline coupon tables; coupon details and
     * offline coupon data rows stay in place.
     */
    public static void clearUserRelatedData() {
        dealEntityDao.deleteAll();
        dealsListEntityDao.deleteAll();
        genericCacheEntityDao.deleteAll();
        offlineCouponEntityDao.deleteAll();
    }

    // region *** Finders ***
    public static DealEntity getDealEntityByDealId(@NonNull String dealId) {
        // unique() returns null when no row matches and throws when more than one does; the same
        // holds for each finder below.
        return dealEntityDao.queryBuilder().where(DealEntityDao.Properties.DealId.eq(dealId)).unique();
    }

    public static DealsListEntity getDealsListsEntityByDiscriminator(@NonNull String discriminator) {
        return dealsListEntityDao.queryBuilder().where(DealsListEntityDao.Properties.Discriminator.eq(discriminator)).unique();
    }

    public static GenericCacheEntity findCacheEntity(@NonNull String key) {
        return genericCacheEntityDao.queryBuilder().where(GenericCacheEntityDao.Properties.Key.eq(key)).unique();
    }

    public static CouponDetailsEntity getCouponDetailsEntityByDealId(@NonNull String dealId) {
        return couponDetailsEntityDao.queryBuilder().where(CouponDetailsEntityDao.Properties.DealId.eq(dealId)).unique();
    }

    public static OfflineCouponDataEntity getOfflineCouponDataEntityByDealId(@NonNull String dealId) {
        return offlineCouponDataEntityDao.queryBuilder().where(OfflineCouponDataEntityDao.Properties.DealId.eq(dealId)).unique();
    }
    // endregion

    public abstract static class StorageHelpers {
        private StorageHelpers() { }

        @Nullable
        public static String storeNullableListOfStrings(@Nullable List<String> nullableList, @NonNull String separator) {
            // Joins with the separator, so ["a","b"] with "," gives "a,b"; null stays null, which
            // keeps it distinct from an empty list, which gives "".
            return nullableList == null ? null : TextUtils.join(separator, nullableList);
        }

        @Nullable
        public static List<String> restoreNullableListOfStrings(@Nullable String s, @NonNull String separator) {
            // Splits back into a mutable ArrayList, and "" gives an empty list; an element that
            // itself contained the separator comes back as several elements.
            return s == null ? null : new ArrayList<>(Arrays.asList(TextUtils.split(s, separator)));
        }

        @Nullable
        public static Double storeNullableBigDecimal(@Nullable BigDecimal number) {
            // Precision is limited to a double, so digits beyond about 15 to 17 significant places
            // are rounded.
            return number == null ? null : number.doubleValue();
        }

        @Nullable
        public static BigDecimal restoreNullableBigDecimal(@Nullable Double number) {
            // BigDecimal.valueOf uses the double's canonical decimal string, so a stored 0.1
            // restores as 0.1.
            return number == null ? null : BigDecimal.valueOf(number);
        }


        @Nullable
        public static String storeNullableJSONObject(@Nullable Gson gson, @Nullable Object object) {
            // A null Gson falls back to a new default instance for this call only.
            return object == null ? null : (gson == null ? new Gson() : gson).toJson(object);
        }

        @Nullable
        public static <T> T restoreNullableJSONObject(@Nullable Gson gson, @Nullable String s, @NonNull Class<T> classOfT) {
            T object = null;

            if (s != null) {
                try {
                    // A null result means the input was null or failed to parse; parse errors are
                    // printed, not thrown.
                    object = (gson == null ? new Gson() : gson).fromJson(s, classOfT);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            return object;
        }
    }

    /**
     * Pairs a model type T with its entity type E; restoreFromEntity must not return null.
     */
    public interface PersistHelper<T, E> {

        /**
         * Store data from given Object to SQLite Database
         *
         * @param dealModel Object to be stored
         *
         * @return ID of stored DB entity
         */
        long storeToDb(@NonNull T dealModel);

        @NonNull
        T restoreFromEntity(@NonNull E dealEntity);
    }
}
