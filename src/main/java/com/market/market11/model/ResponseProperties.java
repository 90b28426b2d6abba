/*
 * Reads the response metadata: a result code, etag, cache max-age values and server version.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.util.Log;

public class ResponseProperties {

    public enum ResultType {
        OK(0),
        BAD_REQUEST(1),
        INTERNAL_SERVICE_ERROR(2),
        NOT_MODIFIED(3),
        USER_INPUT_ERROR(4);

        /**
         * Maps codes 0 to 4 to constants. Any other code is logged and treated as OK, so callers
         * never receive null.
         */
        public static ResultType valueOf(int value) {
            ResultType type;
            switch (value) {
                case 0:  type = OK; break;
                case 1:  type = BAD_REQUEST; break;
                case 2:  type = INTERNAL_SERVICE_ERROR; break;
                case 3:  type = NOT_MODIFIED; break;
                case 4:  type = USER_INPUT_ERROR; break;
                default:
                    Log.e("Unknown response properties result: " + value);
                    type = OK;
            }
            return type;
        }

        private ResultType(int v) {
            this.value = v;
        }

        private final int value;
    }

    private ProtoBuf mProtoBuf;
    public ResponseProperties(ProtoBuf protoBuf) {
        // This type check runs only when Java assertions are enabled. Otherwise any proto is
        // accepted.
        assert(protoBuf.getType().equals(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO));
        mProtoBuf = protoBuf;
    }

    public ResultType getResult() {
        // Field 1 is read without a presence check, unlike the other getters.
        return ResultType.valueOf(mProtoBuf.getInt(1));
    }

    public String getEtag() {
        // Missing optional fields fall back to defaults: etag "", max-age values 0 and server
        // version 1.
        return mProtoBuf.has(3) ? mProtoBuf.getString(3) : "";
    }

    public int getMaxAge() {
        return mProtoBuf.has(2) ? mProtoBuf.getInt(2) : 0;
    }

    public int getMaxAgeConsumable() {
        return mProtoBuf.has(6) ? mProtoBuf.getInt(6) : 0;
    }

    public int getServerVersion() {
        return mProtoBuf.has(4) ? mProtoBuf.getInt(4) : 1;
    }
}
