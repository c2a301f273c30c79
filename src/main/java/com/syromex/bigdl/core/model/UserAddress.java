/*
 * Holds a delivery address as eight string fields that travel three ways: Gson fills the public
 * fields from the server response, toJson builds the save request body, and writeToParcel with the
 * Parcel constructor carries it between Android components. The Parcel read order must match the
 * write order field for field.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The member's delivery address, read from and saved to members/me/addresses/default.
 */
public class UserAddress implements Parcelable {

    public String firstName;
    public String lastName;
    public String phone;
    public String address1;
    public String address2;
    public String city;
    public String county;
    public String postCode;

    public UserAddress() {}

    /**
     * Body of the save request, with the same names Gson reads. Null fields are left out.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // put is declared to throw JSONException; if it does, the error is logged and the partly
        // filled object is still returned, so callers always get an object.
        try {
            json.put("firstName", firstName);
            json.put("lastName", lastName);
            json.put("phone", phone);
            json.put("address1", address1);
            json.put("address2", address2);
            json.put("city", city);
            json.put("county", county);
            json.put("postCode", postCode);
        } catch (JSONException e) {
            Timber.e(e, "Address not converted");
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.phone);
        dest.writeString(this.address1);
        dest.writeString(this.address2);
        dest.writeString(this.city);
        dest.writeString(this.county);
        dest.writeString(this.postCode);
    }

    /**
     * Reads in exactly the order writeToParcel writes; swapping two lines would silently move one
     * value into another field, such as city into county.
     */
    protected UserAddress(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.phone = in.readString();
        this.address1 = in.readString();
        this.address2 = in.readString();
        this.city = in.readString();
        this.county = in.readString();
        this.postCode = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR so the system can rebuild addresses, singly or as
     * arrays, from a Parcel.
     */
    public static final Parcelable.Creator<UserAddress> CREATOR = new Parcelable.Creator<UserAddress>() {
        public UserAddress createFromParcel(Parcel source) {
            return new UserAddress(source);
        }

        public UserAddress[] newArray(int size) {
            return new UserAddress[size];
        }
    };
}
