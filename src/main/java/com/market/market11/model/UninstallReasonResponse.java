package com.market.market11.model;

public class UninstallReasonResponse extends BaseResponse {

    public UninstallReasonResponse() {
        // Binds BaseResponse to the uninstall-reason response message type, passing 15.
        super(ApiDefsMessageTypes.UNINSTALL_REASON_RESPONSE_PROTO,
                15);
    }
}
