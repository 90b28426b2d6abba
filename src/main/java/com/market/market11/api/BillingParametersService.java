package com.market.market11.api;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.model.ApiDefsMessageTypes;
import com.market.market11.model.BillingParameter;
import com.market.market11.model.BillingParameter.BillingParameterSet;
import com.market.market11.util.Log;
import com.market.market11.util.VendingPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * A service to handle reading and writing the billing params received from the
 * server.
 */
public class BillingParametersService {

    /**
     * Shared by all instances and guarded by the class lock, so one match against the SIM serves
     * the whole process until new parameters are saved.
     */
    private static boolean sBillingParameterIsCached = false;
    private static BillingParameter sBillingParameter;

    public BillingParametersService() {
    }

    public void saveBillingParameters(
            Context context, BillingParameterSet parameterSet) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // If writing the proto fails, the error is only logged and whatever bytes were written
            // are still stored below.
            parameterSet.getProto().outputTo(baos);
        } catch (IOException e) {
            Log.e("Error saving billing parameters: " + e);
        }

        String encodedParams = Base64.encodeToString(baos.toByteArray(),
                Base64.NO_WRAP);
        VendingPreferences.BILLING_PARAMS.put(encodedParams);
        // Version 1 is the only format readBillingParameters accepts; any other stored version is
        // treated as having no parameters.
        VendingPreferences.BILLING_PARAMS_VERSION.put(1);

        // Match a parameter for the current SIM right away and cache it.
        getAndCacheBillingParameter(context, parameterSet);
    }

    /**
     * Fetches the BillingParameter that corresponds to the current device. If
     * there are no billing parameters available or they don't match the current
     * device, then return null.
     *
     * @param context The application context.
     *
     * @return The <code>BillingParameter</code> that corresponds to the current
     *          SIM status, or null if there is no BillingParameter.
     */
    public BillingParameter getBillingParameter(Context context) {
        // Holding the class lock across the check and the fill means concurrent callers read and
        // match the stored parameters only once.
        synchronized(BillingParametersService.class) {
            if (sBillingParameterIsCached) {
                return sBillingParameter;
            }
            // A null result is cached too, so a missing or unreadable set is not re-read on each
            // call.
            return getAndCacheBillingParameter(context, readBillingParameters());
        }
    }

    private BillingParameter getAndCacheBillingParameter(Context context,
            BillingParameterSet parameterSet) {
        synchronized (BillingParametersService.class) {
            sBillingParameter = getParameterForCurrentSim(context, parameterSet);
            // Marks the cache valid even when no parameter matched, so later lookups return null
            // without touching preferences.
            sBillingParameterIsCached = true;
            return sBillingParameter;
        }
    }

    private BillingParameterSet readBillingParameters() {
        if (!(VendingPreferences.BILLING_PARAMS_VERSION.get() == 1)) {
            // Unknown version
            return null;
        }

        String encodedParams = VendingPreferences.BILLING_PARAMS.get();

        byte[] data;
        try {
            // Decoding with DEFAULT accepts the NO_WRAP output written by saveBillingParameters.
            data = Base64.decode(encodedParams, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("Error decoding billing params data: " + e);
            return null;
        }

        // The stored bytes are parsed against the market metadata response message type, the same
        // type the set was written from.
        ProtoBuf buf = new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO);
        try {
            buf.parse(data);
        } catch (IOException e) {
            Log.e("Error parsing billing params data: " + e);
            return null;
        }
        return new BillingParameterSet(buf);
    }

    private BillingParameter getParameterForCurrentSim(
            Context context, BillingParameterSet parameterSet) {
        if (parameterSet == null) {
            return null;
        }

        TelephonyManager tm =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Matching uses the SIM operator code; an absent or empty code means no SIM match and
        // therefore no parameter.
        String simCode = tm.getSimOperator();
        if (simCode == null || simCode.length() == 0) {
            return null;
        }

        for (BillingParameter param : parameterSet.getParameters()) {
            // The first parameter whose code collection contains the SIM code wins, so list order
            // decides between overlapping entries.
            if (param.getMncMcc().contains(simCode)) {
                return param;
            }
        }

        return null;
    }
}
