/*
 * Lists the input fields a form can ask for and maps each one to and from its integer protocol
 * value. The declaration order differs from the protocol numbers, so an ordinal must never be used
 * as the protocol value.
 */
package com.market.market11.model;

public enum InputField {
    CC_NUMBER(0),
    CC_CVC(1),
    CC_EXP_YEAR(2),
    CC_EXP_MONTH(3),
    PERSON_NAME(4),
    /**
     * FIRST_NAME is declared sixth but carries 14. DATE_OF_BIRTH has ordinal 7 but protocol value
     * 13.
     */
    FIRST_NAME(14),
    LAST_NAME(15),
    DATE_OF_BIRTH(13),
    EMAIL(16),
    PASSWORD(17),
    ADDR_COUNTRY_CODE(5),
    ADDR_POSTAL_CODE(6),
    ADDR_ADDRESS1(7),
    ADDR_ADDRESS2(8),
    ADDR_CITY(9),
    ADDR_STATE(10),
    ADDR_PHONE(11),
    ADDR_WHOLE_ADDRESS(12);

    private final int mInputField;

    private InputField(int inputField) {
        mInputField = inputField;
    }

    /**
     * Converts by value, not by ordinal. For example, 13 gives DATE_OF_BIRTH. Any number outside 0
     * to 17 throws IllegalArgumentException. A new constant needs a case here as well as a value
     * in its constructor call, or it can't be read back.
     */
    public static InputField fromProtoInputField(int protoInputField) {
        switch (protoInputField) {
            case 0: {
                return CC_NUMBER;
            }
            case 1: {
                return CC_CVC;
            }
            case 2: {
                return CC_EXP_YEAR;
            }
            case 3: {
                return CC_EXP_MONTH;
            }
            case 4: {
                return PERSON_NAME;
            }
            case 5: {
                return ADDR_COUNTRY_CODE;
            }
            case 6: {
                return ADDR_POSTAL_CODE;
            }
            case 7: {
                return ADDR_ADDRESS1;
            }
            case 8: {
                return ADDR_ADDRESS2;
            }
            case 9: {
                return ADDR_CITY;
            }
            case 10: {
                return ADDR_STATE;
            }
            case 11: {
                return ADDR_PHONE;
            }
            case 12: {
                return ADDR_WHOLE_ADDRESS;
            }
            case 13: {
                return DATE_OF_BIRTH;
            }
            case 14: {
                return FIRST_NAME;
            }
            case 15: {
                return LAST_NAME;
            }
            case 16: {
                return EMAIL;
            }
            case 17: {
                return PASSWORD;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Returns the number given in the constructor, the inverse of fromProtoInputField.
     */
    public int toProtoInputField() {
        return mInputField;
    }
}
