package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** This class holds a rich reward, which may be an epoints rich reward,
 * or prize rich reward, depending on the type data member.
 */
public class RichReward implements Parcelable {

    public String name;                     // name of the reward
    public String description;
    public String imageUrl;

    public int epoints;                     // epoint bonus of the reward, if epoints reward

    public String categoryId;               // category

    public String type;                 // "epoints" for an epoints reward, anything else for a prize

    public long expiryDate;

    public SavingStructure savingStructure;
    public List<Product> products;

    public RichReward() {}

    /** Copy Constructor
     */
    public RichReward(RichReward rr) {
        this.name = rr.name;
        this.description = rr.description;
        this.imageUrl = rr.imageUrl;
        this.epoints = rr.epoints;
        this.categoryId = rr.categoryId;
        this.type = rr.type;
        this.expiryDate = rr.expiryDate;
        this.savingStructure = rr.savingStructure == null ? null : new SavingStructure(rr.savingStructure);
        this.products = rr.products == null ? null : new ArrayList<>(rr.products);
    }

    /** Returns the available count.
     *
     * @return the summed stock level of all products
     */
    public int getAvailableCount() {
        // Sums stock levels, e.g. 3 and 5 give 8. An empty list gives 0. products must be
        // non-null.
        int count = 0;
        for(Product pr : products) {
            count += pr.stockLevel;
        }
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.epoints);
        dest.writeString(this.categoryId);

        dest.writeString(this.type);
        dest.writeLong(this.expiryDate);

        // Written after the primitives and strings; the Parcel constructor must read in this same
        // order.
        dest.writeParcelable(this.savingStructure, flags);
        dest.writeTypedList(this.products);

    }

    protected RichReward(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.epoints = in.readInt();
        this.categoryId = in.readString();
        this.type = in.readString();
        this.expiryDate = in.readLong();
        // Uses SavingStructure's class loader to match the writeParcelable call.
        this.savingStructure = in.readParcelable(SavingStructure.class.getClassLoader());
        // createTypedArrayList pairs with writeTypedList above.
        this.products = in.createTypedArrayList(Product.CREATOR);

    }

    public static final Parcelable.Creator<RichReward> CREATOR = new Parcelable.Creator<RichReward>() {
        public RichReward createFromParcel(Parcel source) {
            return new RichReward(source);
        }

        public RichReward[] newArray(int size) {
            return new RichReward[size];
        }
    };



    // Helper functions
    public enum Type {
        RR_EPOINTS, RR_PRIZE;
    }

    public Type getType() {
        // Case-insensitive, so "EPOINTS" also gives RR_EPOINTS. Any other value is a prize. A null
        // type throws.
        return type.equalsIgnoreCase("epoints") ? RichReward.Type.RR_EPOINTS : RichReward.Type.RR_PRIZE;
    }

    public boolean isRichRewardsEpoints() {
        return getType().equals(Type.RR_EPOINTS);
    }
}
