/*
 * Plain holder for one row of the key-value cache table, with fields matching the columns that
 * GenericCacheEntityDao reads and writes.
 */
package com.syromex.bigdl.core.dao.generated;

/**
 * One cached object, stored as JSON under a unique key. lastUpdate is 0 until set.
 */
public class GenericCacheEntity {

    /**
     * Null until the row is inserted; the DAO then sets it to the new row id.
     */
    private Long id;
    private long lastUpdate;
    /**
     * Must be set before storing, because the KEY column is NOT NULL and is bound without a null
     * check.
     */
    private String key;
    private String value;

    public GenericCacheEntity() {
    }

    public GenericCacheEntity(Long id) {
        this.id = id;
    }

    public GenericCacheEntity(Long id, long lastUpdate, String key, String value) {
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
