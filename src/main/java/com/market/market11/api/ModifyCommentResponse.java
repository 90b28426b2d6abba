/*
 * Response shell for comment edits whose only behaviour is the fixed message type and second
 * argument it passes to BaseResponse.
 */
package com.market.market11.api;

import com.market.market11.model.ApiDefsMessageTypes;
import com.market.market11.model.BaseResponse;

public class ModifyCommentResponse extends BaseResponse {

    public ModifyCommentResponse() {
        super(ApiDefsMessageTypes.MODIFY_COMMENT_RESPONSE_PROTO, 5);
    }
}
