/*
 * Plain holder for one row of the OFFLINE_COUPON_ENTITY table: OfflineCouponEntityDao builds it
 * from a cursor with the six-argument constructor or refreshes an existing one through the
 * setters, and reads it through the getters when binding an insert or update.
 */
package com.syromex.bigdl.core.dao.generated;

/**
 * One coupon redemption waiting for the server. location is a "lat,lng" string or null when no
 * position was known; state and the times are 0 until set.
 */
public class OfflineCouponEntity {

    /**
     * Boxed so it can be null before the first insert; the DAO then binds no key, the database
     * assigns one, and updateKeyAfterInsert writes it back here.
     */
    private Long id;
    private long lastUpdate;
    /**
     * DEAL_ID is NOT NULL in the table, so this must be set before saving.
     */
    private String dealId;
    private int state;
    private String location;
    private long timestamp;

    public OfflineCouponEntity() {
    }

    public OfflineCouponEntity(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the column order the DAO reads, positions 0 to 5.
     */
    public OfflineCouponEntity(Long id, long lastUpdate, String dealId, int state, String location, long timestamp) {
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.dealId = dealId;
        this.state = state;
        this.location = location;
        this.timestamp = timestamp;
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

    public String getDealId() {
        return dealId;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
