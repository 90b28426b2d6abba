/*
 * Holds a risk-header proto created at construction; setHashedDeviceInfo writes field 1, and
 * getProto returns that same live instance.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class RiskHeaderInfo {

    ProtoBuf mRiskHeaderProto = new ProtoBuf(ApiDefsMessageTypes.RISK_HEADER_INFO_PROTO);

    public void setHashedDeviceInfo(String info) {
        mRiskHeaderProto.setString(1, info);
    }

    public ProtoBuf getProto() {
        return mRiskHeaderProto;
    }

}
