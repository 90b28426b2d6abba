package com.market.market11.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.io.protocol.ProtoBuf;

/**
 * A country that a billing address may be in: its ISO code and its name.
 */
public class Country implements Parcelable {

    private final String mCountryCode;
    private final String mCountryName;

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        public Country createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes, code then name; changing either side alone
            // swaps the two fields of every country read back.
            return new Country(in.readString(), in.readString());
        }

        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    /**
     * Reads a country of the purchase metadata response: 1 is the code, 2 the name.
     */
    public Country(ProtoBuf countryProto) {
        this(countryProto.getString(1), countryProto.getString(2));
    }

    private Country(String countryCode, String countryName) {
        mCountryCode = countryCode;
        mCountryName = countryName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with createFromParcel. A null code or name is written as null
        // and read back as null.
        dest.writeString(mCountryCode);
        dest.writeString(mCountryName);
    }
}
