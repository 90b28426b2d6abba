/*
 * Reads the billing countries from a purchase metadata response proto registered under code 12.
 * The result is a new list of Country wrappers in proto order.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;

public class PurchaseMetadataResponse extends BaseResponse {
     /**
     * Create the purchase metadata response
     */
    public PurchaseMetadataResponse() {
        super(ApiDefsMessageTypes.PURCHASE_METADATA_RESPONSE_PROTO,
                12);
    }

    public ArrayList<Country> getBillingCountries() {
        ArrayList<Country> billingCountries;
        // With no field 1 group, the result is an empty list, never null.
        if (mResponseProto.has(1)==false) {
            billingCountries = new ArrayList<Country>();
        } else {
            ProtoBuf protoBilCountries = mResponseProto.getProtoBuf(1);
            int numCountries = protoBilCountries.getCount(2);
            billingCountries = new ArrayList<Country>(numCountries);
            // Each entry of repeated field 2 becomes one Country, so a group with three entries
            // yields a three-element list.
            for (int iCountry = 0; iCountry < numCountries; ++iCountry) {
                ProtoBuf protoCountry = protoBilCountries.getProtoBuf(2, iCountry);
                Country country = new Country(protoCountry);
                billingCountries.add(country);
            }
        }
        return billingCountries;
    }

}
