package com.market.market11.model;

import com.google.common.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.util.List;

/**
 * A base response proto container implementation.
 */
public class BaseResponse {
    /**
     * setProtos rejects any response proto whose type differs from this one.
     */
    protected final ProtoBufType mProtoBufType;

    protected final int mResponseGroupField;

    protected ProtoBuf mResponseProto;

    protected ResponseProperties mResponseProperties;

    private List<PrefetchedBundle> mPrefetchedBundles;


    /**
     * Creates a new response with the same proto type and group field as the given one.
     *
     * @param base instance to copy
     */
    public BaseResponse(BaseResponse base) {
        mProtoBufType = base.mProtoBufType;
        mResponseGroupField = base.mResponseGroupField;
    }

    /**
     * BaseResponse constructor
     *
     * @param protoBufType Type of proto that this Response's contents maps to
     */
    protected BaseResponse(ProtoBufType protoBufType, int responseGroupField) {
        if (protoBufType == null) {
            throw new NullPointerException("protoBufType cannot be null");
        }

        mProtoBufType = protoBufType;
        mResponseGroupField = responseGroupField;
    }

    /**
     * Returns the contained protobuf message.
     */
    public ProtoBuf getResponseProto() {
        return mResponseProto;
    }

    /**
     * responseProto may be null, but responseProperties and responseGroup must not be, since their
     * methods are called without a check.
     */
    public void setProtos(ProtoBuf responseProto, ProtoBuf responseProperties, ProtoBuf responseGroup) {
        // Validate the type of response proto supplied.
        if ((responseProto != null)
                && !mProtoBufType.equals(responseProto.getType())) {
            throw new IllegalArgumentException(
                    "setProtos: Wrong responseProto type. "
                            + "expected: " + mProtoBufType + " / actual: "
                            + responseProto.getType());
        }

        // Verify that the response properties proto is of the correct type
        if (!ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO.equals(responseProperties.getType())) {
            throw new IllegalArgumentException("Response properties proto has wrong ProtoBufType.");
        }

        mResponseProto = responseProto;
        mResponseProperties = new ResponseProperties(responseProperties);

        // Clear and reset prefetched bundles.
        if (mPrefetchedBundles != null) {
            mPrefetchedBundles.clear();
        }
        int n = responseGroup.getCount(19);
        for (int i = 0; i < n; ++i) {
            if (mPrefetchedBundles == null) {
                mPrefetchedBundles = Lists.newArrayList();
            }
            PrefetchedBundle bundle = new PrefetchedBundle(responseGroup.getProtoBuf(19, i));
            mPrefetchedBundles.add(bundle);
        }

    }

    /**
     * Returns the properties associated with this response.
     */
    public ResponseProperties getResponseProperties() {
        return mResponseProperties;
    }

    /**
     * Initialize all nested protos from the response wrapper.
     */
    public void readFromResponseGroup(ProtoBuf responseGroup) {
        // Field 2 of the response group always holds the response properties, whatever field the
        // payload uses.
        final ProtoBuf protoBuf = responseGroup.getProtoBuf(mResponseGroupField);
        final ProtoBuf responseProperties = responseGroup.getProtoBuf(2);
        setProtos(protoBuf, responseProperties, responseGroup);
    }

    /**
     * May be null when no response with bundles has been read, so callers must check before
     * iterating.
     */
    public List<PrefetchedBundle> getPrefetchedBundles() {
        return mPrefetchedBundles;
    }
}
