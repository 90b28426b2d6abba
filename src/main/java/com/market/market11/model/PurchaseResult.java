/*
 * Enumerates purchase outcomes and converts the integer codes carried in purchase responses into
 * these constants.
 */
package com.market.market11.model;

public enum PurchaseResult {
    OK(0),
    ERROR_GENERAL_RETRY(1),
    ERROR_GENERAL_PERMANENT(2),
    ERROR_GAIA_AUTH(3),
    ERROR_BAD_CREDIT_CARD_INPUT(4),
    ERROR_CC_AUTH_FAILED(5),
    ERROR_CC_AUTH_DELAYED(6),
    ERROR_ITEM_UNAVAILABLE(7),
    ERROR_PURCHASED_OR_PENDING(8),
    ERROR_DEVELOPER_ERROR(9);

    private final int mPurchaseResult;

    PurchaseResult(int protoPurchaseResult) {
        mPurchaseResult = protoPurchaseResult;
    }

    /**
     * Codes 0 to 9 map to the constants in declaration order. For example, 5 gives
     * ERROR_CC_AUTH_FAILED and 8 gives ERROR_PURCHASED_OR_PENDING.
     */
    public static PurchaseResult fromProtoPurchaseResult(int protoPurchaseResult) {
        PurchaseResult result;
        switch (protoPurchaseResult) {
            case 0:
                result = OK;
                break;
            case 1:
                result = ERROR_GENERAL_RETRY;
                break;
            case 2:
                result = ERROR_GENERAL_PERMANENT;
                break;
            case 3:
                result = ERROR_GAIA_AUTH;
                break;
            case 4:
                result = ERROR_BAD_CREDIT_CARD_INPUT;
                break;
            case 5:
                result = ERROR_CC_AUTH_FAILED;
                break;
            case 6:
                result = ERROR_CC_AUTH_DELAYED;
                break;
            case 7:
                result = ERROR_ITEM_UNAVAILABLE;
                break;
            case 8:
                result = ERROR_PURCHASED_OR_PENDING;
                break;
            case 9:
                result = ERROR_DEVELOPER_ERROR;
                break;
            // Any other code, such as 10 or -1, fails with IllegalArgumentException instead of
            // returning null, so callers see unknown codes at once.
            default: throw new IllegalArgumentException();
        }
        return result;
    }
}
