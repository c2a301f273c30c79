/*
 * Holds a submitted receipt and carries it across an Android Parcel. It also maps the raw status
 * text to an enum and to a display name. getNewStatusName builds on getStatus, so any status text
 * gets one of three labels.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.syromex.bigdl.core.utils.ParcelableUtils;

import java.util.List;

public class Receipt implements Parcelable {

    public String id;
    public String chainId;
    public String chainName;
    public Long createdDate;
    public String status;
    public List<String> images;
    public Integer epointsValue;
    public String branchId;
    public String branchName;
    public String comment;


    /**
     * Reads fields in exactly the order writeToParcel writes them. The boxed createdDate and
     * epointsValue are written with writeValue and read back through ParcelableUtils helpers, so
     * each such pair must change together.
     */
    protected Receipt(Parcel in) {
        id = in.readString();
        chainId = in.readString();
        chainName = in.readString();
        createdDate = ParcelableUtils.readLong(in);
        status = in.readString();
        images = in.createStringArrayList();
        epointsValue = ParcelableUtils.readInteger(in);
        branchId = in.readString();
        branchName = in.readString();
        comment = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(chainId);
        dest.writeString(chainName);
        dest.writeValue(createdDate);
        dest.writeString(status);
        dest.writeStringList(images);
        dest.writeValue(epointsValue);
        dest.writeString(branchId);
        dest.writeString(branchName);
        dest.writeString(comment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            return new Receipt(in);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };

    public enum Status {
        UNPROCESSED, AWARDED, REJECTED
    }

    /**
     * Matches status case-sensitively, and any text other than "unprocessed" or "awarded" becomes
     * REJECTED, so "Awarded" or "foo" give REJECTED. Status must be non-null, since a switch on a
     * null String throws.
     */
    public Status getStatus() {
        switch (status) {
            case "unprocessed":
                return Status.UNPROCESSED;
            case "awarded":
                return Status.AWARDED;
            case "rejected":
            default:
                return Status.REJECTED;
        }
    }

    /**
     * Turns the enum into a display word, so "awarded" gives AWARDED and then "confirmed", and an
     * unknown "foo" gives REJECTED and then "declined".
     */
    public String getNewStatusName() {
        String statusName;
        switch (getStatus()) {
            case UNPROCESSED:
                statusName = "pending";
                break;
            case AWARDED:
                statusName = "confirmed";
                break;
            case REJECTED:
                statusName = "declined";
                break;
            default:
                statusName = status;
                break;
        }
        return statusName;
    }
}
