package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One product of a rich reward. Prices are in pounds; percentSaving is a whole percentage.
 */
public class Product implements Parcelable {

    public int id;
    public String name;
    public String description;              // HTML
    public String imageUrl;                 // main image
    public List<String> images;             // further images, may be null

    public float price;
    public float rrp;                       // recommended retail price, shown struck through
    public int percentSaving;

    public int stockLevel;

    public Product() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeStringList(this.images);
        dest.writeFloat(this.price);
        dest.writeFloat(this.rrp);
        dest.writeInt(this.percentSaving);
        dest.writeInt(this.stockLevel);
    }

    protected Product(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        // createStringArrayList gives null back for a null list, as written.
        this.images = in.createStringArrayList();
        this.price = in.readFloat();
        this.rrp = in.readFloat();
        this.percentSaving = in.readInt();
        this.stockLevel = in.readInt();
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
