/*
 * Packs the per-client request metadata into one proto: auth token, locale, operator names, device
 * and version details and identifiers. All fields are written once in the constructor, and
 * getProtoBuf hands the built proto to callers.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.Locale;

/**
 * Wrapper for the RequestProperties proto.
 */
public class RequestProperties {
    private ProtoBuf mProtoBuf;

    /**
     * userLocale must be non-null, because its language and country are read immediately.
     */
    public RequestProperties(String authToken,
                             boolean isSecureAuthToken,
                             Locale userLocale,
                             String aid,
                             int softwareVersion,
                             String operatorName,
                             String simOperatorName,
                             String operatorNumericName,
                             String simOperatorNumericName,
                             String deviceName,
                             String sdkVersion,
                             String clientId,
                             String loggingId) {
        mProtoBuf = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROPERTIES_PROTO);
        // The locale is split into two fields: language goes to field 6 and country to field 7.
        mProtoBuf.setString(6, userLocale.getLanguage());
        mProtoBuf.setString(7, userLocale.getCountry());

        mProtoBuf.setString(8, operatorName);
        mProtoBuf.setString(9, simOperatorName);
        mProtoBuf.setString(10, operatorNumericName);
        mProtoBuf.setString(11, simOperatorNumericName);
        mProtoBuf.setString(4, aid);
        mProtoBuf.setString(1, authToken);
        mProtoBuf.setBool(2, isSecureAuthToken);
        mProtoBuf.setInt(3, softwareVersion);
        // Device name and SDK version are joined with a colon, so "d" and "9" become "d:9".
        mProtoBuf.setString(5, deviceName + ":" + sdkVersion);
        mProtoBuf.setString(12, clientId);
        mProtoBuf.setString(13, loggingId);
    }

    /**
     * Returns the held proto itself, so later changes by a caller affect this object too.
     */
    public ProtoBuf getProtoBuf() {
        return mProtoBuf;
    }
}
