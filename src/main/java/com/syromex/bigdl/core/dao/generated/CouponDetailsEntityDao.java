/*
 * Maps CouponDetailsEntity objects to the COUPON_DETAILS_ENTITY table for greenDAO's AbstractDao.
 * AbstractDao calls bindValues to fill insert and update statements, readKey and the readEntity
 * methods to turn cursor rows back into objects, and updateKeyAfterInsert to store the new row id
 * in the entity. Each column's position is fixed in three places: the Property ordinal, the column
 * order in createTable, and the bind index (ordinal plus one) and cursor offset (offset plus
 * ordinal). All three must change together.
 */
package com.syromex.bigdl.core.dao.generated;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "COUPON_DETAILS_ENTITY".
*/
public class CouponDetailsEntityDao extends AbstractDao<CouponDetailsEntity, Long> {

    public static final String TABLENAME = "COUPON_DETAILS_ENTITY";

    /**
     * Properties of entity CouponDetailsEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal of each property equals its column's position in createTable and in the
         * cursor rows read below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LastUpdate = new Property(1, long.class, "lastUpdate", false, "LAST_UPDATE");
        public final static Property DealId = new Property(2, String.class, "dealId", false, "DEAL_ID");
        public final static Property Available = new Property(3, boolean.class, "available", false, "AVAILABLE");
        public final static Property CouponsLeft = new Property(4, Integer.class, "couponsLeft", false, "COUPONS_LEFT");
        public final static Property Usage = new Property(5, String.class, "usage", false, "USAGE");
        public final static Property Message = new Property(6, String.class, "message", false, "MESSAGE");
    };


    public CouponDetailsEntityDao(DaoConfig config) {
        super(config);
    }
    
    public CouponDetailsEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DEAL_ID is unique: one row of coupon details per deal.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // LAST_UPDATE and AVAILABLE are NOT NULL and are filled from primitive getters, so every
        // insert supplies them. COUPONS_LEFT, USAGE and MESSAGE accept NULL for values that are
        // not set.
        db.execSQL("CREATE TABLE " + constraint + "\"COUPON_DETAILS_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LAST_UPDATE\" INTEGER NOT NULL ," + // 1: lastUpdate
                "\"DEAL_ID\" TEXT NOT NULL UNIQUE ," + // 2: dealId
                "\"AVAILABLE\" INTEGER NOT NULL ," + // 3: available
                "\"COUPONS_LEFT\" INTEGER," + // 4: couponsLeft
                "\"USAGE\" TEXT," + // 5: usage
                "\"MESSAGE\" TEXT);"); // 6: message
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COUPON_DETAILS_ENTITY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CouponDetailsEntity entity) {
        // Bindings stay on a statement until cleared. Without this, a field skipped below because
        // it is null would keep the value bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so it is written as NULL and SQLite assigns the next row
        // id to the INTEGER PRIMARY KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLastUpdate());
        // Bound without a null check, so dealId must be set before storing: bindString rejects
        // null, and the column is NOT NULL.
        stmt.bindString(3, entity.getDealId());
        // Stored as 1 or 0; reading treats any nonzero value as true.
        stmt.bindLong(4, entity.getAvailable() ? 1L: 0L);
 
        Integer couponsLeft = entity.getCouponsLeft();
        if (couponsLeft != null) {
            stmt.bindLong(5, couponsLeft);
        }
 
        String usage = entity.getUsage();
        if (usage != null) {
            stmt.bindString(6, usage);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(7, message);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row. With offset 3, the
        // id comes from column 3 and the message from column 9.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CouponDetailsEntity readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull first, so a missing coupon count, usage or
        // message comes back as null rather than as a number or text.
        CouponDetailsEntity entity = new CouponDetailsEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // lastUpdate
            cursor.getString(offset + 2), // dealId
            cursor.getShort(offset + 3) != 0, // available
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // couponsLeft
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // usage
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // message
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CouponDetailsEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastUpdate(cursor.getLong(offset + 1));
        entity.setDealId(cursor.getString(offset + 2));
        entity.setAvailable(cursor.getShort(offset + 3) != 0);
        entity.setCouponsLeft(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setUsage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMessage(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CouponDetailsEntity entity, long rowId) {
        // rowId is the id SQLite gave the new row; keeping it in the entity lets later updates and
        // deletes address that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CouponDetailsEntity entity) {
        // A null entity has no key, so null is returned instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
