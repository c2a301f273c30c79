/*
 * Holds one invitable contact as a fixed name and phone plus a mutable check flag. The selection
 * methods set, clear or flip that flag, and it travels through a Parcel as one byte after the two
 * strings.
 */
package com.syromex.bigdl.data.referafirend.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone contact that can be invited. Two contacts are equal when name and phone match, so a
 * contact read again from the address book matches the earlier one; the check mark is not part
 * of equality.
 */
public class Contact implements ItemType, Parcelable {

    private final String name;
    private final String phone;
    private boolean checked;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setCheck() {
        checked = true;
    }

    public void setUnChecked() {
        checked = false;
    }

    public void toggleCheck() {
        checked = !checked;
    }

    @Override
    public int getType() {
        return CONTACT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        // Each field is compared null-safely, so two contacts with null names and equal phones are
        // equal.
        return (name == null ? other.name == null : name.equals(other.name))
                && (phone == null ? other.phone == null : phone.equals(other.phone));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal contacts hash alike whatever their check
        // flags; a null name and a null phone give 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (phone == null ? 0 : phone.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor, which reads the name, then the
        // phone, then the flag byte.
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
    }

    protected Contact(Parcel in) {
        this.name = in.readString();
        this.phone = in.readString();
        // Any nonzero byte reads as checked, though writeToParcel writes only 1 or 0.
        this.checked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
