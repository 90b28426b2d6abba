/*
 * Read-only view over a purchase-cart proto that exposes its price, tax, total, optional message
 * and currency fields by field number. The constructor rejects a proto of any other type, so every
 * getter reads a known layout.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class ShoppingCart {

    ProtoBuf mCartInfoBuf;

    /**
     * Package-private, so only code in this package creates carts; a proto of the wrong type
     * throws IllegalArgumentException instead of being wrapped.
     */
    ShoppingCart(ProtoBuf cartInfoBuf) {
        if (cartInfoBuf.getType() != ApiDefsMessageTypes.PURCHASE_CART_INFO_PROTO) {
            throw new IllegalArgumentException("Wrong ProtoBuf type: Exptected PurchaseCartInfoProto, got " +
                    cartInfoBuf.getType());
        }
        mCartInfoBuf = cartInfoBuf;
    }

    public String getItemPrice() {
        return mCartInfoBuf.getString(1);
    }

    public String getTaxInclusive() {
        return mCartInfoBuf.getString(2);
    }

    public String getTaxExclusive() {
        return mCartInfoBuf.getString(3);
    }

    public String getTotal() {
        return mCartInfoBuf.getString(4);
    }

    /**
     * Fields 5 and 6 are optional, so call hasTaxMessage or hasFooterMessage before reading the
     * matching message.
     */
    public boolean hasTaxMessage() {
        return mCartInfoBuf.has(5);
    }

    public String getTaxMessage() {
        return mCartInfoBuf.getString(5);
    }

    public boolean hasFooterMessage() {
        return mCartInfoBuf.has(6);
    }

    public String getFooterMessage() {
        return mCartInfoBuf.getString(6);
    }

    public String getPriceCurrency() {
        return mCartInfoBuf.getString(7);
    }

    /**
     * Field 8 is read as a long, unlike the string price fields 1 to 4.
     */
    public long getPriceMicros() {
        return mCartInfoBuf.getLong(8);
    }

    @Override
    public String toString() {
        return "[ItemPrice=" + getItemPrice() + ", TaxInclusive=" + getTaxInclusive() +
        ", TaxExclusive=" + getTaxExclusive() + ", Total=" + getTotal() +
        ", HasTaxMessage=" + hasTaxMessage() + ", TaxMessage=" + getTaxMessage() +
        ", HasFooterMessage=" + hasFooterMessage() + ", FooterMessage=" + getFooterMessage() +
        "]";
    }

}
