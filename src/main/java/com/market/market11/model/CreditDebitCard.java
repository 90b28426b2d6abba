package com.market.market11.model;

import com.market.market11.util.Util;

/**
 * What a credit card and a debit card share: the holder's phone and billing address, and how an
 * account number is cleaned and shortened for display.
 */
public abstract class CreditDebitCard {

    /** How many trailing digits are shown to the user. */
    private static final int SHOWN_DIGITS = 4;

    protected final String mPhone;
    protected final Address mAddress;

    protected CreditDebitCard(String phone, Address address) {
        mPhone = phone;
        mAddress = address;
    }

    public String getPhone() {
        return mPhone;
    }

    public Address getAddress() {
        return mAddress;
    }

    /**
     * The digits of an account number, separators dropped; null stays null.
     */
    protected String cleanAccountNumber(String number) {
        return number == null ? null : Util.CreditCardNumberFilter.getNumbers(number);
    }

    /**
     * The trailing digits of a number that are shown to the user; a shorter number is shown whole.
     */
    protected String getLastDigits(String number) {
        if (number == null) {
            return null;
        }
        // For example, "4111111111111111" gives "1111" and "123" comes back whole. The string is
        // cut as given, so separators in the last four characters stay in; clean the number first.
        return number.length() <= SHOWN_DIGITS ? number
                : number.substring(number.length() - SHOWN_DIGITS);
    }
}
