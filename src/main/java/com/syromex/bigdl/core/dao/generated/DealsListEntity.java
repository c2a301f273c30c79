/*
 * Plain mutable holder for a nullable Long id, a primitive long lastUpdate and two String fields,
 * filled through the full constructor or the setters. The one-argument constructor sets only the
 * id, which leaves lastUpdate at 0 and both strings null.
 */
package com.syromex.bigdl.core.dao.generated;

public class DealsListEntity {

    /**
     * Boxed so it can be null, unlike lastUpdate, which defaults to 0.
     */
    private Long id;
    private long lastUpdate;
    private String discriminator;
    private String dealsList;

    public DealsListEntity() {
    }

    public DealsListEntity(Long id) {
        this.id = id;
    }

    public DealsListEntity(Long id, long lastUpdate, String discriminator, String dealsList) {
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.discriminator = discriminator;
        this.dealsList = dealsList;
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

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    public String getDealsList() {
        return dealsList;
    }

    public void setDealsList(String dealsList) {
        this.dealsList = dealsList;
    }

}
