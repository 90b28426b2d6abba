package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * A wrapper around a bundle of requests and responses that should be added to the database.
 *
 * The bundle is in the form of a proto with a request and a response group.
 * The request is a single one of the possible types. The response group holds the response
 * proto for that request type together with the common response properties.
 */
public class PrefetchedBundle {
    /**
     * The top level proto.
     */
    private ProtoBuf mProtoBuf;

    /**
     * The type of request we have.
     */
    private RequestType mRequestType;

    /**
     * The request.
     */
    private BaseRequest mRequest;

    /**
     * Responses when they're created.
     */
    private ProtoBuf mResponseGroup;

    /**
     * The response in the correct class type.
     */
    private BaseResponse mResponse;

    /**
     * Creates a new prefetched bundle out of a prefetched proto buffer.
     *
     * @param prefetchedProto Proto holding the request and the response group.
     */
    public PrefetchedBundle(ProtoBuf prefetchedProto) {
        mProtoBuf = prefetchedProto;

        // Get the proto and instantiate the correct request type.
        ProtoBuf request = mProtoBuf.getProtoBuf(1);
        // Only fields 1 and 2 of the top-level proto are read here; whatever else it holds stays
        // reachable only through the kept proto.
        mResponseGroup = mProtoBuf.getProtoBuf(2);
        // The common response properties proto.
        ProtoBuf responseProperties = mResponseGroup.getProtoBuf(2);
        // The first matching field wins, so the order of these checks decides the type if a
        // request ever carries more than one. If none matches, the type, request and response all
        // stay null.
        if (request.has(4)) {
            mRequestType = RequestType.ASSET;
            mRequest = new AssetRequest(request.getProtoBuf(4));
            mResponse = new AssetResponse();
            // Each request tag pairs with a different response-group tag (4 with 3, 11 with 10, 22
            // with 21 and so on), so a new type needs both numbers added together.
            mResponse.setProtos(mResponseGroup.getProtoBuf(3), responseProperties, mResponseGroup);
        } else if (request.has(11)) {
            mRequestType = RequestType.GET_IMAGE;
            mRequest = new GetImageRequest(request.getProtoBuf(11));
            mResponse = new GetImageResponse();
            mResponse.setProtos(mResponseGroup.getProtoBuf(10), responseProperties, mResponseGroup);
        } else if (request.has(22)) {
            mRequestType = RequestType.GET_CARRIER_INFO;
            mRequest = new GetCarrierInfoRequest(request.getProtoBuf(22));
            mResponse = new GetCarrierInfoResponse();
            mResponse.setProtos(mResponseGroup.getProtoBuf(21), responseProperties, mResponseGroup);
        } else if (request.has(21)) {
            mRequestType = RequestType.GET_CATEGORIES;
            mRequest = new GetCategoriesRequest(request.getProtoBuf(21));
            mResponse = new GetCategoriesResponse();
            mResponse.setProtos(mResponseGroup.getProtoBuf(20), responseProperties, mResponseGroup);
        } else if (request.has(5)) {
            mRequestType = RequestType.COMMENTS;
            mRequest = new CommentsRequest(request.getProtoBuf(5));
            mResponse = new CommentsResponse();
            mResponse.setProtos(mResponseGroup.getProtoBuf(4), responseProperties, mResponseGroup);
        } else if (request.has(13)) {
            mRequestType = RequestType.PURCHASE_METADATA;
            mRequest = new PurchaseMetadataRequest(request.getProtoBuf(13));
            mResponse = new PurchaseMetadataResponse();
            mResponse.setProtos(mResponseGroup.getProtoBuf(12), responseProperties, mResponseGroup);
        } else if (request.has(14)) {
            mRequestType = RequestType.SUB_CATEGORIES;
            mRequest = new GetSubCategoriesRequest(request.getProtoBuf(14));
            mResponse = new GetSubCategoriesResponse();
            mResponse.setProtos(mResponseGroup.getProtoBuf(13), responseProperties, mResponseGroup);
        }
    }

    /**
     * Null when the request proto matched none of the known request fields.
     */
    public BaseRequest getRequest() {
        return mRequest;
    }

    public BaseResponse getResponse() {
        return mResponse;
    }

    public ProtoBuf getResponseGroup() {
        return mResponseGroup;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }

    public enum RequestType {
        ASSET,
        GET_IMAGE,
        GET_CARRIER_INFO,
        GET_CATEGORIES,
        COMMENTS,
        PURCHASE_METADATA,
        SUB_CATEGORIES
    }
}
