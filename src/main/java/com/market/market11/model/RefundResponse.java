/*
 * Wraps the answer to a refund request. It reads an optional result code from field 1 and an
 * optional detail string from field 3.
 */
package com.market.market11.model;

/**
 * ProtoBuf wrapper for ResponseWrapper,RefundResponse. Response to a refund
 * request. Field numbers are defined by ApiDefs.proto,RefundResponse.
 */
public class RefundResponse extends BaseResponse {

    public RefundResponse() {
        super(ApiDefsMessageTypes.REFUND_RESPONSE_PROTO, 11);
    }

    public enum Result {
        OK(0),
        BAD_REQUEST(1),
        CANNOT_REFUND(2);

        /**
         * Maps 0, 1 and 2 to OK, BAD_REQUEST and CANNOT_REFUND. Any other value returns null
         * rather than throwing.
         */
        public static Result valueOf(int value) {
            Result result = null;
            switch (value) {
                case 0:
                    result = OK;
                    break;
                case 1:
                    result = BAD_REQUEST;
                    break;
                case 2:
                    result = CANNOT_REFUND;
                    break;
            }
            return result;
        }

        private Result(int value) {
            mValue = value;
        }

        private int mValue;
    }

    public Result getResult() {
        // Returns null both when field 1 is absent and when its code is unknown, so callers must
        // handle null.
        return mResponseProto.has(1) ? Result.valueOf(mResponseProto.getInt(1)) : null;
    }

    public String getResultDetail() {
        return mResponseProto.has(3) ? mResponseProto.getString(3) : null;
    }
}
