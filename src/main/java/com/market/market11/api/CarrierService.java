/*
 * Talks to a carrier's billing server in two steps: getProvisioning posts the format, API version
 * and any accepted terms version to the provisioning URL, then getCredentials posts the
 * provisioning id from that result and an optional password to the credentials URL. Both go
 * through performRequest, which sends JSON with the RadioHttpClient and parses the reply, and the
 * reply's keys are then lower-cased so the build methods can look fields up by lower-case names.
 * Each call records one billing event, tagged with the billing parameter's id, in a finally block.
 */
package com.market.market11.api;

import android.text.TextUtils;

import com.market.market11.BillingEventRecorder;
import com.market.market11.VendingApplication;
import com.market.market11.model.Address;
import com.market.market11.model.BillingEventRequest;
import com.market.market11.model.BillingParameter;
import com.market.market11.model.CarrierCredentialsResponse;
import com.market.market11.model.CarrierProvisioningResponse;
import com.market.market11.model.EncryptedSubscriberInfo;
import com.market.market11.util.Log;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to handle communication with a mobile carrier's web server. Each
 * request sends a JSON object to the carrier's URL and parses the JSON
 * response.
 *
 * The actual communication with the server is delegated to a RadioHttpClient.
 */
public class CarrierService {

    /**
     * Posts each JSON body to a carrier URL and returns the reply as text, which performRequest
     * then parses.
     */
    private RadioHttpClient mRadioHttpClient;
    /**
     * Supplies both URLs, the id put on every billing event and the API version sent as "version";
     * every request dereferences it, so it must not be null.
     */
    private BillingParameter mBillingParameter;
    /**
     * Created per service; receives exactly one event per getProvisioning or getCredentials call.
     */
    private BillingEventRecorder mBillingEventRecorder;

    public CarrierService(RadioHttpClient radioHttpClient, BillingParameter billingParam) {
        this.mRadioHttpClient = radioHttpClient;
        this.mBillingParameter = billingParam;
        mBillingEventRecorder = new BillingEventRecorder();
    }

    public CarrierProvisioningResponse getProvisioning(String acceptedTosVersion)
            throws IOException {
        // The event is filled in as the call progresses and recorded in the finally block whatever
        // the outcome.
        BillingEventRequest billingEvent = new BillingEventRequest();
        billingEvent.setEventType(
                BillingEventRequest.BillingEventType.CARRIER_BILLING_GET_PROVISIONING);
        billingEvent.setBillingParametersId(mBillingParameter.getId());
        try {
            JSONObject params = getProvisioningParametersAsJsonObject(acceptedTosVersion);
            JSONObject jsonResult = performRequest(mBillingParameter.getProvisioningUrl(), params);
            // Lower-casing lets the carrier send, for example, "isProvisioned" or "ISPROVISIONED"
            // and have both found as "isprovisioned".
            jsonResult = toLowerCase(jsonResult);
            CarrierProvisioningResponse provisioningResponse = buildProvisioningResponse(jsonResult);
            // Success means the carrier reports the subscriber as provisioned, not merely that the
            // request completed.
            billingEvent.setResultSuccess(provisioningResponse.isProvisioned());
            return provisioningResponse;
        } catch (JSONException jsone) {
            billingEvent.setExceptionOccurred(jsone);
            // A reply that is not a JSON object, or a field of the wrong JSON type, reaches
            // callers as an IOException, the same type as a network failure.
            throw new IOException("JSON exception while provisioning - " + jsone.getMessage());
        } catch (RuntimeException re) {
            // Runtime failures, such as a NumberFormatException from getInt or getLong, are noted
            // on the event before being rethrown unchanged.
            billingEvent.setExceptionOccurred(re);
            throw re;
        } finally {
            // An IOException from performRequest matches neither catch, so in that case the event
            // is recorded with no result and no exception set.
            mBillingEventRecorder.record(billingEvent);
        }
    }

    /**
     * Perform a request to obtain TOS/Credentials state from the carrier
     * server.
     *
     * @param provisioning Provisioning data
     * @param password Password sent with the request when not empty.
     */
    public CarrierCredentialsResponse getCredentials(CarrierProvisioningResponse provisioning,
            String password) throws IOException {
        BillingEventRequest billingEvent = new BillingEventRequest();
        billingEvent.setEventType(
                BillingEventRequest.BillingEventType.CARRIER_BILLING_GET_CREDENTIALS);
        billingEvent.setBillingParametersId(mBillingParameter.getId());
        // The provisioning id is left out of the body when null, and the password is left out when
        // empty.
        JSONObject params = getCredentialsParametersAsJsonObject(provisioning.getProvisioningId(),
                password);
        try {
            JSONObject jsonResult = performRequest(mBillingParameter.getCredentialsUrl(), params);
            jsonResult = toLowerCase(jsonResult);
            CarrierCredentialsResponse credentialsResponse = buildCredentialsResponse(jsonResult);
            // Success is whatever isValid decides for the returned credentials in the running
            // application.
            billingEvent.setResultSuccess(credentialsResponse.isValid(
                    VendingApplication.getVendingApplication()));
            return credentialsResponse;
        } catch (JSONException jsone) {
            billingEvent.setExceptionOccurred(jsone);
            throw new IOException("JSON exception while getting credentials - " + jsone.getMessage());
        } catch (RuntimeException re) {
            billingEvent.setExceptionOccurred(re);
            throw re;
        } finally {
            mBillingEventRecorder.record(billingEvent);
        }
    }

    /**
     * Throws JSONException when the reply text is not a JSON object; both callers turn that into
     * an IOException.
     */
    private JSONObject performRequest(String url, JSONObject jsonObject) throws IOException,
            JSONException {

        try {
            String content = mRadioHttpClient.execute(url,
                    jsonObject.toString(),
                    "application/json");
            return new JSONObject(content);
        } catch (IOException ioe) {
            // Log the exception
            Log.w("IOException while performing request: " + ioe);
            throw ioe; // Re-throw to let client code handle it, too.
        }
    }

    /**
     * Missing fields give null, 0 or false rather than errors; the credential fields are read from
     * the same top-level object, so a provisioning reply can carry credentials too.
     */
    private CarrierProvisioningResponse buildProvisioningResponse(JSONObject jsonResult)
            throws JSONException {
        CarrierProvisioningResponse provisioningResponse = new CarrierProvisioningResponse();
        provisioningResponse.setApiVersion(getInt(jsonResult, "version"));
        provisioningResponse.setProvisioned(getBoolean(jsonResult, "isprovisioned"));
        provisioningResponse.setProvisioningId(getString(jsonResult, "provisioningid"));
        provisioningResponse.setTosUrl(getString(jsonResult, "tosurl"));
        provisioningResponse.setTosVersion(getString(jsonResult, "tosversion"));
        provisioningResponse.setSubscriberCurrency(getString(jsonResult, "subscribercurrency"));
        provisioningResponse.setTransactionLimit(getLong(jsonResult, "transactionlimit"));
        provisioningResponse.setSubscriberName(getString(jsonResult, "subscribername"));
        provisioningResponse
                .setSubscriberIdentifier(getString(jsonResult, "subscriberidentifier"));
        provisioningResponse.setAccountType(getString(jsonResult, "accounttype"));
        // An absent subscriberaddress yields a null address, but one present as JSON null makes
        // getJSONObject throw JSONException.
        provisioningResponse.setSubscriberAddress(buildAddress(
                getObject(jsonResult, "subscriberaddress")));
        provisioningResponse.setCredentialsResponse(buildCredentialsResponse(jsonResult));
        provisioningResponse.setPasswordRequired(getBoolean(jsonResult, "passwordrequired"));
        provisioningResponse.setPasswordPrompt(getString(jsonResult, "passwordprompt"));
        provisioningResponse.setPasswordForgotUrl(getString(jsonResult, "passwordforgoturl"));
        provisioningResponse.setEncryptedSubscriberInfo(buildEncryptedSubscriberInfo(
                getObject(jsonResult, "encryptedsubscriberinfo")));
        provisioningResponse.setAddressSnippet(getString(jsonResult, "addresssnippet"));
        provisioningResponse.setCountry(getString(jsonResult, "country"));
        return provisioningResponse;
    }

    /**
     * Used for the credentials reply and, on the same object, inside the provisioning reply;
     * absent fields give a null credential, zero expiration time and false flags.
     */
    private CarrierCredentialsResponse buildCredentialsResponse(JSONObject jsonResult)
            throws JSONException {
        CarrierCredentialsResponse credentialsResponse = new CarrierCredentialsResponse();
        credentialsResponse.setCredentials(getString(jsonResult, "credential"));
        credentialsResponse.setExpirationTime(getLong(jsonResult, "credentialexpirationtime"));
        credentialsResponse.setIsProvisioned(getBoolean(jsonResult, "isprovisioned"));
        credentialsResponse.setIsPasswordInvalid(getBoolean(jsonResult, "passwordinvalid"));
        return credentialsResponse;
    }

    /**
     * Returns null when the reply has no subscriberaddress; otherwise each missing address line is
     * null.
     */
    private Address buildAddress(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        return new Address(getString(object, "address1"),
                getString(object, "address2"),
                getString(object, "city"),
                getString(object, "state"),
                getString(object, "postalcode"),
                getString(object, "country"));
    }

    /**
     * Returns null when encryptedsubscriberinfo is absent; missing key versions become 0 through
     * getInt.
     */
    private EncryptedSubscriberInfo buildEncryptedSubscriberInfo(JSONObject object)
            throws JSONException {
        if (object == null) {
            return null;
        }
        return new EncryptedSubscriberInfo.Builder()
                .setMessage(getString(object, "message"))
                .setEncryptedKey(getString(object, "encryptedkey"))
                .setSignature(getString(object, "signature"))
                .setInitVector(getString(object, "initvector"))
                .setGoogleKeyVersion(getInt(object, "googlekeyversion"))
                .setCarrierKeyVersion(getInt(object, "carrierkeyversion"))
                .build();
    }

    private JSONObject getObject(JSONObject jsonResult, String field) throws JSONException {
        return jsonResult.has(field) ? jsonResult.getJSONObject(field) : null;
    }

    /**
     * Reads the value as a string and parses it, so both 7 and "7" give 7; absent gives 0, and a
     * non-numeric string throws NumberFormatException.
     */
    private int getInt(JSONObject jsonResult, String field) throws JSONException {
        return jsonResult.has(field) ? Integer.parseInt(jsonResult.getString(field)) : 0;
    }

    /**
     * Same parsing as getInt with the long range; absent gives 0.
     */
    private long getLong(JSONObject jsonResult, String field) throws JSONException {
        return jsonResult.has(field) ? Long.parseLong(jsonResult.getString(field)) : 0;
    }

    /**
     * Both an absent field and an explicit JSON null give null; numbers and booleans come back in
     * their string form.
     */
    private String getString(JSONObject jsonResult, String field) throws JSONException {
        return jsonResult.has(field) && !jsonResult.isNull(field)
                ? jsonResult.getString(field) : null;
    }

    /**
     * Absent gives false; the strings "true" and "false" are accepted in any case, and other
     * values throw JSONException.
     */
    private boolean getBoolean(JSONObject jsonResult, String field) throws JSONException {
        return jsonResult.has(field) ? jsonResult.getBoolean(field)
                : false;
    }

    /**
     * Convert all field names of the JSON object to lower case.
     */
    private JSONObject toLowerCase(JSONObject input) throws JSONException {
        // Nested objects are rebuilt recursively, so address and encrypted-info keys are
        // lower-cased too; values inside arrays are left as they are.
        Iterator<String> inputIter = input.keys();
        JSONObject resultObj = new JSONObject();
        while (inputIter.hasNext()) {
            String key = inputIter.next();
            Object o = input.get(key);
            if (o instanceof JSONObject) {
                o = toLowerCase((JSONObject) o);
            }
            // If two keys differ only in case, such as "Country" and "country", the one the
            // iterator yields last wins.
            resultObj.put(key.toLowerCase(), o);
        }
        return resultObj;
    }

    private JSONObject getProvisioningParametersAsJsonObject(String acceptedTosVersion) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("format", "json");
            int apiVersion = mBillingParameter.getApiVersion();
            // A non-positive version is sent as 1: a parameter with version 0 sends "version": 1,
            // one with 3 sends 3.
            if (apiVersion <= 0) {
                apiVersion = 1;
            }
            jsonObject.put("version", apiVersion);
            // Request keys keep their camel case; only reply keys are lower-cased.
            if (acceptedTosVersion != null) {
                jsonObject.put("acceptedTosVersion", acceptedTosVersion);
            }
            return jsonObject;
        } catch (JSONException e) {
            // A JSONException is turned into an unchecked error so this builder declares no
            // checked exception.
            throw new RuntimeException("Unexpected error building JSON object", e);
        }
    }


    private JSONObject getCredentialsParametersAsJsonObject(String provisioningId, String password) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("format", "json");
            int apiVersion = mBillingParameter.getApiVersion();
            if (apiVersion <= 0) {
                apiVersion = 1;
            }
            jsonObject.put("version", apiVersion);
            if (provisioningId != null) {
                jsonObject.put("provisioningId", provisioningId);
            }
            if (!TextUtils.isEmpty(password)) {
                jsonObject.put("password", password);
            }
            return jsonObject;
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error building JSON object", e);
        }
    }

}
