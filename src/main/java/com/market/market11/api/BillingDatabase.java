/*
 * Persists carrier billing state in one SQLite table in billing.db, with one row per SIM keyed by
 * a hash of the subscriber ID. The Context constructor opens the database through DatabaseHelper
 * and fixes that key before any other call. getLocalBillingData reads the current row into a
 * LocalBillingData, inserting an empty row first if none exists, and caches the result. Each set
 * or save method writes only its own columns to that row with an UPDATE and then clears the cache,
 * so the next read rebuilds it. setProvisioning and setTosAcceptedVersion read the cached state
 * first, because what they write depends on the old values.
 */
package com.market.market11.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.market.market11.model.Address;
import com.market.market11.model.BillingParameter;
import com.market.market11.model.CarrierBillingInstrument;
import com.market.market11.model.CarrierCredentialsResponse;
import com.market.market11.model.CarrierProvisioningResponse;
import com.market.market11.model.EncryptedSubscriberInfo;
import com.market.market11.model.LocalBillingData;
import com.market.market11.model.SubscriberInfo;
import com.market.market11.util.Log;
import com.market.market11.util.Sha1Util;

/**
 * Database wrapper for persisting shared billing state, keyed by the current SIM.
 */
public class BillingDatabase {
    /**
     * Hashed SIM key that getWhereClause puts into every query and update, so each SIM's billing
     * state lives in its own row and is left alone when another SIM is in use.
     */
    private String sCurrentSimIdentifier;

    private SQLiteDatabase mDb;
    /**
     * Last object built by getLocalBillingData; valid only while mIsLocalBillingDataCached is
     * true, and set back to null by invalidateCache.
     */
    private LocalBillingData mLocalBillingData;
    private boolean mIsLocalBillingDataCached;

    public BillingDatabase(Context context) {
        // getWritableDatabase creates the table through onCreate, or migrates it through
        // onUpgrade, before the connection is handed on.
        this(new DatabaseHelper(context).getWritableDatabase());
        // Runs after the database is open and sets the key that every later query and update
        // depends on.
        setCurrentSimIdentifier(context);
    }

    /**
     * Sets no SIM key of its own; the key stays at whatever value the field already holds.
     */
    public BillingDatabase(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Returns the billing data stored for the current SIM identifier. The result is cached until
     * one of the set* or save* calls changes the stored data. If no row exists for the current
     * SIM identifier yet, an empty one is inserted first.
     */
    public synchronized LocalBillingData getLocalBillingData() {
        // Callers receive the same cached object until a write calls invalidateCache, so they
        // should not change it.
        if (mIsLocalBillingDataCached) {
            return mLocalBillingData;
        }

        // A null column list returns every column; because sim_identifier is the primary key, at
        // most one row matches.
        Cursor result = mDb.query("billing", null, getWhereClause(), null, null, null, null);

        if (result.getCount() == 0) {
            // Closed here because the variable is about to point to a new cursor; the finally
            // block only closes the cursor it holds at that moment.
            result.close();

            // No row for this SIM yet: insert one holding only the SIM identifier and read it back.
            ContentValues values = new ContentValues();
            values.put("sim_identifier", sCurrentSimIdentifier);
            mDb.insert("billing", "sim_identifier", values);

            // Queries again so that the code below always reads a single existing row; columns
            // that were never written come back as NULL, and the cursor reads them as 0, false or
            // null.
            result = mDb.query("billing", null, getWhereClause(), null, null, null, null);
        }

        try {
            // Moves from before the first row onto the only row, so the getters below read that
            // row's columns.
            result.moveToNext();

            CarrierProvisioningResponse provisioningData = null;
            boolean isProvisioned = getBoolean(result, "p_is_provisioned");

            // When the flag is unset, which is the case for a newly inserted row, provisioningData
            // stays null and only the server and flag fields below are filled in.
            if (isProvisioned) {
                provisioningData = new CarrierProvisioningResponse();

                provisioningData.setApiVersion(getInt(result, "p_api_version"));
                provisioningData.setIsProvisioned(true);
                provisioningData.setProvisioningId(getString(result, "p_provisioning_id"));
                provisioningData.setAccountType(getString(result, "p_account_type"));
                provisioningData.setTosUrl(getString(result, "p_tos_url"));
                provisioningData.setTosVersion(getString(result, "p_tos_version"));
                provisioningData.setSubscriberCurrency(getString(result, "p_subscriber_currency"));
                provisioningData.setTransactionLimit(getLong(result, "p_transaction_limit"));
                provisioningData.setSubscriberName(getString(result, "p_subscriber_name"));
                provisioningData.setSubscriberIdentifier(getString(result,
                        "p_subscriber_identifier"));

                CarrierCredentialsResponse credentialsResponse = new CarrierCredentialsResponse();
                credentialsResponse.setCredentials(getString(result, "p_credentials"));
                credentialsResponse.setExpirationTime(getLong(result,
                        "p_credentials_expiration_time"));
                // The credentials take their provisioned flag from the response built above, which
                // is always true on this path.
                credentialsResponse.setIsProvisioned(provisioningData.isProvisioned());

                provisioningData.setCredentialsResponse(credentialsResponse);

                Address subscriberAddress = new Address(
                        getString(result, "p_address1"), getString(result, "p_address2"),
                        getString(result, "p_city"), getString(result, "p_state"),
                        getString(result, "p_postal_code"), getString(result, "p_country"));
                provisioningData.setSubscriberAddress(subscriberAddress);

                provisioningData.setPasswordRequired(getBoolean(result, "p_password_required"));
                provisioningData.setPasswordPrompt(getString(result, "p_password_prompt"));
                provisioningData.setPasswordForgotUrl(getString(result, "p_password_forgot_url"));

                provisioningData.setCarrierName(getString(result, "p_carrier_name"));
                provisioningData.setCarrierId(getString(result, "p_carrier_id"));
                provisioningData.setCarrierIconId(getString(result, "p_carrier_icon_id"));

                // Rows written with API version 1 or lower keep subscriber details only in
                // p_subscriber_info, not in the separate columns, so those details are rebuilt
                // from that string when every separate field is empty. The address read from the
                // row was set just above, so getSubscriberAddress is never null here.
                if (isSubscriberInfoEmpty(provisioningData)) {
                    String obfuscatedSubscriberInfo = getString(result, "p_subscriber_info");
                    if (!TextUtils.isEmpty(obfuscatedSubscriberInfo)) {
                        SubscriberInfo subscriberInfo = new SubscriberInfo(obfuscatedSubscriberInfo);
                        provisioningData.setSubscriberName(subscriberInfo.getName());
                        provisioningData.setSubscriberIdentifier(subscriberInfo.getIdentifier());
                        Address address = new Address(subscriberInfo.getAddress1(),
                                subscriberInfo.getAddress2(), subscriberInfo.getCity(),
                                subscriberInfo.getState(), subscriberInfo.getPostalCode(),
                                subscriberInfo.getCountryCode());
                        provisioningData.setSubscriberAddress(address);
                    }
                }

                EncryptedSubscriberInfo encryptedSubscriberInfo = new EncryptedSubscriberInfo();
                encryptedSubscriberInfo.setMessage(getString(result,
                        "p_subscriber_info_message"));
                encryptedSubscriberInfo.setSignature(getString(result,
                        "p_subscriber_info_signature"));
                encryptedSubscriberInfo.setEncryptedKey(getString(result,
                        "p_subscriber_info_encrypted_key"));
                encryptedSubscriberInfo.setInitVector(getString(result,
                        "p_subscriber_info_init_vector"));
                encryptedSubscriberInfo.setCarrierKeyVersion(getInt(result,
                        "p_subscriber_info_carrier_key_version"));
                encryptedSubscriberInfo.setGoogleKeyVersion(getInt(result,
                        "p_subscriber_info_google_key_version"));
                // The encrypted part is attached only when the object is not empty. Rows that
                // never went through the version 2 path leave it unset, not holding a blank
                // object.
                if (!encryptedSubscriberInfo.isEmpty()) {
                    provisioningData.setEncryptedSubscriberInfo(encryptedSubscriberInfo);
                }
                provisioningData.setAccountType(getString(result, "p_account_type"));
                provisioningData.setAddressSnippet(getString(
                        result, "p_address_snippet_col_name"));
                provisioningData.setCountry(getString(result, "p_address_country_col_name"));
            }

            // The server address and the fields after it are read whether or not the row is
            // provisioned, so a row that is not provisioned still reports its review flags, its
            // check times and its server post.
            Address serverAddress = new Address(
                    getString(result, "server_address1"),
                    getString(result, "server_address2"),
                    getString(result, "server_city"),
                    getString(result, "server_state"),
                    getString(result, "server_postal_code"),
                    getString(result, "server_country"));

            mLocalBillingData = new LocalBillingData(
                    sCurrentSimIdentifier,
                    provisioningData,
                    getLong(result, "last_retrieved_time"),
                    getLong(result, "earliest_next_check_time"),
                    getBoolean(result, "tos_needs_review"),
                    getBoolean(result, "address_needs_review"),
                    getBoolean(result, "carrier_billing_shown"),
                    getBoolean(result, "german_debit_shown"),
                    getLong(result, "server_update_time"),
                    getLong(result, "server_update_hash"),
                    serverAddress);
            // The cache flag is set only after the object is fully built, so an exception from a
            // column read leaves nothing cached and the next call tries again.
            mIsLocalBillingDataCached = true;

            return mLocalBillingData;
        } finally {
            result.close();
        }
    }

    /**
     * Sets the earliest time interval when the client can perform a check against the carrier
     * billing server.
     */
    public void setEarliestNextTime(long time) {
        ContentValues values = new ContentValues();
        values.put("earliest_next_check_time", time);
        // Like the other writers, this updates only a row that already exists; the row is created
        // by getLocalBillingData.
        mDb.update("billing", values, getWhereClause(), null);
        invalidateCache();
    }

    /**
     * Sets the provisioning data from the carrier billing server. {@code provisioningData} should
     * contain all of the information that needs to be persisted.
     */
    public void setProvisioning(CarrierProvisioningResponse provisioningData,
            BillingParameter billingParameter) {
        // Must run before the update below: it makes sure the row exists and supplies the old TOS
        // version and flags that the review checks compare against. Once the update runs,
        // invalidateCache discards this state.
        LocalBillingData localBillingData = getLocalBillingData();

        ContentValues values = new ContentValues();

        values.put("last_retrieved_time", System.currentTimeMillis());
        values.put("p_is_provisioned", convertToInt(provisioningData.isProvisioned()));
        values.put("p_provisioning_id", provisioningData.getProvisioningId());

        // Clear the TOS URL when the billing parameter says no T&C is required.
        if (billingParameter != null && !billingParameter.isInstrumentTosRequired()) {
            values.put("p_tos_url", (String) null);
        } else {
            values.put("p_tos_url", provisioningData.getTosUrl());
        }
        values.put("p_tos_version", provisioningData.getTosVersion());
        values.put("p_subscriber_currency", provisioningData.getSubscriberCurrency());
        values.put("p_transaction_limit", provisioningData.getTransactionLimit());
        values.put("p_account_type", provisioningData.getAccountType());
        values.put("p_api_version", provisioningData.getApiVersion());

        int apiVersion = provisioningData.getApiVersion();
        // Versions 1 and lower, including 0, store one combined subscriber string, and version 2
        // stores the encrypted fields. Any higher version writes neither, so the columns keep
        // their earlier values.
        if (apiVersion <= 1) {
          setUnencryptedSubscriberInfo(values, provisioningData);
        } else if (apiVersion == 2) {
          setEncryptedSubscriberInfo(values, provisioningData);
        }

        // credentialsResponse must not be null, because both of its getters are called without a
        // check.
        CarrierCredentialsResponse credentialsResponse = provisioningData.getCredentialsResponse();
        values.put("p_credentials", credentialsResponse.getCredentials());
        values.put("p_credentials_expiration_time", credentialsResponse.getExpirationTime());

        // Columns left out of ContentValues are not touched by the update, so with a null
        // billingParameter the carrier name, id and icon keep their stored values.
        if (billingParameter != null) {
          values.put("p_carrier_name", billingParameter.getName());
          values.put("p_carrier_id", billingParameter.getId());
          values.put("p_carrier_icon_id", billingParameter.getIconId());
        }

        values.put("p_password_required", provisioningData.isPasswordRequired());
        values.put("p_password_prompt", provisioningData.getPasswordPrompt());
        values.put("p_password_forgot_url", provisioningData.getPasswordForgotUrl());

        // True if the old row was already flagged, had no TOS version, or has a different version.
        // For example, a stored "3" and a new "4" give true, while a stored "4" and a new "4" with
        // the flag clear give false.
        values.put("tos_needs_review", convertToInt(
                doesTosNeedReview(localBillingData, provisioningData)));
        // Provisioning a row that was not provisioned before always sets the address review flag,
        // because its stored isProvisioned is false.
        values.put("address_needs_review", convertToInt(doesAddressNeedReview(localBillingData,
                provisioningData)));

        mDb.update("billing", values, getWhereClause(), null);
        invalidateCache();
    }

    /**
     * Packs the subscriber name, identifier and address, when there is one, into one string
     * column. getLocalBillingData reads it back through the SubscriberInfo(String) constructor.
     */
    private void setUnencryptedSubscriberInfo(ContentValues values,
        CarrierProvisioningResponse provisioningData) {

      SubscriberInfo.Builder subscriberInfoBuilder = new SubscriberInfo.Builder();
      subscriberInfoBuilder.setName(provisioningData.getSubscriberName()).setIdentifier(
          provisioningData.getSubscriberIdentifier());
      Address address = provisioningData.getSubscriberAddress();
      // With no address, only the name and identifier are given to the builder.
      if (address != null) {
        subscriberInfoBuilder.setAddress1(address.getAddress1())
            .setAddress2(address.getAddress2())
            .setCity(address.getCity())
            .setState(address.getState())
            .setPostalCode(address.getPostalCode())
            .setCountryCode(address.getCountryCode());
      }

      SubscriberInfo subscriberInfo = subscriberInfoBuilder.build();
      values.put("p_subscriber_info", subscriberInfo.toObfuscatedString());
    }

    /**
     * Copies the encrypted subscriber fields. When they are present, it also sets the plain
     * subscriber and address columns to null, so the row no longer holds those details in readable
     * form.
     */
    private void setEncryptedSubscriberInfo(ContentValues values,
        CarrierProvisioningResponse provisioningData) {
      EncryptedSubscriberInfo encryptedSubscriberInfo =
          provisioningData.getEncryptedSubscriberInfo();
      if (encryptedSubscriberInfo != null) {
        values.put("p_subscriber_info_message", encryptedSubscriberInfo.getMessage());
        values.put("p_subscriber_info_encrypted_key", encryptedSubscriberInfo.getEncryptedKey());
        values.put("p_subscriber_info_signature", encryptedSubscriberInfo.getSignature());
        values.put("p_subscriber_info_init_vector", encryptedSubscriberInfo.getInitVector());
        values.put("p_subscriber_info_google_key_version",
            encryptedSubscriberInfo.getGoogleKeyVersion());
        values.put("p_subscriber_info_carrier_key_version",
            encryptedSubscriberInfo.getCarrierKeyVersion());

        // Nulls these columns so that the separate plain fields are empty on the next read.
        values.put("p_subscriber_name", (String) null);
        values.put("p_subscriber_identifier", (String) null);
        values.put("p_address1", (String) null);
        values.put("p_address2", (String) null);
        values.put("p_city", (String) null);
        values.put("p_state", (String) null);
        values.put("p_postal_code", (String) null);
        values.put("p_country", (String) null);
      }
      // The address snippet and country are written even when the response has no encrypted info.
      values.put("p_address_snippet_col_name", provisioningData.getAddressSnippet());
      values.put("p_address_country_col_name", provisioningData.getCountry());
    }

    /**
     * Sets whether the carrier billing screen has been shown.
     */
    public void setCarrierBillingShown(boolean shown) {
        ContentValues values = new ContentValues();
        values.put("carrier_billing_shown", convertToInt(shown));
        mDb.update("billing", values, getWhereClause(), null);
        invalidateCache();
    }

    /**
     * Clears the tos needs review flag if the data is provisioned and the given version matches
     * the stored terms of service version.
     */
    public void setTosAcceptedVersion(String version) {
        // Reading first gives the stored TOS version to compare against; nothing is written when
        // the row is not provisioned or when the versions differ.
        LocalBillingData localBillingData = getLocalBillingData();

        // The stored TOS version must not be null on this path, because equals is called on it.
        if (localBillingData.isProvisioned() &&
                localBillingData.getProvisioningData().getTosVersion().equals(version)) {
            ContentValues values = new ContentValues();
            values.put("tos_needs_review", convertToInt(false));
            mDb.update("billing", values, getWhereClause(), null);
            // The address review flag is left as it is; only the TOS flag is cleared.
            invalidateCache();
        }
    }

    /**
     * Sets the tos needs review and address needs review flag to true.
     */
    public void setTosAndAddressNeedsReview() {
        // Sets both flags without checking provisioning, so the next setProvisioning keeps them
        // set, because both review checks keep an existing true value.
        ContentValues values = new ContentValues();
        values.put("tos_needs_review", convertToInt(true));
        values.put("address_needs_review", convertToInt(true));
        mDb.update("billing", values, getWhereClause(), null);
        invalidateCache();
    }

    /**
     * Saves the server hash and address of the given instrument along with the update time, and
     * clears the address needs review flag.
     */
    public void saveServerPost(CarrierBillingInstrument instrument) {
        ContentValues values = new ContentValues();

        // The update time is the device clock in milliseconds at the moment of saving, not a time
        // supplied by the instrument.
        values.put("server_update_time", System.currentTimeMillis());
        values.put("server_update_hash", instrument.getServerHash());

        values.put("server_address1", instrument.getAddress1());
        values.put("server_address2", instrument.getAddress2());
        values.put("server_city", instrument.getCity());
        values.put("server_state", instrument.getState());
        values.put("server_postal_code", instrument.getPostalCode());
        values.put("server_country", instrument.getCountry());

        // Posting the address to the server counts as reviewing it, so this is the one writer that
        // clears the address flag.
        values.put("address_needs_review", convertToInt(false));

        mDb.update("billing", values, getWhereClause(), null);
        invalidateCache();
    }
    
    /**
     * Saves carrier credentials in the database.
     */
    public void saveCredentials(CarrierCredentialsResponse credentialsResponse) {
        // Writes only the two credential columns; all other provisioning data stays as it is.
        ContentValues values = new ContentValues();
        
        values.put("p_credentials", credentialsResponse.getCredentials());
        values.put("p_credentials_expiration_time", credentialsResponse.getExpirationTime());
        mDb.update("billing", values, getWhereClause(), null);
        invalidateCache();
    }

    private boolean doesTosNeedReview(LocalBillingData localBillingData,
            CarrierProvisioningResponse provisioningData) {
        String newTosVersion = provisioningData.getTosVersion();
        String oldTosVersion = localBillingData.getTosVersion();

        // The short-circuit order means the null check comes before oldTosVersion.equals, so a
        // missing stored version gives true without calling a method on null. A null new version
        // with a non-null old one also gives true.
        return localBillingData.isTosNeedsReview() || (oldTosVersion == null) ||
                !oldTosVersion.equals(newTosVersion);
    }

    private boolean doesAddressNeedReview(LocalBillingData localBillingData,
            CarrierProvisioningResponse provisioningData) {
        return localBillingData.isAddressNeedsReview() || (!localBillingData.isProvisioned());
    }

    /**
     * True only when the name, identifier and all six address fields are null or empty. It calls
     * getSubscriberAddress without a null check, so the address must already be set.
     */
    private boolean isSubscriberInfoEmpty(CarrierProvisioningResponse provisioningData) {
      return TextUtils.isEmpty(provisioningData.getSubscriberName()) &&
          TextUtils.isEmpty(provisioningData.getSubscriberIdentifier()) &&
          TextUtils.isEmpty(provisioningData.getSubscriberAddress().getAddress1()) &&
          TextUtils.isEmpty(provisioningData.getSubscriberAddress().getAddress2()) &&
          TextUtils.isEmpty(provisioningData.getSubscriberAddress().getCity()) &&
          TextUtils.isEmpty(provisioningData.getSubscriberAddress().getState()) &&
          TextUtils.isEmpty(provisioningData.getSubscriberAddress().getPostalCode()) &&
          TextUtils.isEmpty(provisioningData.getSubscriberAddress().getCountryCode());
    }

    /**
     * The boolean columns are INTEGER, so true is stored as 1 and false as 0. getBoolean reads any
     * nonzero value as true.
     */
    private int convertToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Compares the key column with the current hashed SIM key, wrapped in double quotes. With the
     * primary key, every read and write reaches at most one row.
     */
    private String getWhereClause() {
        return "sim_identifier == \"" + sCurrentSimIdentifier + "\"";
    }

    /**
     * Synchronized on the same lock as getLocalBillingData, so a read cannot store its result
     * while this reset is running.
     */
    private synchronized void invalidateCache() {
        mIsLocalBillingDataCached = false;
        mLocalBillingData = null;
    }

    /**
     * Each column index is looked up by name on every call, so the helpers work whatever order the
     * table's columns are in.
     */
    private int getInt(Cursor result, String colName) {
        return result.getInt(result.getColumnIndex(colName));
    }

    private long getLong(Cursor result, String colName) {
        return result.getLong(result.getColumnIndex(colName));
    }

    private String getString(Cursor result, String colName) {
        return result.getString(result.getColumnIndex(colName));
    }

    private boolean getBoolean(Cursor result, String colName) {
        return result.getInt(result.getColumnIndex(colName)) != 0;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 4 is the schema that createBillingTable builds; a lower stored version makes
            // SQLiteOpenHelper call onUpgrade.
            super(context, "billing.db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createBillingTable(db);
        }

        private void createBillingTable(SQLiteDatabase db) {
            // Lists every column in the version 4 schema. Any column added here also needs an
            // ALTER TABLE step in onUpgrade, or existing installs that are upgraded will not have
            // it.
            db.execSQL("CREATE TABLE billing(" +
                "sim_identifier TEXT PRIMARY KEY, " +
                "p_api_version TEXT, " +
                "p_is_provisioned INTEGER, " +
                "p_provisioning_id TEXT, " +
                "p_account_type TEXT, " +
                "p_tos_version TEXT, " +
                "p_tos_url TEXT, " +
                "p_subscriber_currency TEXT, " +
                "p_transaction_limit INTEGER, " +
                "p_subscriber_name TEXT, " +
                "p_subscriber_identifier TEXT, " +
                "p_address1 TEXT, " +
                "p_address2 TEXT, " +
                "p_city TEXT, " +
                "p_state TEXT, " +
                "p_postal_code TEXT, " +
                "p_country TEXT, " +
                "p_subscriber_info TEXT, " +
                "p_credentials TEXT, " +
                "p_credentials_expiration_time INTEGER, " +
                "p_password_required INTEGER, " +
                "p_password_prompt TEXT, " +
                "p_password_forgot_url TEXT, " +
                "p_carrier_name TEXT, " +
                "p_carrier_id TEXT, " +
                "p_carrier_icon_id TEXT, " +
                "p_subscriber_info_message TEXT, " +
                "p_subscriber_info_encrypted_key TEXT, " +
                "p_subscriber_info_signature TEXT, " +
                "p_subscriber_info_init_vector TEXT, " +
                "p_subscriber_info_carrier_key_version INTEGER, " +
                "p_subscriber_info_google_key_version INTEGER, " +
                "p_address_snippet_col_name TEXT, " +
                "p_address_country_col_name TEXT, " +
                "last_retrieved_time INTEGER, " +
                "earliest_next_check_time INTEGER, " +
                "tos_needs_review INTEGER, " +
                "address_needs_review INTEGER, " +
                "carrier_billing_shown INTEGER, " +
                "german_debit_shown INTEGER, " + 
                "server_update_time INTEGER, " +
                "server_update_hash INTEGER, " +
                "server_address1 TEXT, " +
                "server_address2 TEXT, " +
                "server_city TEXT, " +
                "server_state TEXT, " +
                "server_postal_code TEXT, " +
                "server_country TEXT" +
            ")");
        }

        private void dropBillingTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS billing");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Migrate data from prior versions by adding the missing columns; if that fails, or
            // the target version is unknown, the table is recreated from scratch.
            if (newVersion == 4) {
                try {
                    // The checks are cumulative, not else-if. An upgrade from version 2 runs the
                    // version 2 and version 3 steps, and one from version 1 runs all three steps.
                    if (oldVersion <= 1) {
                        Log.i("Adding columns to database to upgrade from version 1");

                        db.execSQL("ALTER TABLE billing ADD COLUMN p_password_required INTEGER;");
                        db.execSQL("ALTER TABLE billing ADD COLUMN p_password_prompt TEXT;");
                        db.execSQL("ALTER TABLE billing ADD COLUMN p_password_forgot_url TEXT;");
                    }

                    if (oldVersion <= 2) {
                        Log.i("Adding columns to database to upgrade from version 2");
                        db.execSQL("ALTER TABLE billing ADD COLUMN p_subscriber_info TEXT;");
                    }
                    if (oldVersion <= 3) {
                      Log.i("Adding columns to database to upgrade from version 3");

                      db.execSQL("ALTER TABLE billing ADD COLUMN p_api_version TEXT;");

                      db.execSQL(
                          "ALTER TABLE billing ADD COLUMN p_subscriber_info_message TEXT;");
                      db.execSQL(
                          "ALTER TABLE billing ADD COLUMN p_subscriber_info_encrypted_key TEXT;");
                      db.execSQL(
                          "ALTER TABLE billing ADD COLUMN p_subscriber_info_signature TEXT;");
                      db.execSQL(
                          "ALTER TABLE billing ADD COLUMN p_subscriber_info_init_vector TEXT;");
                      db.execSQL(
                          "ALTER TABLE billing " +
                              "ADD COLUMN p_subscriber_info_carrier_key_version INTEGER;");
                      db.execSQL(
                          "ALTER TABLE billing " +
                              "ADD COLUMN p_subscriber_info_google_key_version INTEGER;");
                      db.execSQL(
                          "ALTER TABLE billing ADD COLUMN p_address_snippet_col_name TEXT;");
                      db.execSQL(
                          "ALTER TABLE billing ADD COLUMN p_address_country_col_name TEXT;");
                    }
                } catch(SQLiteException sqle) {
                    Log.e("Upgrade requested old, new: " + oldVersion + " " + newVersion +
                            ". Dropping and creating billing table from scratch due to exception: " +
                            sqle);
                    // Dropping the table deletes the stored billing rows for every SIM. The new
                    // empty table is filled again row by row through getLocalBillingData.
                    dropBillingTable(db);
                    createBillingTable(db);
                }
            } else {
                Log.e("Upgrade requested old, new: " + oldVersion + " " + newVersion +
                        ". Dropping and creating billing table from scratch.");
                dropBillingTable(db);
                createBillingTable(db);
            }
        }
    }

    /**
     * Retrieve the current SIM identifier, hashed, and store it.
     */
    private void setCurrentSimIdentifier(Context context) {
        // The class lock and the null check mean the key is computed once and is not replaced by
        // later calls.
        synchronized (BillingDatabase.class) {
            if (sCurrentSimIdentifier == null) {
                TelephonyManager telephonyManager = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                // TelephonyManager.getSubscriberId gives the SIM's subscriber ID, or null when
                // none is available.
                String subscriberId = telephonyManager.getSubscriberId();

                // The raw subscriber ID is hashed before use, so it never goes into the table or
                // the where clause. When there is no ID, every such case shares the single row
                // keyed by INVALID_SIM_ID.
                sCurrentSimIdentifier = (subscriberId != null) ?
                        Sha1Util.secureHash(subscriberId) : "INVALID_SIM_ID";
            }
        }
    }
}
