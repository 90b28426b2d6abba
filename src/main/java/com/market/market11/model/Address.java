/*
 * Holds a postal address in an ADDRESS_PROTO message with one string field per part. Tags 1 to 6
 * hold the two lines, city, state, postal code and country code, and tags 7 to 9 hold name, type
 * and phone. The constructors here fill tags 1 to 6, either directly or from an i18n AddressData.
 * toString, equals and hashCode all read through the same nine getters, so those fields alone
 * decide printing, equality and hashing.
 */
package com.market.market11.model;

import com.android.i18n.addressinput.AddressData;
import com.google.common.io.protocol.ProtoBuf;

public class Address {

    private final ProtoBuf mProto;

    public Address() {
        mProto = new ProtoBuf(ApiDefsMessageTypes.ADDRESS_PROTO);
    }

    public Address(String address1, String address2, String city, String state,
            String postalCode, String countryCode) {
        mProto = new ProtoBuf(ApiDefsMessageTypes.ADDRESS_PROTO);
        mProto.setString(1, address1);
        mProto.setString(2, address2);
        mProto.setString(3, city);
        mProto.setString(4, state);
        mProto.setString(5, postalCode);
        mProto.setString(6, countryCode);
    }

    /**
     * Maps locality to city, administrative area to state and postal country to country code.
     * Other AddressData parts are not carried over.
     */
    public Address(AddressData addressData) {
        this(addressData.getAddressLine1(), addressData.getAddressLine2(), addressData.getLocality(),
                addressData.getAdministrativeArea(), addressData.getPostalCode(),
                addressData.getPostalCountry());
    }

    public String getAddress1() {
        return mProto.getString(1);
    }

    public String getAddress2() {
        return mProto.getString(2);
    }

    public String getCity() {
        return mProto.getString(3);
    }

    public String getState() {
        return mProto.getString(4);
    }

    public String getPostalCode() {
        return mProto.getString(5);
    }

    public String getCountryCode() {
        return mProto.getString(6);
    }

    public String getName() {
        return mProto.getString(7);
    }

    public String getType() {
        return mProto.getString(8);
    }

    public String getPhone() {
        return mProto.getString(9);
    }

    @Override
    public String toString() {
        // Produces "[Address1=..., Address2=..., ..., Phone=...]" in getter order. A null part
        // prints as "null" through StringBuilder.append.
        StringBuilder builder = new StringBuilder();

        builder.append("[");

        builder.append("Address1=");
        builder.append(getAddress1());
        builder.append(", ");

        builder.append("Address2=");
        builder.append(getAddress2());
        builder.append(", ");

        builder.append("City=");
        builder.append(getCity());
        builder.append(", ");

        builder.append("State=");
        builder.append(getState());
        builder.append(", ");

        builder.append("PostalCode=");
        builder.append(getPostalCode());
        builder.append(", ");

        builder.append("Country=");
        builder.append(getCountryCode());
        builder.append(", ");

        builder.append("Name=");
        builder.append(getName());
        builder.append(", ");

        builder.append("Type=");
        builder.append(getType());
        builder.append(", ");

        builder.append("Phone=");
        builder.append(getPhone());

        builder.append("]");

        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain Address, which keeps equals symmetric.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        // object must be Address at this point
        Address address = (Address) obj;

        String address1 = getAddress1();
        String address2 = getAddress2();
        String city = getCity();
        String state = getState();
        String postal = getPostalCode();
        String country = getCountryCode();
        String name = getName();
        String type = getType();
        String phone = getPhone();

        String otherAddress1 = address.getAddress1();
        String otherAddress2 = address.getAddress2();
        String otherCity = address.getCity();
        String otherState = address.getState();
        String otherPostal = address.getPostalCode();
        String otherCountry = address.getCountryCode();
        String otherName = address.getName();
        String otherType = address.getType();
        String otherPhone = address.getPhone();

        // All nine fields must match. Two nulls count as equal, while a null against a non-null
        // counts as unequal.
        return ((address1 == null) ? (otherAddress1 == null) : address1.equals(otherAddress1)) &&
                ((address2 == null) ? (otherAddress2 == null) : address2.equals(otherAddress2)) &&
                ((city == null) ? (otherCity == null) : city.equals(otherCity)) &&
                ((state == null) ? (otherState == null) : state.equals(otherState)) &&
                ((postal == null) ? (otherPostal == null) : postal.equals(otherPostal)) &&
                ((country == null) ? (otherCountry == null) : country.equals(otherCountry)) &&
                ((name == null) ? (otherName == null) : name.equals(otherName)) &&
                ((type == null) ? (otherType == null) : type.equals(otherType)) &&
                ((phone == null) ? (otherPhone == null) : phone.equals(otherPhone));
    }

    @Override
    public int hashCode() {
        // Starts at 17 and folds in each field as result * 37 + fieldHash, in the same order
        // equals checks them. A null field adds 7, so it still shifts the result. With all fields
        // null, the first two steps give 17 * 37 + 7 = 636 and 636 * 37 + 7 = 23539. Later steps
        // can overflow int and wrap, which still gives equal addresses equal hashes.
        int result = 17;

        String address1 = getAddress1();
        String address2 = getAddress2();
        String city = getCity();
        String state = getState();
        String postal = getPostalCode();
        String country = getCountryCode();
        String name = getName();
        String type = getType();
        String phone = getPhone();

        int aleph = 37;

        result = (result * aleph) + ((address1 == null) ? 7 : address1.hashCode());
        result = (result * aleph) + ((address2 == null) ? 7 : address2.hashCode());
        result = (result * aleph) + ((city == null) ? 7 : city.hashCode());
        result = (result * aleph) + ((state == null) ? 7 : state.hashCode());
        result = (result * aleph) + ((postal == null) ? 7 : postal.hashCode());
        result = (result * aleph) + ((country == null) ? 7 : country.hashCode());
        result = (result * aleph) + ((name == null) ? 7 : name.hashCode());
        result = (result * aleph) + ((type == null) ? 7 : type.hashCode());
        result = (result * aleph) + ((phone == null) ? 7 : phone.hashCode());

        return result;
    }
}
