/*
 * Holds one credit card's number, expiry, CVC, holder name and default flag, with the phone and
 * address kept by CreditDebitCard. Both constructors pass the cleaned number, CVC and expiry to a
 * CcValidator. The validator gives the card type and fills the per-input error map that the
 * validity checks read. The protobuf constructor first builds the card through the field
 * constructor, then replaces the detected type with the one named in the message.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.Map;

public class CreditCard extends CreditDebitCard {
    /**
     * Set during construction by detectCardType. A key that is present means that input failed, so
     * the two validity checks only look for their own key.
     */
    private Map<CcValidator.CcInputKey, CcMatcher.CcError> mErrors;

    public static enum CardType {
        SOLO, DISCOVER, AMEX, MC, VISA, JCB, UNKNOWN;

        /**
         * Maps a validator definition to the coarser card type. VISA_ELECTRON folds into VISA, and
         * null or any definition not listed falls through to UNKNOWN.
         */
        public static CardType fromCcDefinition(CcDefinition ccDef) {
            CardType bestType = UNKNOWN;
            if (ccDef != null) {
                switch (ccDef) {
                    case SOLO:
                        bestType = SOLO;
                        break;
                    case DISCOVER:
                        bestType = DISCOVER;
                        break;
                    case AMEX:
                        bestType = AMEX;
                        break;
                    case MC:
                        bestType = MC;
                        break;
                    case VISA:
                    case VISA_ELECTRON:
                        bestType = VISA;
                        break;
                    case JCB:
                        bestType = JCB;
                        break;
                }
            }
            return bestType;
        }
    }

    private final String mLastDigits;
    /**
     * Not final because the protobuf constructor overwrites the type detected from the number.
     */
    private CardType mCardType;

    private final String mNumber;
    private final int mExpirationMonth;
    private final int mExpirationYear;
    private final String mCVC;
    private final String mPersonName;
    private final boolean mIsDefault;

    public CreditCard(String ccNumber, int expirationMonth, int expirationYear, String ccCVC, String name,
                      String phone, Address address, boolean isDefault) {
        super(phone, address);
        // The number is cleaned first so that type detection and the last-digits value below both
        // work on the cleaned form.
        mNumber = cleanAccountNumber(ccNumber);
        // Besides returning the type, this call fills mErrors as a side effect, which the validity
        // checks depend on.
        mCardType = detectCardType(mNumber, ccCVC, expirationMonth, expirationYear);
        mLastDigits = getLastDigits(mNumber);
        mExpirationMonth = expirationMonth;
        mExpirationYear = expirationYear;
        mCVC = ccCVC;
        mPersonName = name;
        mIsDefault = isDefault;
    }

    /**
     * Reads the card fields from numbered tags of the message: 4 is the month, 3 the year, 5 the
     * name, 13 the phone, and 9 to 12, then 7 and 6, the address. Tag 8 is the default flag, and
     * the number and CVC are passed in separately.
     */
    public CreditCard(ProtoBuf ccInfoBuf, String cardNumber, String ccCVC) {
        this(cardNumber, ccInfoBuf.getInt(4),
                ccInfoBuf.getInt(3),
                ccCVC, ccInfoBuf.getString(5),
                ccInfoBuf.getString(13),
                new Address(ccInfoBuf.getString(9),
                        ccInfoBuf.getString(10),
                        ccInfoBuf.getString(11),
                        ccInfoBuf.getString(12),
                        ccInfoBuf.getString(7),
                        ccInfoBuf.getString(6)),
                ccInfoBuf.getBool(8));
        // The type name under tag 1 replaces the detected type, while mErrors keeps the
        // validator's result. Enum.valueOf throws IllegalArgumentException if the name matches no
        // constant.
        mCardType = CardType.valueOf(ccInfoBuf.getString(1));
    }

    public CardType getCardType() {
        return mCardType;
    }

    public int getExpirationMonth() {
        return mExpirationMonth;
    }

    public int getExpirationYear() {
        return mExpirationYear;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getLastDigits() {
        return mLastDigits;
    }

    public String getCVC() {
        return mCVC;
    }

    @Override
    public String toString() {
        // Prints only the last digits of the number and shows the CVC as a bare asterisk.
        return "CardType=" + mCardType + ", Number=*" + mLastDigits + ", CVC=*" +
                ", ExpMonth=" + mExpirationMonth + ", ExpYear=" + mExpirationYear +
                ", Name=" + mPersonName + ", mPhone=" + mPhone + ", Address=" + mAddress +
                ", IsDefault=" + mIsDefault;
    }

    public boolean isValidCreditCardNumber() {
        return !mErrors.containsKey(CcValidator.CcInputKey.NUMBER);
    }

    public boolean isValidCVC() {
        return !mErrors.containsKey(CcValidator.CcInputKey.CVC);
    }

    public String getPersonName() {
        return mPersonName;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    private CardType detectCardType(String newNum, String ccCVC, int ccExpiryMonth, int ccExpiryYear) {
        CardType type;
        // The validator takes expiry as strings, so month 7 is passed as "7" with no leading zero
        // added.
        final CcValidator ccValidator = new CcValidator(newNum, ccCVC,
                Integer.toString(ccExpiryMonth), Integer.toString(ccExpiryYear));
        mErrors = ccValidator.validateInput();
        final CcDefinition ccDef = ccValidator.getCcType();
        type = CardType.fromCcDefinition(ccDef);
        return type;
    }
}
