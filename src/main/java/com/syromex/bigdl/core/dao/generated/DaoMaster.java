/*
 * Defines the database schema version and builds the table set for six entity DAOs.
 * createAllTables and dropAllTables call each DAO's static table method in a fixed order.
 * OpenHelper hands SCHEMA_VERSION to SQLiteOpenHelper, so Android runs onCreate on a new database,
 * and DevOpenHelper handles a version change by dropping and recreating every table. The
 * constructor registers each DAO class so that newSession can build a DaoSession from the config
 * map held by the base class.
 */
package com.syromex.bigdl.core.dao.generated;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 11): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {

	/**
	 * Passed to SQLiteOpenHelper; raising it makes Android call onUpgrade on databases stored at a
	 * lower version, which in DevOpenHelper erases all their rows.
	 */
	public static final int SCHEMA_VERSION = 11;

	/**
	 * Creates underlying database table using DAOs.
	 */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		DealEntityDao.createTable(db, ifNotExists);
		DealsListEntityDao.createTable(db, ifNotExists);
		CouponDetailsEntityDao.createTable(db, ifNotExists);
		GenericCacheEntityDao.createTable(db, ifNotExists);
		OfflineCouponEntityDao.createTable(db, ifNotExists);
		OfflineCouponDataEntityDao.createTable(db, ifNotExists);
	}

	/**
	 * Drops underlying database table using DAOs.
	 */
	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		DealEntityDao.dropTable(db, ifExists);
		DealsListEntityDao.dropTable(db, ifExists);
		CouponDetailsEntityDao.dropTable(db, ifExists);
		GenericCacheEntityDao.dropTable(db, ifExists);
		OfflineCouponEntityDao.dropTable(db, ifExists);
		OfflineCouponDataEntityDao.dropTable(db, ifExists);
	}

	/**
	 * Left abstract because it does not implement onUpgrade, so every concrete helper must choose
	 * its own upgrade path.
	 */
	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name,	CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			createAllTables(db, false);
		}
	}

	/** Drops all tables on upgrade and creates them again. */
	public static class DevOpenHelper extends OpenHelper {
		public DevOpenHelper(Context context, String name, CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// ifExists is true so that a table missing from the stored database does not make the
			// drop fail; onCreate then rebuilds every table empty.
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(DealEntityDao.class);
		registerDaoClass(DealsListEntityDao.class);
		registerDaoClass(CouponDetailsEntityDao.class);
		registerDaoClass(GenericCacheEntityDao.class);
		registerDaoClass(OfflineCouponEntityDao.class);
		registerDaoClass(OfflineCouponDataEntityDao.class);
	}

	/**
	 * Uses IdentityScopeType.Session by default; each call builds a separate session with its own
	 * identity scopes over the same database.
	 */
	public DaoSession newSession() {
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

}
