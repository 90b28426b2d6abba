// Stand-in for the address-form library's address value (the maker's library): a postal
// address, built with its Builder.
package com.android.i18n.addressinput;

import java.util.EnumMap;
import java.util.Map;

public class AddressData {

    private final Map<AddressField, String> mValues;

    private AddressData(Map<AddressField, String> values) {
        mValues = new EnumMap<AddressField, String>(values);
    }

    /** The value of a field, or null. */
    String get(AddressField field) {
        return mValues.get(field);
    }

    public String getRecipient() {
        return get(AddressField.RECIPIENT);
    }

    public String getAddressLine1() {
        return get(AddressField.ADDRESS_LINE_1);
    }

    public String getAddressLine2() {
        return get(AddressField.ADDRESS_LINE_2);
    }

    public String getLocality() {
        return get(AddressField.LOCALITY);
    }

    public String getAdministrativeArea() {
        return get(AddressField.ADMIN_AREA);
    }

    public String getPostalCode() {
        return get(AddressField.POSTAL_CODE);
    }

    /** The country's region code. */
    public String getPostalCountry() {
        return get(AddressField.COUNTRY);
    }

    /** Builds an AddressData; every setter takes null for "not given". */
    public static class Builder {

        private final Map<AddressField, String> mValues =
                new EnumMap<AddressField, String>(AddressField.class);

        Builder set(AddressField field, String value) {
            if (value == null) {
                mValues.remove(field);
            } else {
                mValues.put(field, value);
            }
            return this;
        }

        public Builder setRecipient(String value) {
            return set(AddressField.RECIPIENT, value);
        }

        public Builder setAddressLine1(String value) {
            return set(AddressField.ADDRESS_LINE_1, value);
        }

        public Builder setAddressLine2(String value) {
            return set(AddressField.ADDRESS_LINE_2, value);
        }

        public Builder setLocality(String value) {
            return set(AddressField.LOCALITY, value);
        }

        public Builder setAdminArea(String value) {
            return set(AddressField.ADMIN_AREA, value);
        }

        public Builder setPostalCode(String value) {
            return set(AddressField.POSTAL_CODE, value);
        }

        public Builder setCountry(String value) {
            return set(AddressField.COUNTRY, value);
        }

        public AddressData build() {
            return new AddressData(mValues);
        }
    }
}
