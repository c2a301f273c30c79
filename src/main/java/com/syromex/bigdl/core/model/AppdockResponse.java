/*
 * Response model filled from a JSON reply that can also be passed between Android components as a
 * Parcelable. It carries the granted points as a string, a reward type string that getRewardType
 * maps onto the RewardType enum, and a list of LocalCause entries, which are Parcelable as well.
 * Parceling writes and reads the three fields in the same order.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppdockResponse implements Parcelable {


    @SerializedName("ePointsGrantedForDeal")
    public String epoints;

    @SerializedName("bigDealDockRewardType")
    public String rewardType;

    @SerializedName("localCauses")
    public ArrayList<LocalCause> localCauses;

    /**
     * Only the CREATOR calls this constructor, and it must read the fields in the order
     * writeToParcel writes them.
     */
    private AppdockResponse(Parcel in) {
        epoints = in.readString();
        rewardType = in.readString();
        localCauses = in.createTypedArrayList(LocalCause.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(epoints);
        parcel.writeString(rewardType);
        // writeTypedList accepts null and createTypedArrayList then returns null, so a missing
        // list survives the round trip as null.
        parcel.writeTypedList(localCauses);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AppdockResponse> CREATOR = new Parcelable.Creator<AppdockResponse>() {
        public AppdockResponse createFromParcel(Parcel in) {
            return new AppdockResponse(in);
        }

        public AppdockResponse[] newArray(int size) {
            return new AppdockResponse[size];
        }
    };

    public RewardType getRewardType() {
        // Switching on a null rewardType throws NullPointerException, and any string other than
        // the three listed throws RuntimeException.
        switch(rewardType) {
            case "USER_ONLY":
                return RewardType.USER_ONLY;
            case "LOCAL_CAUSE":
                return RewardType.LOCAL_CAUSE;
            case "MATCH_FUND":
                return RewardType.MATCH_FUND;
            default:
                throw new RuntimeException("Unsupported reward type!");
        }
    }

    public enum RewardType {
        USER_ONLY, LOCAL_CAUSE, MATCH_FUND
    }

    public static class LocalCause implements Parcelable {
        public String id;
        public String title;
        public String description;

        public LocalCause() {
        }

        /**
         * Reads id, title and description in the same order writeToParcel writes them, since a
         * Parcel is read back by position.
         */
        private LocalCause(Parcel in) {
            id = in.readString();
            title = in.readString();
            description = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(title);
            dest.writeString(description);
        }

        public static final Parcelable.Creator<LocalCause> CREATOR = new Parcelable.Creator<LocalCause>() {
            public LocalCause createFromParcel(Parcel in) {
                return new LocalCause(in);
            }

            public LocalCause[] newArray(int size) {
                return new LocalCause[size];
            }
        };
    }

}
