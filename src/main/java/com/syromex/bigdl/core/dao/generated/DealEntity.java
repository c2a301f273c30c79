/*
 * Holds one deal as plain fields covering pricing, validity times, coupon limits, barcode data,
 * location and several flags. It has an empty constructor, an id-only constructor, a positional
 * all-fields constructor and a getter and setter per field. No method validates, converts or
 * derives anything, so every value reads back exactly as it was last set.
 */
package com.syromex.bigdl.core.dao.generated;

public class DealEntity {

	/**
	 * Boxed so it can be null, as it is after the no-argument constructor; setId accepts null as
	 * well.
	 */
	private Long id;
	/**
	 * Primitive, so it reads 0 until set and can never hold null, unlike the boxed fields below.
	 */
	private long lastUpdate;
	/**
	 * dealId is a String kept apart from the numeric id; nothing in this class ties the two
	 * together.
	 */
	private String dealId;
	private String chainId;
	private String chainName;
	private Integer epointsEarned;
	/**
	 * Each primitive boolean field defaults to false, and its getter uses the get prefix rather
	 * than is.
	 */
	private boolean promoted;
	/**
	 * Price, original price, percent saving and saving are stored independently, so keeping them
	 * consistent is up to the caller: after setting price 8.0 and orginalPrice 10.0, saving still
	 * holds whatever was last set, not 2.0.
	 */
	private Double price;
	private Double orginalPrice;
	/**
	 * Float, unlike the Double price fields, so a value assigned from a double must be narrowed.
	 */
	private Float percentSaving;
	private Double saving;
	private String thumbnailUrl;
	private String imageUrl;
	private String title;
	private String type;
	/**
	 * Times are held as nullable Long values; nothing here checks that validFrom comes before
	 * validTo.
	 */
	private Long validFrom;
	private Long validTo;
	private Long publicationDate;
	private String region;
	private String description;
	private String termsAndConditions;
	/**
	 * Categories are kept as one String; this class neither splits nor parses it.
	 */
	private String categories;
	private String barcode;
	private String barcodeType;
	private String clickoutUrl;
	private boolean exclusive;
	private String couponType;
	/**
	 * Coupon restrictions are nullable boxed values, so null stays distinct from zero.
	 */
	private Long couponDateRestriction;
	private Integer couponAmountRestriction;
	private Integer couponMemberAmountRestriction;
	private String savingStructure;
	private boolean pureplay;
	/**
	 * Stored as given; nothing here computes it from a location or from closestStore.
	 */
	private Double distanceInMiles;
	private String closestStore;
	private boolean hotUkDeal;
	private boolean megadeal;
	private boolean hotspot;
	private boolean npd;
	private boolean epointsAwarded;
	private String richReward;

	public DealEntity() {
	}

	public DealEntity(Long id) {
		this.id = id;
	}

	/**
	 * Arguments are positional, and several neighbours share a type: price and orginalPrice, the
	 * three Long times, the two Integer coupon restrictions and the run of booleans from hotUkDeal
	 * to epointsAwarded. Swapping two of them still compiles and silently stores values in the
	 * wrong fields.
	 */
	public DealEntity(Long id, long lastUpdate, String dealId,
			String chainId, String chainName, Integer epointsEarned,
			boolean promoted, Double price, Double orginalPrice,
			Float percentSaving, Double saving, String thumbnailUrl,
			String imageUrl, String title, String type, Long validFrom,
			Long validTo, Long publicationDate, String region,
			String description, String termsAndConditions, String categories,
			String barcode, String barcodeType, String clickoutUrl,
			boolean exclusive, String couponType, Long couponDateRestriction,
			Integer couponAmountRestriction,
			Integer couponMemberAmountRestriction, String savingStructure,
			boolean pureplay, Double distanceInMiles, String closestStore,
			boolean hotUkDeal, boolean megadeal, boolean hotspot, boolean npd,
			boolean epointsAwarded, String richReward) {
		// Assigns each argument straight to its field with no checks, so null passes through for
		// every boxed or String parameter.
		this.id = id;
		this.lastUpdate = lastUpdate;
		this.dealId = dealId;
		this.chainId = chainId;
		this.chainName = chainName;
		this.epointsEarned = epointsEarned;
		this.promoted = promoted;
		this.price = price;
		this.orginalPrice = orginalPrice;
		this.percentSaving = percentSaving;
		this.saving = saving;
		this.thumbnailUrl = thumbnailUrl;
		this.imageUrl = imageUrl;
		this.title = title;
		this.type = type;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.publicationDate = publicationDate;
		this.region = region;
		this.description = description;
		this.termsAndConditions = termsAndConditions;
		this.categories = categories;
		this.barcode = barcode;
		this.barcodeType = barcodeType;
		this.clickoutUrl = clickoutUrl;
		this.exclusive = exclusive;
		this.couponType = couponType;
		this.couponDateRestriction = couponDateRestriction;
		this.couponAmountRestriction = couponAmountRestriction;
		this.couponMemberAmountRestriction = couponMemberAmountRestriction;
		this.savingStructure = savingStructure;
		this.pureplay = pureplay;
		this.distanceInMiles = distanceInMiles;
		this.closestStore = closestStore;
		this.hotUkDeal = hotUkDeal;
		this.megadeal = megadeal;
		this.hotspot = hotspot;
		this.npd = npd;
		this.epointsAwarded = epointsAwarded;
		this.richReward = richReward;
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

	public String getChainId() {
		return chainId;
	}

	public void setChainId(String chainId) {
		this.chainId = chainId;
	}

	public String getChainName() {
		return chainName;
	}

	public void setChainName(String chainName) {
		this.chainName = chainName;
	}

	/**
	 * Returns the Integer as stored, so null and 0 stay distinguishable here.
	 */
	public Integer getEpointsEarned() {
		return epointsEarned;
	}

	public void setEpointsEarned(Integer epointsEarned) {
		this.epointsEarned = epointsEarned;
	}

	public boolean getPromoted() {
		return promoted;
	}

	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}

	/**
	 * Returns the stored Double, which may be null; unboxing it into a double throws
	 * NullPointerException, so callers must check first.
	 */
	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getOrginalPrice() {
		return orginalPrice;
	}

	public void setOrginalPrice(Double orginalPrice) {
		this.orginalPrice = orginalPrice;
	}

	public Float getPercentSaving() {
		return percentSaving;
	}

	public void setPercentSaving(Float percentSaving) {
		this.percentSaving = percentSaving;
	}

	public Double getSaving() {
		return saving;
	}

	public void setSaving(Double saving) {
		this.saving = saving;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * May return null, as may every other boxed getter in this class.
	 */
	public Long getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Long validFrom) {
		this.validFrom = validFrom;
	}

	public Long getValidTo() {
		return validTo;
	}

	public void setValidTo(Long validTo) {
		this.validTo = validTo;
	}

	public Long getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(Long publicationDate) {
		this.publicationDate = publicationDate;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTermsAndConditions() {
		return termsAndConditions;
	}

	public void setTermsAndConditions(String termsAndConditions) {
		this.termsAndConditions = termsAndConditions;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBarcodeType() {
		return barcodeType;
	}

	public void setBarcodeType(String barcodeType) {
		this.barcodeType = barcodeType;
	}

	public String getClickoutUrl() {
		return clickoutUrl;
	}

	public void setClickoutUrl(String clickoutUrl) {
		this.clickoutUrl = clickoutUrl;
	}

	/**
	 * Like the other flag getters, returns a primitive and so cannot report an unset value
	 * distinct from false.
	 */
	public boolean getExclusive() {
		return exclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}

	public String getCouponType() {
		return couponType;
	}

	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}

	public Long getCouponDateRestriction() {
		return couponDateRestriction;
	}

	public void setCouponDateRestriction(Long couponDateRestriction) {
		this.couponDateRestriction = couponDateRestriction;
	}

	public Integer getCouponAmountRestriction() {
		return couponAmountRestriction;
	}

	public void setCouponAmountRestriction(Integer couponAmountRestriction) {
		this.couponAmountRestriction = couponAmountRestriction;
	}

	public Integer getCouponMemberAmountRestriction() {
		return couponMemberAmountRestriction;
	}

	public void setCouponMemberAmountRestriction(
			Integer couponMemberAmountRestriction) {
		this.couponMemberAmountRestriction = couponMemberAmountRestriction;
	}

	public String getSavingStructure() {
		return savingStructure;
	}

	public void setSavingStructure(String savingStructure) {
		this.savingStructure = savingStructure;
	}

	public boolean getPureplay() {
		return pureplay;
	}

	public void setPureplay(boolean pureplay) {
		this.pureplay = pureplay;
	}

	public Double getDistanceInMiles() {
		return distanceInMiles;
	}

	public void setDistanceInMiles(Double distanceInMiles) {
		this.distanceInMiles = distanceInMiles;
	}

	public String getClosestStore() {
		return closestStore;
	}

	public void setClosestStore(String closestStore) {
		this.closestStore = closestStore;
	}

	public boolean getHotUkDeal() {
		return hotUkDeal;
	}

	public void setHotUkDeal(boolean hotUkDeal) {
		this.hotUkDeal = hotUkDeal;
	}

	public boolean getMegadeal() {
		return megadeal;
	}

	public void setMegadeal(boolean megadeal) {
		this.megadeal = megadeal;
	}

	public boolean getHotspot() {
		return hotspot;
	}

	public void setHotspot(boolean hotspot) {
		this.hotspot = hotspot;
	}

	public boolean getNpd() {
		return npd;
	}

	public void setNpd(boolean npd) {
		this.npd = npd;
	}

	public boolean getEpointsAwarded() {
		return epointsAwarded;
	}

	public void setEpointsAwarded(boolean epointsAwarded) {
		this.epointsAwarded = epointsAwarded;
	}

	public String getRichReward() {
		return richReward;
	}

	public void setRichReward(String richReward) {
		this.richReward = richReward;
	}

}
