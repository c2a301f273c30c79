/*
 * Maps DealEntity objects to and from rows of the DEAL_ENTITY SQLite table for greenDAO's
 * AbstractDao, keyed by a Long id stored in the "_id" column. Each Properties ordinal is also the
 * column's position in createTable and the cursor offset that both readEntity methods read. It is
 * also one less than the parameter index that bindValues binds, so all four places must change
 * together. Writes flow from the entity through bindValues into a SQLiteStatement, and reads flow
 * from a Cursor through readEntity into a DealEntity. After an insert, updateKeyAfterInsert copies
 * the new row id back into the entity. Boolean fields are stored as INTEGER 1 or 0, and every
 * boxed field maps to a nullable column.
 */
package com.syromex.bigdl.core.dao.generated;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DEAL_ENTITY".
*/
public class DealEntityDao extends AbstractDao<DealEntity, Long> {

    /**
     * Matches the table name written literally in the SQL of createTable and dropTable, which do
     * not use this constant, so a rename must touch all three.
     */
    public static final String TABLENAME = "DEAL_ENTITY";

    /**
     * Properties of entity DealEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives an ordinal, a Java type, a field name, a primary-key flag and a
         * column name. Only Id is flagged as the key, and it maps to "_id". The ordinal must equal
         * the column's index from the start of this entity's columns in a cursor.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A primitive long, so the column is NOT NULL and readEntity reads it with no null check.
         */
        public final static Property LastUpdate = new Property(1, long.class, "lastUpdate", false, "LAST_UPDATE");
        /**
         * The column is NOT NULL UNIQUE, so bindValues and readEntity handle it without null
         * checks.
         */
        public final static Property DealId = new Property(2, String.class, "dealId", false, "DEAL_ID");
        public final static Property ChainId = new Property(3, String.class, "chainId", false, "CHAIN_ID");
        public final static Property ChainName = new Property(4, String.class, "chainName", false, "CHAIN_NAME");
        /**
         * A boxed Integer, so it may be null; it is bound with bindLong and read back with getInt.
         */
        public final static Property EpointsEarned = new Property(5, Integer.class, "epointsEarned", false, "EPOINTS_EARNED");
        /**
         * Every primitive boolean property, such as this one, is stored as a NOT NULL INTEGER
         * holding 0 or 1.
         */
        public final static Property Promoted = new Property(6, boolean.class, "promoted", false, "PROMOTED");
        public final static Property Price = new Property(7, Double.class, "price", false, "PRICE");
        public final static Property OrginalPrice = new Property(8, Double.class, "orginalPrice", false, "ORGINAL_PRICE");
        /**
         * A Float, not a Double. It is bound through bindDouble but read back with getFloat, so a
         * stored value returns rounded to float precision.
         */
        public final static Property PercentSaving = new Property(9, Float.class, "percentSaving", false, "PERCENT_SAVING");
        public final static Property Saving = new Property(10, Double.class, "saving", false, "SAVING");
        public final static Property ThumbnailUrl = new Property(11, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property ImageUrl = new Property(12, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property Title = new Property(13, String.class, "title", false, "TITLE");
        public final static Property Type = new Property(14, String.class, "type", false, "TYPE");
        /**
         * A boxed Long, stored as a nullable INTEGER column.
         */
        public final static Property ValidFrom = new Property(15, Long.class, "validFrom", false, "VALID_FROM");
        public final static Property ValidTo = new Property(16, Long.class, "validTo", false, "VALID_TO");
        public final static Property PublicationDate = new Property(17, Long.class, "publicationDate", false, "PUBLICATION_DATE");
        public final static Property Region = new Property(18, String.class, "region", false, "REGION");
        public final static Property Description = new Property(19, String.class, "description", false, "DESCRIPTION");
        public final static Property TermsAndConditions = new Property(20, String.class, "termsAndConditions", false, "TERMS_AND_CONDITIONS");
        public final static Property Categories = new Property(21, String.class, "categories", false, "CATEGORIES");
        public final static Property Barcode = new Property(22, String.class, "barcode", false, "BARCODE");
        public final static Property BarcodeType = new Property(23, String.class, "barcodeType", false, "BARCODE_TYPE");
        public final static Property ClickoutUrl = new Property(24, String.class, "clickoutUrl", false, "CLICKOUT_URL");
        public final static Property Exclusive = new Property(25, boolean.class, "exclusive", false, "EXCLUSIVE");
        public final static Property CouponType = new Property(26, String.class, "couponType", false, "COUPON_TYPE");
        public final static Property CouponDateRestriction = new Property(27, Long.class, "couponDateRestriction", false, "COUPON_DATE_RESTRICTION");
        public final static Property CouponAmountRestriction = new Property(28, Integer.class, "couponAmountRestriction", false, "COUPON_AMOUNT_RESTRICTION");
        public final static Property CouponMemberAmountRestriction = new Property(29, Integer.class, "couponMemberAmountRestriction", false, "COUPON_MEMBER_AMOUNT_RESTRICTION");
        public final static Property SavingStructure = new Property(30, String.class, "savingStructure", false, "SAVING_STRUCTURE");
        public final static Property Pureplay = new Property(31, boolean.class, "pureplay", false, "PUREPLAY");
        public final static Property DistanceInMiles = new Property(32, Double.class, "distanceInMiles", false, "DISTANCE_IN_MILES");
        public final static Property ClosestStore = new Property(33, String.class, "closestStore", false, "CLOSEST_STORE");
        public final static Property HotUkDeal = new Property(34, boolean.class, "hotUkDeal", false, "HOT_UK_DEAL");
        public final static Property Megadeal = new Property(35, boolean.class, "megadeal", false, "MEGADEAL");
        public final static Property Hotspot = new Property(36, boolean.class, "hotspot", false, "HOTSPOT");
        public final static Property Npd = new Property(37, boolean.class, "npd", false, "NPD");
        public final static Property EpointsAwarded = new Property(38, boolean.class, "epointsAwarded", false, "EPOINTS_AWARDED");
        /**
         * The last ordinal is 39, so a row has 40 columns and bindValues uses parameter indexes 1
         * to 40.
         */
        public final static Property RichReward = new Property(39, String.class, "richReward", false, "RICH_REWARD");
    };


    /**
     * Builds the DAO from the table configuration alone.
     */
    public DealEntityDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Also hands a DaoSession to AbstractDao, alongside the configuration.
     */
    public DealEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must follow the Property ordinals. "_id" INTEGER PRIMARY KEY aliases
        // SQLite's rowid, so an insert with a NULL id gets a fresh id. NOT NULL appears on the
        // primitive fields and on DEAL_ID, which is also UNIQUE, so inserting a second row with
        // the same dealId breaks the constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"DEAL_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LAST_UPDATE\" INTEGER NOT NULL ," + // 1: lastUpdate
                "\"DEAL_ID\" TEXT NOT NULL UNIQUE ," + // 2: dealId
                "\"CHAIN_ID\" TEXT," + // 3: chainId
                "\"CHAIN_NAME\" TEXT," + // 4: chainName
                "\"EPOINTS_EARNED\" INTEGER," + // 5: epointsEarned
                "\"PROMOTED\" INTEGER NOT NULL ," + // 6: promoted
                "\"PRICE\" REAL," + // 7: price
                "\"ORGINAL_PRICE\" REAL," + // 8: orginalPrice
                "\"PERCENT_SAVING\" REAL," + // 9: percentSaving
                "\"SAVING\" REAL," + // 10: saving
                "\"THUMBNAIL_URL\" TEXT," + // 11: thumbnailUrl
                "\"IMAGE_URL\" TEXT," + // 12: imageUrl
                "\"TITLE\" TEXT," + // 13: title
                "\"TYPE\" TEXT," + // 14: type
                "\"VALID_FROM\" INTEGER," + // 15: validFrom
                "\"VALID_TO\" INTEGER," + // 16: validTo
                "\"PUBLICATION_DATE\" INTEGER," + // 17: publicationDate
                "\"REGION\" TEXT," + // 18: region
                "\"DESCRIPTION\" TEXT," + // 19: description
                "\"TERMS_AND_CONDITIONS\" TEXT," + // 20: termsAndConditions
                "\"CATEGORIES\" TEXT," + // 21: categories
                "\"BARCODE\" TEXT," + // 22: barcode
                "\"BARCODE_TYPE\" TEXT," + // 23: barcodeType
                "\"CLICKOUT_URL\" TEXT," + // 24: clickoutUrl
                "\"EXCLUSIVE\" INTEGER NOT NULL ," + // 25: exclusive
                "\"COUPON_TYPE\" TEXT," + // 26: couponType
                "\"COUPON_DATE_RESTRICTION\" INTEGER," + // 27: couponDateRestriction
                "\"COUPON_AMOUNT_RESTRICTION\" INTEGER," + // 28: couponAmountRestriction
                "\"COUPON_MEMBER_AMOUNT_RESTRICTION\" INTEGER," + // 29: couponMemberAmountRestriction
                "\"SAVING_STRUCTURE\" TEXT," + // 30: savingStructure
                "\"PUREPLAY\" INTEGER NOT NULL ," + // 31: pureplay
                "\"DISTANCE_IN_MILES\" REAL," + // 32: distanceInMiles
                "\"CLOSEST_STORE\" TEXT," + // 33: closestStore
                "\"HOT_UK_DEAL\" INTEGER NOT NULL ," + // 34: hotUkDeal
                "\"MEGADEAL\" INTEGER NOT NULL ," + // 35: megadeal
                "\"HOTSPOT\" INTEGER NOT NULL ," + // 36: hotspot
                "\"NPD\" INTEGER NOT NULL ," + // 37: npd
                "\"EPOINTS_AWARDED\" INTEGER NOT NULL ," + // 38: epointsAwarded
                "\"RICH_REWARD\" TEXT);"); // 39: richReward
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the statement has no IF EXISTS clause, so dropping an absent table
        // fails instead of being ignored.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEAL_ENTITY\"";
        // Runs the statement directly on the given database; it opens no transaction of its own.
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DealEntity entity) {
        // Null fields below are skipped rather than bound, so clearing first is what leaves them
        // NULL. Without it, a reused statement would keep the previous entity's values in those
        // slots.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the row id, which
        // updateKeyAfterInsert then writes back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indexes are one-based and equal the Property ordinal plus one. For example,
        // lastUpdate has ordinal 1 and binds at index 2.
        stmt.bindLong(2, entity.getLastUpdate());
        // Bound with no null check: the column is NOT NULL UNIQUE, so the entity must carry a
        // dealId before it is written.
        stmt.bindString(3, entity.getDealId());
 
        String chainId = entity.getChainId();
        if (chainId != null) {
            stmt.bindString(4, chainId);
        }
 
        String chainName = entity.getChainName();
        if (chainName != null) {
            stmt.bindString(5, chainName);
        }
 
        // The Integer is widened to long for bindLong; a null value leaves index 6 NULL.
        Integer epointsEarned = entity.getEpointsEarned();
        if (epointsEarned != null) {
            stmt.bindLong(6, epointsEarned);
        }
        // A boolean is written as 1 or 0, and readEntity later turns any nonzero value back into
        // true.
        stmt.bindLong(7, entity.getPromoted() ? 1L: 0L);
 
        Double price = entity.getPrice();
        if (price != null) {
            stmt.bindDouble(8, price);
        }
 
        Double orginalPrice = entity.getOrginalPrice();
        if (orginalPrice != null) {
            stmt.bindDouble(9, orginalPrice);
        }
 
        Float percentSaving = entity.getPercentSaving();
        if (percentSaving != null) {
            // The float is widened to double for binding into the REAL column.
            stmt.bindDouble(10, percentSaving);
        }
 
        Double saving = entity.getSaving();
        if (saving != null) {
            stmt.bindDouble(11, saving);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(12, thumbnailUrl);
        }
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(13, imageUrl);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            // title has ordinal 13, so it binds at index 14.
            stmt.bindString(14, title);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(15, type);
        }
 
        Long validFrom = entity.getValidFrom();
        if (validFrom != null) {
            stmt.bindLong(16, validFrom);
        }
 
        Long validTo = entity.getValidTo();
        if (validTo != null) {
            stmt.bindLong(17, validTo);
        }
 
        Long publicationDate = entity.getPublicationDate();
        if (publicationDate != null) {
            stmt.bindLong(18, publicationDate);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(19, region);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(20, description);
        }
 
        String termsAndConditions = entity.getTermsAndConditions();
        if (termsAndConditions != null) {
            stmt.bindString(21, termsAndConditions);
        }
 
        String categories = entity.getCategories();
        if (categories != null) {
            stmt.bindString(22, categories);
        }
 
        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(23, barcode);
        }
 
        String barcodeType = entity.getBarcodeType();
        if (barcodeType != null) {
            stmt.bindString(24, barcodeType);
        }
 
        String clickoutUrl = entity.getClickoutUrl();
        if (clickoutUrl != null) {
            stmt.bindString(25, clickoutUrl);
        }
        // exclusive has ordinal 25, so it binds at index 26 as 1 or 0.
        stmt.bindLong(26, entity.getExclusive() ? 1L: 0L);
 
        String couponType = entity.getCouponType();
        if (couponType != null) {
            stmt.bindString(27, couponType);
        }
 
        Long couponDateRestriction = entity.getCouponDateRestriction();
        if (couponDateRestriction != null) {
            stmt.bindLong(28, couponDateRestriction);
        }
 
        Integer couponAmountRestriction = entity.getCouponAmountRestriction();
        if (couponAmountRestriction != null) {
            stmt.bindLong(29, couponAmountRestriction);
        }
 
        Integer couponMemberAmountRestriction = entity.getCouponMemberAmountRestriction();
        if (couponMemberAmountRestriction != null) {
            stmt.bindLong(30, couponMemberAmountRestriction);
        }
 
        String savingStructure = entity.getSavingStructure();
        if (savingStructure != null) {
            stmt.bindString(31, savingStructure);
        }
        // Like the other booleans, pureplay is always bound, so its NOT NULL column never receives
        // NULL.
        stmt.bindLong(32, entity.getPureplay() ? 1L: 0L);
 
        Double distanceInMiles = entity.getDistanceInMiles();
        if (distanceInMiles != null) {
            stmt.bindDouble(33, distanceInMiles);
        }
 
        String closestStore = entity.getClosestStore();
        if (closestStore != null) {
            stmt.bindString(34, closestStore);
        }
        // These five booleans sit at consecutive ordinals 34 to 38, so they bind at indexes 35 to
        // 39 with no gaps.
        stmt.bindLong(35, entity.getHotUkDeal() ? 1L: 0L);
        stmt.bindLong(36, entity.getMegadeal() ? 1L: 0L);
        stmt.bindLong(37, entity.getHotspot() ? 1L: 0L);
        stmt.bindLong(38, entity.getNpd() ? 1L: 0L);
        stmt.bindLong(39, entity.getEpointsAwarded() ? 1L: 0L);
 
        String richReward = entity.getRichReward();
        if (richReward != null) {
            // richReward has the last ordinal, 39, so it uses the last parameter, index 40.
            stmt.bindString(40, richReward);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is at offset+0, where offset is the start of this entity's columns in the
        // cursor, which may hold other columns before them. A NULL key yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DealEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-fields constructor, whose argument order must match
        // the ordinals. Nullable columns are checked with isNull first, because getLong, getInt,
        // getDouble and getFloat return primitives and cannot express NULL. NOT NULL columns are
        // read directly.
        DealEntity entity = new DealEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // lastUpdate
            cursor.getString(offset + 2), // dealId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // chainId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // chainName
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // epointsEarned
            cursor.getShort(offset + 6) != 0, // promoted
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // price
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // orginalPrice
            cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9), // percentSaving
            cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10), // saving
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // thumbnailUrl
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // imageUrl
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // title
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // type
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // validFrom
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // validTo
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // publicationDate
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // region
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // description
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // termsAndConditions
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // categories
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // barcode
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // barcodeType
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // clickoutUrl
            cursor.getShort(offset + 25) != 0, // exclusive
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // couponType
            cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27), // couponDateRestriction
            cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // couponAmountRestriction
            cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29), // couponMemberAmountRestriction
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // savingStructure
            cursor.getShort(offset + 31) != 0, // pureplay
            cursor.isNull(offset + 32) ? null : cursor.getDouble(offset + 32), // distanceInMiles
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // closestStore
            cursor.getShort(offset + 34) != 0, // hotUkDeal
            cursor.getShort(offset + 35) != 0, // megadeal
            cursor.getShort(offset + 36) != 0, // hotspot
            cursor.getShort(offset + 37) != 0, // npd
            cursor.getShort(offset + 38) != 0, // epointsAwarded
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39) // richReward
        );
        // The entity is returned without being attached or cached here.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DealEntity entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same offsets and null
        // handling as the constructing overload. A NULL column sets the matching boxed field back
        // to null rather than keeping its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastUpdate(cursor.getLong(offset + 1));
        entity.setDealId(cursor.getString(offset + 2));
        entity.setChainId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChainName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEpointsEarned(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // getShort(...) != 0 decodes the stored flag; for example, a stored 1 sets promoted to
        // true and a stored 0 sets it to false.
        entity.setPromoted(cursor.getShort(offset + 6) != 0);
        entity.setPrice(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setOrginalPrice(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        // Uses getFloat to match the Float field, so the value comes back at float precision.
        entity.setPercentSaving(cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9));
        entity.setSaving(cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10));
        entity.setThumbnailUrl(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setImageUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTitle(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setType(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setValidFrom(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setValidTo(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setPublicationDate(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setRegion(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setDescription(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setTermsAndConditions(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setCategories(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setBarcode(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setBarcodeType(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setClickoutUrl(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setExclusive(cursor.getShort(offset + 25) != 0);
        entity.setCouponType(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setCouponDateRestriction(cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27));
        entity.setCouponAmountRestriction(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setCouponMemberAmountRestriction(cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29));
        entity.setSavingStructure(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setPureplay(cursor.getShort(offset + 31) != 0);
        entity.setDistanceInMiles(cursor.isNull(offset + 32) ? null : cursor.getDouble(offset + 32));
        entity.setClosestStore(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setHotUkDeal(cursor.getShort(offset + 34) != 0);
        entity.setMegadeal(cursor.getShort(offset + 35) != 0);
        entity.setHotspot(cursor.getShort(offset + 36) != 0);
        entity.setNpd(cursor.getShort(offset + 37) != 0);
        entity.setEpointsAwarded(cursor.getShort(offset + 38) != 0);
        // richReward is read last, at offset+39, the same position the constructing overload uses.
        entity.setRichReward(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DealEntity entity, long rowId) {
        // rowId is the id SQLite reports for the inserted row. Storing it in the entity lets later
        // calls to getKey return this row's key. The return value is rowId boxed as the Long key
        // type.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DealEntity entity) {
        // A null entity yields a null key instead of throwing. An entity whose id was never set
        // also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Reports to AbstractDao that entities of this type are mutable, which matches the setters
        // this DAO calls in updateKeyAfterInsert and in the in-place readEntity.
        return true;
    }
    
}
