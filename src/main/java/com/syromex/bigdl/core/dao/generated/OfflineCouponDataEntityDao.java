/*
 * Maps OfflineCouponDataEntity objects to the OFFLINE_COUPON_DATA_ENTITY table for greenDAO's
 * AbstractDao. AbstractDao uses bindValues to write an entity and readKey or readEntity to read
 * one back from a cursor row. Every column except _id is NOT NULL, so the id is the only value
 * ever left unbound or read as null.
 */
package com.syromex.bigdl.core.dao.generated;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "OFFLINE_COUPON_DATA_ENTITY".
*/
public class OfflineCouponDataEntityDao extends AbstractDao<OfflineCouponDataEntity, Long> {

    public static final String TABLENAME = "OFFLINE_COUPON_DATA_ENTITY";

    /**
     * Properties of entity OfflineCouponDataEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 2 match the column order in createTable and the cursor offsets read below;
         * plus one, they give the bind indices.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DealId = new Property(1, String.class, "dealId", false, "DEAL_ID");
        public final static Property UsageCount = new Property(2, int.class, "usageCount", false, "USAGE_COUNT");
    };


    public OfflineCouponDataEntityDao(DaoConfig config) {
        super(config);
    }
    
    public OfflineCouponDataEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DEAL_ID is unique: one usage counter per deal.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USAGE_COUNT is NOT NULL and bound from an int, so a new counter row stores 0 unless the
        // count was set.
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_COUPON_DATA_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DEAL_ID\" TEXT NOT NULL UNIQUE ," + // 1: dealId
                "\"USAGE_COUNT\" INTEGER NOT NULL );"); // 2: usageCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_COUPON_DATA_ENTITY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, OfflineCouponDataEntity entity) {
        // Clears earlier parameters; here only _id can be left unbound, and it is then NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Without an id, _id is NULL and SQLite assigns the row id, which updateKeyAfterInsert
        // copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // dealId must not be null: bindString rejects null, and the column is NOT NULL.
        stmt.bindString(2, entity.getDealId());
        stmt.bindLong(3, entity.getUsageCount());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OfflineCouponDataEntity readEntity(Cursor cursor, int offset) {
        // dealId and usageCount need no isNull check, since both columns are NOT NULL.
        OfflineCouponDataEntity entity = new OfflineCouponDataEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // dealId
            cursor.getInt(offset + 2) // usageCount
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OfflineCouponDataEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDealId(cursor.getString(offset + 1));
        entity.setUsageCount(cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(OfflineCouponDataEntity entity, long rowId) {
        // Keeps the assigned row id in the entity, so later updates and deletes target this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OfflineCouponDataEntity entity) {
        // A null entity yields a null key rather than an exception.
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
