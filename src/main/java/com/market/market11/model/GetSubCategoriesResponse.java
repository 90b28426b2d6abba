package com.market.market11.model;

/**
 * Wrapper class around GetSubCategoriesResponse protocol buffer. The goal here
 * is to hide the details of how the data is stored in the protocol buffer from
 * the interface used by the rest of Market.
 */
public class GetSubCategoriesResponse extends BaseResponse {
    /**
     * Has no accessors of its own; callers read the response proto through the base class.
     */
    public GetSubCategoriesResponse() {
        super(ApiDefsMessageTypes.GET_SUB_CATEGORIES_RESPONSE_PROTO, 13);
    }
}
