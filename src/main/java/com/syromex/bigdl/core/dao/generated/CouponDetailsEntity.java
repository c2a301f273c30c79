/*
 * Holds one row of coupon details for a deal as plain fields, with an empty constructor, an
 * id-only constructor, an all-fields constructor and a getter and setter per field; no method
 * checks or derives values.
 */
package com.syromex.bigdl.core.dao.generated;

public class CouponDetailsEntity {

	private Long id;
	/**
	 * lastUpdate and available are primitives, so they default to 0 and false and can never be
	 * null, unlike the boxed id and couponsLeft.
	 */
	private long lastUpdate;
	private String dealId;
	private boolean available;
	private Integer couponsLeft;
	private String usage;
	private String message;

	public CouponDetailsEntity() {
	}

	public CouponDetailsEntity(Long id) {
		this.id = id;
	}

	public CouponDetailsEntity(Long id, long lastUpdate, String dealId,
			boolean available, Integer couponsLeft, String usage, String message) {
		this.id = id;
		this.lastUpdate = lastUpdate;
		this.dealId = dealId;
		this.available = available;
		this.couponsLeft = couponsLeft;
		this.usage = usage;
		this.message = message;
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

	public boolean getAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * Returns the boxed value as stored, which may be null; unboxing it into an int throws
	 * NullPointerException.
	 */
	public Integer getCouponsLeft() {
		return couponsLeft;
	}

	public void setCouponsLeft(Integer couponsLeft) {
		this.couponsLeft = couponsLeft;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
