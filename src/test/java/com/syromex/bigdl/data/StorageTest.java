/*
 * Exercises the app's local storage through Db and the data providers. One test puts, replaces and
 * removes a Profile in the generic cache by key. Another stores an offline coupon and reopens the
 * database before restoring it. A third writes a version 7 database file by hand, lets
 * Db.initialize upgrade it, and checks which rows survive and that the recreated tables take
 * today's rows. closeDb clears Db's static field by reflection so that the next initialize opens
 * the file anew.
 */
package com.syromex.bigdl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.dao.generated.CouponDetailsEntityDao;
import com.syromex.bigdl.core.dao.generated.DealsListEntityDao;
import com.syromex.bigdl.core.dao.generated.GenericCacheEntityDao;
import com.syromex.bigdl.core.dao.generated.OfflineCouponDataEntityDao;
import com.syromex.bigdl.core.dao.generated.OfflineCouponEntity;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.data.deal.OfflineCouponDeal;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's storage: the generic cache the data providers keep their objects in, offline coupons
 * across a restart, and a database left by an old version of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /** Not for the server: for the app's singletons, made afresh for each test's application. */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void aCachedObjectIsPutReadBackReplacedAndRemovedByItsKey() {
        // MemberData's instance stands in as the BaseDataProvider for the cache calls.
        BaseDataProvider provider = MemberData.getInstance();
        Profile profile = new Profile();
        profile.email = "ann@example.com";
        // A TreeSet of likes checks that a collection, not just a string, comes back equal from
        // the cache.
        profile.likes = new TreeSet<>(Arrays.asList("food-and-drink", "travel"));
        provider.putGenericCachedObject(profile, "test:profile");
        Profile back = provider.getGenericCachedObject(Profile.class, "test:profile");
        assertEquals("ann@example.com", back.email);
        assertEquals(profile.likes, back.likes);

        profile.email = "bob@example.com";
        provider.putGenericCachedObject(profile, "test:profile");
        // Putting again under the same key must replace the row rather than add one, so exactly
        // one row with this key is expected.
        assertEquals(1, Db.getGenericCacheEntityDao().queryBuilder()
                .where(GenericCacheEntityDao.Properties.Key.eq("test:profile")).count());
        assertEquals("bob@example.com", provider.getGenericCachedObject(Profile.class, "test:profile").email);

        provider.removeGenericCachedObject("test:profile");
        assertNull(provider.getGenericCachedObject(Profile.class, "test:profile"));
        // A second remove, for a key that is already gone, is expected not to throw.
        provider.removeGenericCachedObject("test:profile");
    }

    @Test
    public void anOfflineCouponSurvivesARestartOfTheDatabase() throws Exception {
        restartDb();
        // The coupon's location is expected to come from this stored last location: the restored
        // coupon must hold LatLng 51.5074, -0.1278.
        new LocationPrefs_(BaseApp_.getInstance()).lastLocation().put("51.5074,-0.1278");
        OfflineCouponDeal coupon = new OfflineCouponDeal("deal-7", 42);
        OfflineCouponDeal.PERSIST_HELPER.storeToDb(coupon.withState(OfflineCouponDeal.STATE_OFFLINE));

        // Reopening means the load below goes through a newly opened database, so only what was
        // written to the file counts.
        restartDb();

        List<OfflineCouponEntity> stored = Db.getOfflineCouponEntityDao().loadAll();
        assertEquals(1, stored.size());
        OfflineCouponDeal back = OfflineCouponDeal.PERSIST_HELPER.restoreFromEntity(stored.get(0));
        assertEquals("deal-7", back.dealId);
        assertEquals(OfflineCouponDeal.STATE_OFFLINE, back.state);
        assertEquals(new LatLng(51.5074, -0.1278), back.location);
        // The timestamp must come back as exactly the value the coupon had when it was made.
        assertEquals(coupon.timestamp, back.timestamp);
    }

    @Test
    public void aVersion7DatabaseIsUpgradedTo11() throws Exception {
        // The open database is closed and forgotten before its file is deleted and replaced.
        closeDb();
        File file = BaseApp_.getInstance().getDatabasePath("bigDL");
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        // Version 7 as the upgrades tell it: the deal and offline coupon tables had older columns
        // (7 to 8, 9 to 10 and 10 to 11 recreate them), the others were already as they are now.
        SQLiteDatabase v7 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // These four tables are created with the current DAOs' schemas, since they stand unchanged
        // from version 7.
        DealsListEntityDao.createTable(v7, false);
        CouponDetailsEntityDao.createTable(v7, false);
        GenericCacheEntityDao.createTable(v7, false);
        OfflineCouponDataEntityDao.createTable(v7, false);
        v7.execSQL("CREATE TABLE DEAL_ENTITY (_id INTEGER PRIMARY KEY, DEAL_ID TEXT NOT NULL UNIQUE, TITLE TEXT)");
        v7.execSQL("INSERT INTO DEAL_ENTITY VALUES (1, 'deal-1', 'Old title')");
        v7.execSQL("CREATE TABLE OFFLINE_COUPON_ENTITY (_id INTEGER PRIMARY KEY, DEAL_ID TEXT NOT NULL)");
        v7.execSQL("INSERT INTO OFFLINE_COUPON_ENTITY VALUES (1, 'deal-1')");
        v7.execSQL("INSERT INTO GENERIC_CACHE_ENTITY (LAST_UPDATE, KEY, VALUE) VALUES (1, 'MemberData:Profile', '{\"email\":\"ann@example.com\"}')");
        // The stored version of 7 is the upgrade's starting point; after Db.initialize the version
        // is expected to be 11.
        v7.setVersion(7);
        v7.close();

        Db.initialize();

        assertEquals(11, Db.getDb().getVersion());
        // The recreated deal and offline coupon tables start empty, while the generic cache row is
        // kept and still reads as a Profile.
        assertNull(Db.getDealEntityByDealId("deal-1"));
        assertEquals(0, Db.getOfflineCouponEntityDao().count());
        assertEquals("ann@example.com",
                MemberData.getInstance().getGenericCachedObject(Profile.class, "MemberData:Profile").email);
        // The recreated tables take today's rows.
        Deal deal = new Deal();
        deal.id = "deal-1";
        deal.title = "New title";
        deal.npd = true;
        deal.richReward = new RichReward();
        deal.richReward.name = "Tea set";
        // Storing and restoring a deal that has npd and a rich reward shows that the recreated
        // DEAL_ENTITY takes the current fields.
        Deal.PERSIST_HELPER.storeToDb(deal);
        Deal stored = Deal.PERSIST_HELPER.restoreFromEntity(Db.getDealEntityByDealId("deal-1"));
        assertEquals("New title", stored.title);
        assertEquals(true, stored.npd);
        assertEquals("Tea set", stored.richReward.name);
        // Constructing an OfflineCouponDeal is expected to write its row by itself, which is then
        // read back from the recreated table.
        new OfflineCouponDeal("deal-1", 1);
        assertEquals("deal-1", Db.getOfflineCouponEntityDao().loadAll().get(0).getDealId());
    }

    /** Closes the app's database; the next Db.initialize opens it again as a new process would. */
    private static void closeDb() throws ReflectiveOperationException {
        Db.getDb().close();
        // Clears Db's private static db field by reflection, so no closed handle stays behind for
        // the next Db.initialize.
        Field db = Db.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
    }

    /** Closes and reopens the app's database, in this test's application. */
    private static void restartDb() throws ReflectiveOperationException {
        closeDb();
        Db.initialize();
    }
}
