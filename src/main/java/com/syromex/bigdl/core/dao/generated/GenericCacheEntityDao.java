/*
 * Maps GenericCacheEntity objects to the GENERIC_CACHE_ENTITY table for greenDAO's AbstractDao.
 * bindValues turns an entity into statement parameters 1 to 4, and readKey and the readEntity
 * methods read the same four columns back from a cursor, starting at a given offset.
 * updateKeyAfterInsert stores the new row id in the entity. The Property ordinals, the column
 * order in createTable and those indices have to stay in step.
 */
package com.syromex.bigdl.core.dao.generated;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GENERIC_CACHE_ENTITY".
*/
public class GenericCacheEntityDao extends AbstractDao<GenericCacheEntity, Long> {

    public static final String TABLENAME = "GENERIC_CACHE_ENTITY";

    /**
     * Properties of entity GenericCacheEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LastUpdate = new Property(1, long.class, "lastUpdate", false, "LAST_UPDATE");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
    };


    public GenericCacheEntityDao(DaoConfig config) {
        super(config);
    }
    
    public GenericCacheEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // KEY is unique: one cached object per key.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // VALUE alone may be NULL: a key whose value was never set is stored with a NULL value.
        db.execSQL("CREATE TABLE " + constraint + "\"GENERIC_CACHE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LAST_UPDATE\" INTEGER NOT NULL ," + // 1: lastUpdate
                "\"KEY\" TEXT NOT NULL UNIQUE ," + // 2: key
                "\"VALUE\" TEXT);"); // 3: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GENERIC_CACHE_ENTITY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GenericCacheEntity entity) {
        // Resets every parameter to NULL, so a null value skipped below cannot carry over the
        // value bound for a previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A missing id leaves _id NULL, and SQLite then assigns the row id.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLastUpdate());
        // Bound without a null check, so key must be set: bindString rejects null and the column
        // is NOT NULL.
        stmt.bindString(3, entity.getKey());
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(4, value);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, which is where this entity's columns start in the
        // cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GenericCacheEntity readEntity(Cursor cursor, int offset) {
        // For offset 2, id, lastUpdate, key and value come from columns 2, 3, 4 and 5; only id and
        // value can be NULL.
        GenericCacheEntity entity = new GenericCacheEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // lastUpdate
            cursor.getString(offset + 2), // key
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // value
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GenericCacheEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastUpdate(cursor.getLong(offset + 1));
        entity.setKey(cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GenericCacheEntity entity, long rowId) {
        // rowId is the id SQLite assigned; keeping it in the entity lets later updates and deletes
        // find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GenericCacheEntity entity) {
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
