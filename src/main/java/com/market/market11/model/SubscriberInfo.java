package com.market.market11.model;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A carrier subscriber's name, identifier and address as the carrier sent them unencrypted. It
 * is stored in an obfuscated string form that reads back to the same values.
 */
public class SubscriberInfo {

    /**
     * These indices are positions in the JSON array as well, so reordering them changes how
     * strings written earlier read back.
     */
    private static final int NAME = 0;
    private static final int IDENTIFIER = 1;
    private static final int ADDRESS1 = 2;
    private static final int ADDRESS2 = 3;
    private static final int CITY = 4;
    private static final int STATE = 5;
    private static final int POSTAL_CODE = 6;
    private static final int COUNTRY_CODE = 7;
    private static final int FIELD_COUNT = 8;

    private final String[] mFields;

    private SubscriberInfo(String[] fields) {
        mFields = fields;
    }

    /**
     * Reads the form that toObfuscatedString() writes; a string it can't read gives empty fields.
     */
    public SubscriberInfo(String obfuscatedSubscriberInfo) {
        // Allocated before parsing, so when decoding fails every getter returns null instead of
        // throwing.
        mFields = new String[FIELD_COUNT];
        try {
            JSONArray array = new JSONArray(new String(Base64.decode(obfuscatedSubscriberInfo,
                    Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
            // A shorter array leaves the trailing fields null and extra entries are ignored; for
            // example ["Ann","42"] gives name "Ann", identifier "42" and the other six null.
            for (int i = 0; i < FIELD_COUNT && i < array.length(); i++) {
                // The isNull check keeps a JSON null as a Java null rather than the text "null"
                // that getString would return for it.
                mFields[i] = array.isNull(i) ? null : array.getString(i);
            }
        } catch (JSONException e) {
            // Left empty.
        } catch (IllegalArgumentException e) {
            // Not Base64: left empty.
        }
    }

    public String toObfuscatedString() {
        JSONArray array = new JSONArray();
        for (String field : mFields) {
            // Writing JSONObject.NULL keeps every position in the array, so each index still
            // matches its field.
            array.put(field == null ? JSONObject.NULL : field);
        }
        // These flags must stay the same as the ones the constructor decodes with.
        return Base64.encodeToString(array.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public String getName() {
        return mFields[NAME];
    }

    public String getIdentifier() {
        return mFields[IDENTIFIER];
    }

    public String getAddress1() {
        return mFields[ADDRESS1];
    }

    public String getAddress2() {
        return mFields[ADDRESS2];
    }

    public String getCity() {
        return mFields[CITY];
    }

    public String getState() {
        return mFields[STATE];
    }

    public String getPostalCode() {
        return mFields[POSTAL_CODE];
    }

    public String getCountryCode() {
        return mFields[COUNTRY_CODE];
    }

    public static class Builder {

        private final String[] mFields = new String[FIELD_COUNT];

        public Builder setName(String name) {
            mFields[NAME] = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            mFields[IDENTIFIER] = identifier;
            return this;
        }

        public Builder setAddress1(String address1) {
            mFields[ADDRESS1] = address1;
            return this;
        }

        public Builder setAddress2(String address2) {
            mFields[ADDRESS2] = address2;
            return this;
        }

        public Builder setCity(String city) {
            mFields[CITY] = city;
            return this;
        }

        public Builder setState(String state) {
            mFields[STATE] = state;
            return this;
        }

        public Builder setPostalCode(String postalCode) {
            mFields[POSTAL_CODE] = postalCode;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            mFields[COUNTRY_CODE] = countryCode;
            return this;
        }

        public SubscriberInfo build() {
            // The copy keeps later Builder setter calls from changing an object that was already
            // built.
            return new SubscriberInfo(mFields.clone());
        }
    }
}
