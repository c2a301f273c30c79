/*
 * Holds one deal and moves it across two boundaries: Android parcels, through CREATOR, the Parcel
 * constructor and writeToParcel, and the local database, through PERSIST_HELPER, which maps each
 * field to and from a DealEntity row. Both paths copy every field explicitly. A new field must
 * therefore be added to the entity mapping in both directions, and to the parcel reader and writer
 * at the same position. Equality and hashing use only id, the same key storeToDb uses to find an
 * existing row.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.dao.generated.DealEntity;
import com.syromex.bigdl.core.utils.ParcelableUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Model class for holding deal data.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class Deal implements Comparable<Deal>, Parcelable {
    // Parcelable factory Android uses to rebuild deals, and arrays of them, from a Parcel; it
    // delegates to the Parcel constructor.
    public static Parcelable.Creator<Deal> CREATOR = new Parcelable.Creator<Deal>() {
        @Override
        public Deal createFromParcel(Parcel source) {
            return new Deal(source);
        }

        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };
    // Database mapping between Deal and its generated DealEntity. The store side works as an
    // upsert keyed by deal id, and the restore side rebuilds a Deal field by field.
    public static Db.PersistHelper<Deal, DealEntity> PERSIST_HELPER = new Db.PersistHelper<Deal, DealEntity>() {
        // Joins the categories list into one text column on store and splits it back on restore,
        // so both directions must use this same separator.
        private static final String CATEGORIES_SEPARATOR = "|";

        @Override
        @NonNull
        public Deal restoreFromEntity(@NonNull DealEntity entity) {
            Deal deal = new Deal();
            deal.id = entity.getDealId();
            deal.chainId = entity.getChainId();
            deal.chainName = entity.getChainName();
            deal.epointsAwarded = entity.getEpointsAwarded();
            deal.epointsEarned = entity.getEpointsEarned();
            deal.promoted = entity.getPromoted();
            // BigDecimal fields are converted by the helper paired with storeNullableBigDecimal in
            // storeToDb, so changing the column format on one side requires changing the other.
            deal.price = Db.StorageHelpers.restoreNullableBigDecimal(entity.getPrice());
            deal.orginalPrice = Db.StorageHelpers.restoreNullableBigDecimal(entity.getOrginalPrice());
            deal.percentSaving = entity.getPercentSaving();
            deal.saving = Db.StorageHelpers.restoreNullableBigDecimal(entity.getSaving());
            deal.thumbnailUrl = entity.getThumbnailUrl();
            deal.imageUrl = entity.getImageUrl();
            deal.title = entity.getTitle();
            deal.type = entity.getType();
            deal.validFrom = entity.getValidFrom();
            deal.validTo = entity.getValidTo();
            deal.publicationDate = entity.getPublicationDate();
            deal.region = entity.getRegion();
            deal.description = entity.getDescription();
            deal.termsAndConditions = entity.getTermsAndConditions();
            deal.categories = Db.StorageHelpers.restoreNullableListOfStrings(entity.getCategories(), CATEGORIES_SEPARATOR);
            deal.barcode = entity.getBarcode();
            deal.barcodeType = entity.getBarcodeType();
            deal.clickoutUrl = entity.getClickoutUrl();
            deal.exclusive = entity.getExclusive();
            // The coupon is always created here, even when all four coupon columns are empty. A
            // restored deal therefore never has a null coupon, unlike one built by the default
            // constructor or read from a parcel that carried no coupon.
            deal.coupon = new DealCoupon();
            deal.coupon.type = entity.getCouponType();
            deal.coupon.dateRestriction = entity.getCouponDateRestriction();
            deal.coupon.amountRestriction = entity.getCouponAmountRestriction();
            deal.coupon.memberAmountRestriction = entity.getCouponMemberAmountRestriction();
            // Nested objects go through the same helper pair as storeToDb, given the target class
            // so the stored column can be turned back into that type.
            deal.savingStructure = Db.StorageHelpers.restoreNullableJSONObject(null, entity.getSavingStructure(), SavingStructure.class);
            deal.pureplay = entity.getPureplay();
            deal.distanceInMiles = entity.getDistanceInMiles();
            deal.closestStore = Db.StorageHelpers.restoreNullableJSONObject(null, entity.getClosestStore(), DealLocation.class);
            deal.richReward = Db.StorageHelpers.restoreNullableJSONObject(null, entity.getRichReward(), RichReward.class);
            deal.hotUkDeal = entity.getHotUkDeal();
            deal.megadeal = entity.getMegadeal();
            deal.hotspot = entity.getHotspot();
            deal.npd = entity.getNpd();
            return deal;
        }

        @Override
        public long storeToDb(@NonNull Deal deal) {
            // Reuses the existing row for this deal id when there is one, so insertOrReplace
            // overwrites that row instead of adding a second one for the same deal.
            DealEntity entity = Db.getDealEntityByDealId(deal.id);
            if (entity == null) {
                entity = new DealEntity();
            }
            // Stamps the write time in epoch milliseconds on every store, whether the row is new
            // or updated.
            entity.setLastUpdate(System.currentTimeMillis());
            entity.setDealId(deal.id);
            entity.setChainId(deal.chainId);
            entity.setChainName(deal.chainName);
            entity.setEpointsAwarded(deal.epointsAwarded);
            entity.setEpointsEarned(deal.epointsEarned);
            entity.setPromoted(deal.promoted);
            entity.setPrice(Db.StorageHelpers.storeNullableBigDecimal(deal.price));
            entity.setOrginalPrice(Db.StorageHelpers.storeNullableBigDecimal(deal.orginalPrice));
            entity.setPercentSaving(deal.percentSaving);
            entity.setSaving(Db.StorageHelpers.storeNullableBigDecimal(deal.saving));
            entity.setThumbnailUrl(deal.thumbnailUrl);
            entity.setImageUrl(deal.imageUrl);
            entity.setType(deal.type);
            entity.setTitle(deal.title);
            entity.setValidFrom(deal.validFrom);
            entity.setValidTo(deal.validTo);
            entity.setPublicationDate(deal.publicationDate);
            entity.setRegion(deal.region);
            entity.setDescription(deal.description);
            entity.setTermsAndConditions(deal.termsAndConditions);
            entity.setCategories(Db.StorageHelpers.storeNullableListOfStrings(deal.categories, CATEGORIES_SEPARATOR));
            entity.setBarcode(deal.barcode);
            entity.setBarcodeType(deal.barcodeType);
            entity.setClickoutUrl(deal.clickoutUrl);
            entity.setExclusive(deal.exclusive);
            // A deal without a coupon clears all four coupon columns, so a reused row does not
            // keep coupon values from an earlier store.
            entity.setCouponType(deal.coupon == null ? null : deal.coupon.type);
            entity.setCouponDateRestriction(deal.coupon == null ? null : deal.coupon.dateRestriction);
            entity.setCouponAmountRestriction(deal.coupon == null ? null : deal.coupon.amountRestriction);
            entity.setCouponMemberAmountRestriction(deal.coupon == null ? null : deal.coupon.memberAmountRestriction);
            entity.setSavingStructure(Db.StorageHelpers.storeNullableJSONObject(null, deal.savingStructure));
            entity.setPureplay(deal.pureplay);
            entity.setDistanceInMiles(deal.distanceInMiles);
            entity.setClosestStore(Db.StorageHelpers.storeNullableJSONObject(null, deal.closestStore));
            entity.setRichReward(Db.StorageHelpers.storeNullableJSONObject(null, deal.richReward));
            entity.setHotUkDeal(deal.hotUkDeal);
            entity.setMegadeal(deal.megadeal);
            entity.setHotspot(deal.hotspot);
            entity.setNpd(deal.npd);

            // Writes the entity and returns the row id read back from it after the write.
            Db.getDealEntityDao().insertOrReplace(entity);
            return entity.getId();
        }
    };
    public static final String DEAL_TAG = "deal_tag";
    public Double distanceInMiles;
    public DealLocation closestStore;
    public RichReward richReward;
    public String id;
    public String chainId;
    public String chainName;
    public Integer epointsEarned;
    public BigDecimal price;
    public BigDecimal orginalPrice;
    public Float percentSaving;
    public BigDecimal saving;
    public String thumbnailUrl;
    public String imageUrl;
    public String title;
    public String type;
    public Long validFrom;
    public Long validTo;
    public Long publicationDate;
    public String region;
    public String description;
    public String termsAndConditions;
    public List<String> categories;
    public String barcode;
    public String barcodeType;
    public String clickoutUrl;
    // These booleans cannot be null and travel through a parcel packed into a single int, unlike
    // the boxed fields, which are written one by one.
    public boolean epointsAwarded;
    public boolean promoted;
    public boolean exclusive;
    public DealCoupon coupon;
    public boolean pureplay;
    public SavingStructure savingStructure;
    public boolean hotUkDeal;
    public boolean megadeal;
    public boolean hotspot;
    public boolean npd;

    // Leaves objects null and booleans false; restoreFromEntity starts from this and then fills
    // each field.
    public Deal() {
    }

    // Reads fields in exactly the order writeToParcel writes them. A parcel carries no field
    // names, so any mismatch shifts every later read. Boxed values written with writeValue are
    // read back through the ParcelableUtils helpers, and each nested parcelable is read with its
    // own class loader.
    public Deal(Parcel in) {
        categories = new ArrayList<String>();
        id = in.readString();
        chainId = in.readString();
        chainName = in.readString();
        epointsEarned = ParcelableUtils.readInteger(in);
        price = ParcelableUtils.readBigDecimal(in);
        orginalPrice = ParcelableUtils.readBigDecimal(in);
        percentSaving = ParcelableUtils.readFloat(in);
        saving = ParcelableUtils.readBigDecimal(in);
        thumbnailUrl = in.readString();
        imageUrl = in.readString();
        title = in.readString();
        type = in.readString();
        validFrom = ParcelableUtils.readLong(in);
        validTo = ParcelableUtils.readLong(in);
        publicationDate = ParcelableUtils.readLong(in);
        region = in.readString();
        description = in.readString();
        termsAndConditions = in.readString();
        categories = new ArrayList<String>();
        // readStringList fills an existing list in place, so the list must be created before this
        // call.
        in.readStringList(categories);
        barcode = in.readString();
        barcodeType = in.readString();
        clickoutUrl = in.readString();
        coupon = in.readParcelable(DealCoupon.class.getClassLoader());
        savingStructure = in.readParcelable(SavingStructure.class.getClassLoader());
        distanceInMiles = (Double) in.readValue(Double.class.getClassLoader());
        closestStore = in.readParcelable(DealLocation.class.getClassLoader());
        richReward = in.readParcelable(RichReward.class.getClassLoader());
        // The eight booleans arrive packed in one int. Each index here must match the index used
        // for the same field in writeToParcel; for example, index 3 is hotUkDeal on both sides.
        ParcelableUtils.BooleanPack flags = ParcelableUtils.BooleanPack.reader(in.readInt());
        promoted = flags.readFlag(0);
        exclusive = flags.readFlag(1);
        pureplay = flags.readFlag(2);
        hotUkDeal = flags.readFlag(3);
        megadeal = flags.readFlag(4);
        hotspot = flags.readFlag(5);
        npd = flags.readFlag(6);
        epointsAwarded = flags.readFlag(7);
    }

    // Requires type to be non-null; the comparison is case-sensitive, so only the exact text
    // "event" matches.
    public boolean isEvent() {
        return type.equals("event");
    }

    // Two deals are equal when their ids match, whatever their other fields. This deal's id must
    // be non-null; a null id on the other deal just yields false. Subclass instances never equal a
    // Deal because the classes must match exactly.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Deal deal = (Deal) o;
        return id.equals(deal.id);

    }

    // Hashes only the id to stay consistent with equals; requires a non-null id.
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    // Every pair compares equal, so a stable sort such as Collections.sort keeps the list in its
    // incoming order.
    @Override
    public int compareTo(@NonNull Deal another) {
        return 0;
    }

    // No file descriptors are written, so no content flags are reported.
    @Override
    public int describeContents() {
        return 0;
    }

    // Boxed and BigDecimal values use writeValue, which records a type marker so that null values
    // survive the round trip. Strings and the string list are written directly.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.chainId);
        dest.writeString(this.chainName);
        dest.writeValue(this.epointsEarned);
        dest.writeValue(this.price);
        dest.writeValue(this.orginalPrice);
        dest.writeValue(this.percentSaving);
        dest.writeValue(this.saving);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.imageUrl);
        dest.writeString(this.title);
        dest.writeString(this.type);
        dest.writeValue(this.validFrom);
        dest.writeValue(this.validTo);
        dest.writeValue(this.publicationDate);
        dest.writeString(this.region);
        dest.writeString(this.description);
        dest.writeString(this.termsAndConditions);
        dest.writeStringList(this.categories);
        dest.writeString(this.barcode);
        dest.writeString(this.barcodeType);
        dest.writeString(this.clickoutUrl);
        dest.writeParcelable(this.coupon, flags);
        dest.writeParcelable(this.savingStructure, flags);
        dest.writeValue(this.distanceInMiles);
        dest.writeParcelable(this.closestStore, flags);
        dest.writeParcelable(this.richReward, flags);
        // Packs the eight booleans into one int through a chained writer. The index passed with
        // each flag is its slot, and the constructor reads the same slots back.
        dest.writeInt(ParcelableUtils.BooleanPack.writer().writeFlag(this.promoted, 0).
                writeFlag(this.exclusive, 1).
                writeFlag(this.pureplay, 2).
                writeFlag(this.hotUkDeal, 3).
                writeFlag(this.megadeal, 4).
                writeFlag(this.hotspot, 5).
                writeFlag(this.npd, 6).
                writeFlag(this.epointsAwarded, 7).
                getValue());
    }
}
