/*
 * Plain holder for one row of the offline coupon usage table, read and written by
 * OfflineCouponDataEntityDao.
 */
package com.syromex.bigdl.core.dao.generated;

/**
 * How many times the member has redeemed a deal's coupon offline, one row per deal.
 */
public class OfflineCouponDataEntity {

    /**
     * Null until inserted, when the DAO sets the new row id.
     */
    private Long id;
    private String dealId;
    /**
     * Starts at 0 when the entity is built with the no-argument or id-only constructor.
     */
    private int usageCount;

    public OfflineCouponDataEntity() {
    }

    public OfflineCouponDataEntity(Long id) {
        this.id = id;
    }

    public OfflineCouponDataEntity(Long id, String dealId, int usageCount) {
        this.id = id;
        this.dealId = dealId;
        this.usageCount = usageCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDealId() {
        return dealId;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

}
