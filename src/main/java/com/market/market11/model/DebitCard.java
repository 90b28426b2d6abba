/*
 * Holds a bank account and routing number, both cleaned with the inherited helper, plus the holder
 * name and default flag; phone and address are kept by CreditDebitCard.
 */
package com.market.market11.model;

public class DebitCard extends CreditDebitCard {
    private final String mLastDigits;
    private final String mBankAccount;
    private final String mRoutingNumber;
    private final String mPersonName;
    private final boolean mIsDefault;

    public DebitCard(String bankAccount, String routingNumber, String name, String phoneNumber,
                     Address address, boolean isDefault) {
        super(phoneNumber, address);
        mBankAccount = cleanAccountNumber(bankAccount);
        // Taken from the cleaned account number, so these digits follow the cleaning done on the
        // line above.
        mLastDigits = getLastDigits(mBankAccount);
        mRoutingNumber = cleanAccountNumber(routingNumber);
        mPersonName = name;
        mIsDefault = isDefault;
    }

    public String getBankAccount() {
        return mBankAccount;
    }

    public String getLastDigits() {
        return mLastDigits;
    }

    public String getRoutingNumber() {
        return mRoutingNumber;
    }

    @Override
    public String toString() {
        // Only the account's last digits appear, and the routing number is printed as a bare
        // asterisk.
        return "Account number=*" + mLastDigits + ", Routing=*" + ", Name=" + mPersonName +
                ", mPhone=" + mPhone + ", Address=" + mAddress + ", IsDefault=" + mIsDefault;
    }

    public String getPersonName() {
        return mPersonName;
    }

    public boolean isDefault() {
        return mIsDefault;
    }
}
