/*
 * Parcelable model of a prize won on the wheel. Its string fields claimFlow and type map onto the
 * enums at the bottom. compareTo orders prizes only by the active flag, and the helpers check
 * expiry against the current clock and detect a claimed rich reward.
 */
package com.syromex.bigdl.view.wheel;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syromex.bigdl.core.model.RichReward;

import java.util.Date;

public class WheelPrize
	implements Parcelable, Comparable<WheelPrize> {

	public String id;
	public String prizeId;
	public String name;
	public String type;
	public int value;
	public String duration;
	public long createdDate;
	public boolean active;
	public long expiryDate;
	public String status;
	public String prizeTypeImageUrl;
	public String claimFlow;
	public String overlayText;
	public String retailerId;
	public RichReward richReward;

	@Nullable
	public String correlationId;
	public String retailerName;
	public String transitionUrl;

	public WheelPrize(){}

	/**
	 * Copies each field; richReward is rebuilt through RichReward's copy constructor, while the
	 * strings are shared, which is harmless because Java strings are immutable.
	 */
	public WheelPrize(WheelPrize wheelPrize) {
		this.id = wheelPrize.id;
		this.prizeId = wheelPrize.prizeId;
		this.name = wheelPrize.name;
		this.type = wheelPrize.type;
		this.value = wheelPrize.value;
		this.createdDate = wheelPrize.createdDate;
		this.active = wheelPrize.active;
		this.expiryDate = wheelPrize.expiryDate;
		this.retailerId = wheelPrize.retailerId;
		this.retailerName = wheelPrize.retailerName;
		this.duration = wheelPrize.duration;
		this.status = wheelPrize.status;
		this.overlayText = wheelPrize.overlayText;
		this.richReward = new RichReward(wheelPrize.richReward);
		this.claimFlow = wheelPrize.claimFlow;
		this.prizeTypeImageUrl = wheelPrize.prizeTypeImageUrl;
		this.correlationId = wheelPrize.correlationId;
		this.transitionUrl = wheelPrize.transitionUrl;
	}

	/**
	 * Switching on a String throws NullPointerException when claimFlow is null, so it must be set
	 * first. Any unrecognised value maps to CTA_REQUIRED.
	 */
	public ClaimFlow getClaimFlow() {
		switch (claimFlow) {
			case "addressRequired":
				return ClaimFlow.ADDRESS_REQUIRED;
			case "competition":
				return ClaimFlow.COMPETITION;
			case "dateExpired":
				return ClaimFlow.DATE_EXPIRED;
			case "richReward":
				return ClaimFlow.RICH_REWARD;
			default:
				return ClaimFlow.CTA_REQUIRED;
		}
	}
	/**
	 * type must be non-null for the same reason. Both "rich" and "rich_reward" give RICH_REWARD,
	 * and unknown values give OTHER.
	 */
	public PrizeType getPrizeType() {
		switch (type) {
			case "receipt_epoints_multiplier":
				return PrizeType.RECEIPT_EPOINTS_MULTIPLIER;
			case "iat_multiplier_extension":
				return PrizeType.EPOINTS_MULTIPLIER;
			case "rich":
			case "rich_reward":
				return PrizeType.RICH_REWARD;
			default:
				return PrizeType.OTHER;
		}
	}

	/**
	 * Only the active flag counts: an active prize against an inactive one gives 1, the reverse
	 * gives -1, and equal flags give 0. An ascending sort therefore puts inactive prizes before
	 * active ones.
	 */
	@Override
	public int compareTo(@NonNull WheelPrize wheelPrize) {
		if (wheelPrize == null) {
			return 1;
		}
		if (active && !wheelPrize.active) {
			return 1;
		}
		if (active == wheelPrize.active) {
			return 0;
		}
		return -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields must be written in exactly the order the Parcel constructor reads them. The boolean
	 * is stored as byte 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.prizeId);
		dest.writeString(this.name);
		dest.writeString(this.type);
		dest.writeInt(this.value);
		dest.writeString(this.duration);
		dest.writeLong(this.createdDate);
		dest.writeByte(this.active ? (byte) 1 : (byte) 0);
		dest.writeLong(this.expiryDate);
		dest.writeString(this.status);
		dest.writeString(this.prizeTypeImageUrl);
		dest.writeString(this.claimFlow);
		dest.writeString(this.overlayText);
		dest.writeParcelable(this.richReward, flags);
		dest.writeString(this.retailerId);
		dest.writeString(this.correlationId);
		dest.writeString(this.retailerName);
		dest.writeString(this.transitionUrl);
	}

	/**
	 * Reads in the same order as writeToParcel. richReward uses RichReward's class loader so its
	 * type can be resolved.
	 */
	protected WheelPrize(Parcel in) {
		this.id = in.readString();
		this.prizeId = in.readString();
		this.name = in.readString();
		this.type = in.readString();
		this.value = in.readInt();
		this.duration = in.readString();
		this.createdDate = in.readLong();
		this.active = in.readByte() != 0;
		this.expiryDate = in.readLong();
		this.status = in.readString();
		this.prizeTypeImageUrl = in.readString();
		this.claimFlow = in.readString();
		this.overlayText = in.readString();
		this.richReward = in.readParcelable(RichReward.class.getClassLoader());
		this.retailerId = in.readString();
		this.correlationId = in.readString();
		this.retailerName = in.readString();
		this.transitionUrl = in.readString();
	}

	/**
	 * Used by Parcel and Bundle to rebuild instances, for example the wonPrize the wheel fragment
	 * keeps in its saved state.
	 */
	public static final Creator<WheelPrize> CREATOR
		= new Creator<WheelPrize>() {
		public WheelPrize createFromParcel(Parcel source) {
			return new WheelPrize(source);
		}

		public WheelPrize[] newArray(int size) {
			return new WheelPrize[size];
		}
	};

	/**
	 * Compares epoch milliseconds with the current time. An expiryDate equal to now is not yet
	 * expired, and an unset expiryDate of 0 counts as expired.
	 */
	public boolean isExpired() {
		return expiryDate < new Date().getTime();
	}

	public boolean isClaimedRichReward() {
		// The constant-first equals makes a null status return false, and the && ensures type is
		// only read for claimed prizes.
		return "claimed".equals(status) && getPrizeType().equals(PrizeType.RICH_REWARD);
	}

	public enum PrizeType {
		RECEIPT_EPOINTS_MULTIPLIER,
		EPOINTS_MULTIPLIER,
		RICH_REWARD,
		OTHER
	}

	public enum ClaimFlow {
		ADDRESS_REQUIRED,
		COMPETITION,
		DATE_EXPIRED,
		RICH_REWARD,
		CTA_REQUIRED,
	}
}
