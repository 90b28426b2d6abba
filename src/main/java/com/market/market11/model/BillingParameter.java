package com.market.market11.model;

import com.google.common.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents a billing parameter message.
 */
public class BillingParameter {
    private ProtoBuf mParameterProto;
    private List<String> mApplicableMncMcc;

    /**
     * The constructor of <code>BillingParameter</code> class.
     * @param proto The protobuf of a single billing parameter message
     */
    public BillingParameter(ProtoBuf proto) {
        // The list is filled once here; later changes to the proto are not reflected in getMncMcc.
        mParameterProto = proto;
        mApplicableMncMcc = Lists.newArrayList();
        for (int i = 0; i < mParameterProto.getCount(3); i++) {
            mApplicableMncMcc.add(mParameterProto.getString(3, i));
        }
    }

    /**
     * Returns the id associated with this parameter.
     */
    public String getId() {
        return mParameterProto.getString(1);
    }

    /**
     * Returns the name associated with this parameter.
     */
    public String getName() {
        return mParameterProto.getString(2);
    }

    /**
     * Returns the list of MCC and MNC pairs associated with this parameter.
     */
    public List<String> getMncMcc() {
        return mApplicableMncMcc;
    }

    /**
     * Returns the provisioning url for this parameter.
     */
    public String getProvisioningUrl() {
        // Field 4 is repeated: entry 0 is the provisioning url and entry 1 the credentials url, so
        // a proto with fewer entries fails here.
        return mParameterProto.getString(4, 0);
    }

    /**
     * Returns the credentials url for this parameter.
     */
    public String getCredentialsUrl() {
        return mParameterProto.getString(4, 1);
    }

    /**
     * @return true if a carrier icon is present
     */
    public boolean hasIconId() {
        return mParameterProto.has(5);
    }

    /**
     * @return the id of the carrier icon
     */
    public String getIconId() {
        // Check hasIconId first to tell an absent icon from a present one.
        return mParameterProto.getString(5);
    }

    /**
     * @return true if instrument tos is required
     */
    public boolean isInstrumentTosRequired() {
        return mParameterProto.getBool(9);
    }

    /**
     * @return the api version associated with this parameter
     */
    public int getApiVersion() {
        return mParameterProto.getInt(10);
    }

    /**
     * @return true if per-transaction credentials are required
     */
    public boolean perTransactionCredentialsRequired() {
        return mParameterProto.getBool(11);
    }

    /**
     * This class behaves as a set of billing parameters. Internally it stores a
     * set of <code>BillingParameter</code>s as well as the protobuf message of
     * this set. The protobuf message of this set is always a <code>GetMarketMetadataResponse</code>
     */
    public static class BillingParameterSet {
        private ProtoBuf mBillingParameterProto;
        private Set<BillingParameter> mBillingParameterSet;

        /**
         * The constructor of <code>BillingParameterSet</code> class.
         * @param proto A protobuf message that contains a GetMarketMetadataResponse.
         */
        public BillingParameterSet(ProtoBuf proto) {
            // Builds a new message that carries only field 4 of the input, so the other fields of
            // the given proto are dropped.
            mBillingParameterProto = new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO);
            int numBillingParameters = proto.getCount(4);
            // LinkedHashSet keeps server order; BillingParameter does not override equals in the
            // shown code, so all entries are kept.
            mBillingParameterSet = new LinkedHashSet<BillingParameter>(numBillingParameters);
            for (int i = 0; i < numBillingParameters; i++) {
                mBillingParameterSet.add(
                        new BillingParameter(
                                proto.getProtoBuf(4, i)));
                mBillingParameterProto.addProtoBuf(4,
                        proto.getProtoBuf(4, i));
            }
        }

        /**
         * Returns a protobuf message that contains a <code>GetMarketMetadataResponse</code>.
         */
        public ProtoBuf getProto() {
            return mBillingParameterProto;
        }

        /**
         * Returns a set of <code>BillingParameter</code> objects.
         */
        public Set<BillingParameter> getParameters() {
            return mBillingParameterSet;
        }
    }
}
