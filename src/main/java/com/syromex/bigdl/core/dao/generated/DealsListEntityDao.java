/*
 * Maps DealsListEntity objects, each a list stored as text under a discriminator string, to the
 * DEALS_LIST_ENTITY table for greenDAO's AbstractDao. bindValues fills statement parameters 1 to 4
 * from the properties with ordinals 0 to 3, and the readEntity methods read the same columns
 * starting at the cursor offset. The ordinals, the column order in createTable and these indices
 * must therefore stay aligned. updateKeyAfterInsert writes a new row's id back to the entity.
 */
package com.syromex.bigdl.core.dao.generated;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DEALS_LIST_ENTITY".
*/
public class DealsListEntityDao extends AbstractDao<DealsListEntity, Long> {

    public static final String TABLENAME = "DEALS_LIST_ENTITY";

    /**
     * Properties of entity DealsListEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 match the column order in createTable and the cursor offsets used by the
         * read methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LastUpdate = new Property(1, long.class, "lastUpdate", false, "LAST_UPDATE");
        public final static Property Discriminator = new Property(2, String.class, "discriminator", false, "DISCRIMINATOR");
        public final static Property DealsList = new Property(3, String.class, "dealsList", false, "DEALS_LIST");
    };


    public DealsListEntityDao(DaoConfig config) {
        super(config);
    }
    
    public DealsListEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DISCRIMINATOR is unique: one cached id list per list configuration, replaced on
        // insertOrReplace.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // LAST_UPDATE always receives a number, because it is bound from getLastUpdate with no
        // null case; DEALS_LIST alone may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DEALS_LIST_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LAST_UPDATE\" INTEGER NOT NULL ," + // 1: lastUpdate
                "\"DISCRIMINATOR\" TEXT NOT NULL UNIQUE ," + // 2: discriminator
                "\"DEALS_LIST\" TEXT);"); // 3: dealsList
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEALS_LIST_ENTITY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DealsListEntity entity) {
        // Clears parameters left from any earlier entity, so a null dealsList skipped below is
        // written as NULL rather than as an old list.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id, the _id parameter stays NULL and SQLite picks the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLastUpdate());
        // No null check here, so discriminator must be set before storing: the column is NOT NULL
        // and bindString rejects null.
        stmt.bindString(3, entity.getDiscriminator());
 
        String dealsList = entity.getDealsList();
        if (dealsList != null) {
            stmt.bindString(4, dealsList);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DealsListEntity readEntity(Cursor cursor, int offset) {
        // With offset 0 this reads columns 0 to 3. Only id and dealsList are checked for NULL,
        // because the other two columns are NOT NULL.
        DealsListEntity entity = new DealsListEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // lastUpdate
            cursor.getString(offset + 2), // discriminator
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // dealsList
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DealsListEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastUpdate(cursor.getLong(offset + 1));
        entity.setDiscriminator(cursor.getString(offset + 2));
        entity.setDealsList(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DealsListEntity entity, long rowId) {
        // Writes the id SQLite chose back into the entity, so the same object can be updated or
        // deleted afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DealsListEntity entity) {
        // Returns null for a null entity instead of failing.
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
