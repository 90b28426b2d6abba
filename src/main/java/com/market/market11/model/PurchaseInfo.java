package com.market.market11.model;

import com.google.android.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a PurchaseInfo protocol buffer.
 * <p/>
 * Provides easy to use accessors to the various properties needed by the Purchase flow.
 */
public class PurchaseInfo {
    /**
     * The underlying PurchaseInfo protocol buffer being wrapped
     */
    private final ProtoBuf mPurchaseInfoProto;

    public PurchaseInfo(ProtoBuf purchaseProto) {
        mPurchaseInfoProto = purchaseProto;
    }

    public enum SignupStatus {
        SIGNED_UP,
        NEW_USER
    }
    public SignupStatus getSignupStatus() {
        // Signup status and the transaction id both read field 1, so a bundle is treated as signed
        // up exactly when it carries a transaction id.
        return mPurchaseInfoProto.has(1) ? SignupStatus.SIGNED_UP : SignupStatus.NEW_USER;
    }

    /**
     * @return The transaction id of the purchase session
     */
    public String getTransactionId() {
        return mPurchaseInfoProto.getString(1);
    }

    /**
     * @return ShoppingCart containing the purchase detail
     */
    public ShoppingCart getShoppingCart() {
        // Null when the server sent no cart, so callers must check before use.
        return mPurchaseInfoProto.has(2) ? new ShoppingCart(mPurchaseInfoProto.getProtoBuf(2)) : null;
    }

    /**
     * @return The refund policy HTML, or null if none was returned.
     */
    public String getRefundPolicyHtml() {
        return mPurchaseInfoProto.has(10) ? mPurchaseInfoProto.getString(10) : null;
    }

    /**
     * True if the billing instrument group is present, so that {@link #getBillingInstrument(int)}
     * and {@link #getBillingInstruments()} can read from it.
     */
    public boolean hasBillingInstruments() {
        return mPurchaseInfoProto.has(3);
    }

    /**
     * Returns The number of {@link BillingInstrument Billing Instruments} that are included in
     * this {@link PurchaseInfo instance}. Will be 0 if this does not hold any billing instruments.
     */
    public int getNumBillingInstruments() {
        // The count is read from the repeated field 4 inside group 3, so it is 0 whenever group 3
        // is absent.
        return hasBillingInstruments() ? mPurchaseInfoProto.getProtoBuf(3).getCount(4) : 0;
    }

    /**
     * Returns a reference of the {@link BillingInstrument} at the specified index. Normally
     * one would first call {@link #getNumBillingInstruments()} to determine how many billing
     * instruments exist, and then call this repeatedly.
     * @param i index of the billing instrument. 0 <= i < {@link #getNumBillingInstruments()}
     * @throws IndexOutOfBoundsException if index is out of bounds
     */
    public BillingInstrument getBillingInstrument(int i) {
        // No bounds check is made here; callers should keep i below getNumBillingInstruments().
        ProtoBuf billingInstrumentStatus = mPurchaseInfoProto.getProtoBuf(3);
        return new BillingInstrument(billingInstrumentStatus.getProtoBuf(4, i));
    }

    /**
     * Returns a list of all {@link BillingInstrument}s held by this instance.
     */
    public List<BillingInstrument> getBillingInstruments() {
        int numInstruments = getNumBillingInstruments();
        List<BillingInstrument> biList = new ArrayList<BillingInstrument>(numInstruments);
        for (int i = 0; i < numInstruments; i++) {
            biList.add(getBillingInstrument(i));
        }
        return biList;
    }

    public List<BillingInstrument.Type> getEligibleInstrumentTypes() {
        List<BillingInstrument.Type> list;
        // Will be empty if the server didn't specify, or if the field exists but had no entries
        if (!mPurchaseInfoProto.has(13)) {
            list = Lists.newArrayList();
        } else {
            int nEligibleTypes = mPurchaseInfoProto.getCount(13);
            list = new ArrayList<BillingInstrument.Type>(nEligibleTypes);
            for (int i=0; i<nEligibleTypes; i++) {
                int purchaseEligibilityType = mPurchaseInfoProto.getInt(13, i);
                // Throws IllegalArgumentException on a type number outside 0 to 3, which fails the
                // whole list.
                BillingInstrument.Type type = BillingInstrument.Type.fromProtoType(purchaseEligibilityType);
                list.add(type);
            }
        }
        return list;
    }

    /**
     * @return ID of the billing instrument that should be pre-selected in the UI.
     */
    public String getSelectedBillingInstrumentId() {
        // Reads group 3 without checking hasBillingInstruments(), unlike the count and list
        // accessors.
        return mPurchaseInfoProto.getProtoBuf(3).getString(8);
    }

    /**
     * Returns the instrument matching the selected instrument id if one exists, otherwise null.
     */
    public BillingInstrument getSelectedBillingInstrument() {
        int num = getNumBillingInstruments();
        // Returns early so the selected id is only read when group 3 is present.
        if (num == 0) return null;
        final String defaultId = getSelectedBillingInstrumentId();
        for (int i = 0; i < num; i++) {
            // Compares with getId() first, so an instrument without an id may throw here; a null
            // selected id simply never matches.
            if (getBillingInstrument(i).getId().equals(defaultId)) {
                return getBillingInstrument(i);
            }
        }
        return null;
    }
    /**
     * @return A list of {@link InputField}s that
     * have specific format requirements that were not properly followed by the client.
     * This list will be empty if the previously submitted form was valid, and the user
     * can proceed with the transaction.
     */
    public List<InputField> getErrorInputFields() {
        List<InputField> list;
        if (mPurchaseInfoProto.has(9)) {
            // The Instrument Fields that need to be corrected
            int numFields = mPurchaseInfoProto.getCount(9);
            list = new ArrayList<InputField>(numFields);
            for (int i=0; i<numFields; i++) {
                int field = mPurchaseInfoProto.getInt(9, i);
                final InputField inputField = InputField.fromProtoInputField(field);
                list.add(inputField);
            }
        } else {
            // Empty list
            list = Lists.newArrayList();
        }
        return list;
    }

    /**
     * @return true if the purchase info is present and set to allow the user to add Gdd
     */
    public boolean userCanAddGdd() {
        // The has() check makes a missing field read as false.
        return mPurchaseInfoProto.has(12) && mPurchaseInfoProto.getBool(12);
    }

    @Override
    public String toString() {
        // The "" pieces add nothing; the text is only for logging.
        String out = "PurchaseInfo=" +
            ", SignupStatus=" + getSignupStatus() + "" +
            ", TId="          + getTransactionId() + "" +
            ", ShoppingCart=" + getShoppingCart() + "" +
            ", RefundPolicy=" + (getRefundPolicyHtml()==null?"[]":getRefundPolicyHtml());
        if (hasBillingInstruments()) {
            out += ", Instruments=[";
            for (BillingInstrument b : getBillingInstruments()) {
                out += "[" + b + "] ";
            }
            out += "], DefaultBillingInstrument=" + getSelectedBillingInstrumentId();
        }
        out += ", ErrorFields=[";
        for (InputField s: getErrorInputFields()) {
            out += s + ", ";
        }
        out += "]";
        return out;
    }

    /**
     * The type of product being purchased.
     */
    public enum ProductType {
        /**
         * These values are written into request field 12 by setProductType.
         */
        MARKET_PRODUCT(0),
        MARKET_IN_APP_PRODUCT(1);

        private final int mValue;

        ProductType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * A wrapper around a billing instrument proto.
     */
    public static class BillingInstrument {

        /**
         * The kinds of billing instrument.
         */
        public static enum Type {
            UNKNOWN(0),
            /**
             * Declaration order differs from the numeric values, so use getValue() or
             * fromProtoType, never ordinal().
             */
            CREDIT_CARD(2),
            CARRIER_BILLING(1),
            EFT(3);

            private final int mValue;

            public int getValue() { return mValue; }

            /**
             * Converts a numeric proto type into a Billing Instrument type.
             * @param protoInputField numeric proto type
             * @return Type instance
             * @throws IllegalArgumentException if no match is found.
             */
            public static Type fromProtoType(int protoInputField) {
                switch (protoInputField) {
                    case 0: return UNKNOWN;
                    case 1: return CARRIER_BILLING;
                    case 2: return CREDIT_CARD;
                    case 3: return EFT;
                }

                throw new IllegalArgumentException("Unknown field value " + protoInputField);
            }

            Type(int type) {
                mValue = type;
            }
        }
        protected ProtoBuf mBiBuf;

        public BillingInstrument(ProtoBuf instrument) {
            mBiBuf = instrument;
        }

        public String getId() {
            return mBiBuf.getString(5);
        }
        public void setId(String Id) {
            mBiBuf.setString(5, Id);
        }

        public boolean hasId() {
            return mBiBuf.has(5);
        }

        public String getName() {
            return mBiBuf.getString(6);
        }
        public void setName(String name) { mBiBuf.setString(6, name); }

        public boolean hasInstrumentStatus() {
            return mBiBuf.has(14);
        }
        public int getInstrumentStatus() {
            return mBiBuf.getInt(14);
        }

        public boolean isInvalid() {
            // An absent field counts as valid.
            return !mBiBuf.has(7) ? false : mBiBuf.getBool(7);
        }

        public void setInvalid(boolean isInvalid) {
            mBiBuf.setBool(7, isInvalid);
        }

        public Type getType() {
            Type type;
            // A missing type field maps to UNKNOWN rather than throwing.
            if (mBiBuf.has(11)) {
                int typeProto = mBiBuf.getInt(11);
                type = Type.fromProtoType(typeProto);
            } else {
                type = Type.UNKNOWN;
            }
            return type;
        }

        public void setType(Type type) {
            mBiBuf.setInt(11, type.getValue());
        }

        @Override
        public String toString() {
            return mBiBuf == null?"null proto":
                    "Id=" + getId() +", Name=" + getName() + " Invalid="+ isInvalid() + " Type="+getType().name();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || other.getClass() != this.getClass()) return false;
            // An instrument with no id is equal only to itself, keeping equals reflexive for such
            // objects.
            if (this.getId() == null) return false;
            BillingInstrument that = (BillingInstrument) other;
            return this.getId().equals(that.getId());
        }

        @Override
        public int hashCode() {
            // Throws when the id is null, so id-less instruments cannot go in hash-based
            // collections.
            return this.getId().hashCode();
        }
    }

    /**
     * Used to construct mock billing instruments for UI purposes
     */
    public static class MockBillingInstrument extends BillingInstrument {
        public MockBillingInstrument(BillingInstrument.Type type, String id, String name) {
            // Built from a fresh standalone proto, so the setters below do not touch any server
            // response.
            super(createBillingInstrumentProtoBuf());
            setType(type);
            setId(id);
            setName(name);
            setInvalid(false);
        }

        @Override
        public boolean hasId() {
            // Blank or whitespace-only ids count as absent here, unlike the base class which only
            // checks presence.
            return getId() != null && getId().trim().length() > 0;
        }
    }

    public static ProtoBuf createBillingInstrumentProtoBuf() {
        // Builds a purchase-info proto and returns the nested group 4 inside group 3, the same
        // nesting getBillingInstrument reads from.
        return new ProtoBuf(ApiDefsMessageTypes.PURCHASE_INFO_PROTO)
                .createGroup(3).createGroup(4);
    }
}
