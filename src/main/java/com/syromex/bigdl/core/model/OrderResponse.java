/*
 * Plain data holder for an order's delivery address, contact details, pricing, product and status.
 * The fields without public access are reachable only within this package.
 */
package com.syromex.bigdl.core.model;

public class OrderResponse {


    public String address1;
    public String address2;
    public String city;
    public String county;
    public String postCode;

    public String firstName;
    public String lastName;

    public String email;
    public String phone;

    public float price;
    float saving;
    int percentSaving;
    public float rrp;

    int productId;
    public String title;
    public String description;
    public String imageUrl;

    public int orderId;
    public String productType;
    /**
     * Boxed types let these two stay null when no value was set.
     */
    public Long createdDate;
    public Integer epointsBonus;


    String memberId;
    String memberPrizeId;
    String categoryName;
    String status;
    String transactionStatus;

}
