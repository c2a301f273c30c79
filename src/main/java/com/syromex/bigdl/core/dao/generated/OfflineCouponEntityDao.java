/*
 * Maps OfflineCouponEntity objects to rows of OFFLINE_COUPON_ENTITY for the greenDAO base class,
 * which calls these hooks when it saves, loads and refreshes entities. Column positions are fixed
 * by the Properties indexes: bindValues binds field N to statement parameter N+1, and the readers
 * take column N from cursor position offset+N. The create statement, Properties, bindValues and
 * both readEntity methods must therefore change together. The _id key is assigned by SQLite on
 * insert and copied into the entity through updateKeyAfterInsert.
 */
package com.syromex.bigdl.core.dao.generated;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "OFFLINE_COUPON_ENTITY".
*/
public class OfflineCouponEntityDao extends AbstractDao<OfflineCouponEntity, Long> {

    public static final String TABLENAME = "OFFLINE_COUPON_ENTITY";

    /**
     * Properties of entity OfflineCouponEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true argument marks Id as the primary key; each first argument is the column
         * position used by bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LastUpdate = new Property(1, long.class, "lastUpdate", false, "LAST_UPDATE");
        public final static Property DealId = new Property(2, String.class, "dealId", false, "DEAL_ID");
        public final static Property State = new Property(3, int.class, "state", false, "STATE");
        public final static Property Location = new Property(4, String.class, "location", false, "LOCATION");
        public final static Property Timestamp = new Property(5, long.class, "timestamp", false, "TIMESTAMP");
    };


    public OfflineCouponEntityDao(DaoConfig config) {
        super(config);
    }
    
    public OfflineCouponEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DEAL_ID is not unique: the same deal's coupon can wait more than once. Rows are found by
        // _id.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id the SQLite row id, so an insert with no bound id gets a
        // fresh one; LOCATION is the only column that accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_COUPON_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LAST_UPDATE\" INTEGER NOT NULL ," + // 1: lastUpdate
                "\"DEAL_ID\" TEXT NOT NULL ," + // 2: dealId
                "\"STATE\" INTEGER NOT NULL ," + // 3: state
                "\"LOCATION\" TEXT," + // 4: location
                "\"TIMESTAMP\" INTEGER NOT NULL );"); // 5: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_COUPON_ENTITY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, OfflineCouponEntity entity) {
        // Statements are reused, so values from the previous entity would otherwise remain; after
        // clearing, any parameter that is skipped is bound as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which makes SQLite pick a new row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLastUpdate());
        // Android's bindString throws IllegalArgumentException for null, so a null dealId fails
        // here before reaching the NOT NULL constraint.
        stmt.bindString(3, entity.getDealId());
        stmt.bindLong(4, entity.getState());
 
        String location = entity.getLocation();
        // A null location is left unbound and stored as NULL, which readEntity turns back into
        // null.
        if (location != null) {
            stmt.bindString(5, location);
        }
        stmt.bindLong(6, entity.getTimestamp());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only column 0 is read, so a key can be taken without building the whole entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OfflineCouponEntity readEntity(Cursor cursor, int offset) {
        // offset lets these columns sit after others in a wider query: with offset 3, id is read
        // from column 3 and timestamp from column 8.
        OfflineCouponEntity entity = new OfflineCouponEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // lastUpdate
            cursor.getString(offset + 2), // dealId
            cursor.getInt(offset + 3), // state
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // location
            cursor.getLong(offset + 5) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OfflineCouponEntity entity, int offset) {
        // Overwrites every field of an existing object, so references to it see the reloaded row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastUpdate(cursor.getLong(offset + 1));
        entity.setDealId(cursor.getString(offset + 2));
        entity.setState(cursor.getInt(offset + 3));
        entity.setLocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTimestamp(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(OfflineCouponEntity entity, long rowId) {
        // For a table with INTEGER PRIMARY KEY the returned rowId is the _id value itself.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OfflineCouponEntity entity) {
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
        // true lets the base class run update statements on this table.
        return true;
    }
    
}
