/*
 * Builds an uninstall-reason request that carries an asset id in field 1 and a reason code in
 * field 2. Reason maps each choice both to the code that is sent and to a radio button id, so
 * forRadioId can turn a UI selection into a request.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.R;

import java.util.HashMap;
import java.util.Map;

public class UninstallReasonRequest extends BaseRequest {

    public UninstallReasonRequest() {
        super(16);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.UNINSTALL_REASON_REQUEST_PROTO);
    }

    public void setAssetId(String assetId) {
        if (assetId == null) {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }
        mRequestProto.setString(1, assetId);
    }

    /**
     * Sends the reason's RPC id, not its ordinal or its radio id.
     */
    public void setReason(Reason reason) {
        if (reason == null) {
            throw new IllegalArgumentException("reason cannot be null");
        }
        mRequestProto.setInt(2, reason.getRpcId());
    }

    public enum Reason {
        DONT_USE(0, R.id.uninstall_reason_dont_use),
        NEED_STORAGE(1, R.id.uninstall_reason_need_storage),
        DEFECTIVE(2, R.id.uninstall_reason_defective),
        NOT_SAY(3, R.id.uninstall_reason_not_say),
        MALICIOUS(4, R.id.uninstall_reason_malicious);

        private int mValue;
        private int mRadioId;

        /**
         * Filled in the static block, which runs only after all enum constants exist, so values()
         * is complete there; the constructor cannot use this map.
         */
        private static Map<Integer, Reason> RADIO_MAP = new HashMap<Integer, Reason>();
        static {
            for (Reason r : Reason.values()) {
                RADIO_MAP.put(r.mRadioId, r);
            }
        }

        /**
         * Returns null for an id that matches no reason.
         */
        public static Reason forRadioId(int radioId) {
            return RADIO_MAP.get(radioId);
        }

        public int getRpcId() {
            return mValue;
        }

        Reason(int rpcId, int flagStringResId) {
            mValue = rpcId;
            mRadioId = flagStringResId;
        }
    }

}
