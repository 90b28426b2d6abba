/*
 * Checks the card-number errors of CcValidator, with the other three inputs fixed at values the
 * first test shows to pass.
 */
package com.market.market11.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/**
 * The card-number rules that AddCreditCardActivity checks a new card with.
 */
public class CcValidatorTest {

    private static Map<CcValidator.CcInputKey, CcMatcher.CcError> validate(String number) {
        return new CcValidator(number, "123", "12", "2099").validateInput();
    }

    @Test
    public void validNumberOfKnownTypePasses() {
        CcValidator validator = new CcValidator("4111111111111111", "123", "12", "2099");
        assertTrue(validator.validateInput().isEmpty());
        assertEquals(CcDefinition.VISA, validator.getCcType());
    }

    @Test
    public void wrongCheckDigitOrLengthFails() {
        // 4111111111111111 passes the Luhn check (digit sum 30); a last digit of 2 makes the sum
        // 31, 14 digits fail on length, and an empty number gives REQUIRED, not INVALID_DATA.
        assertEquals(CcMatcher.CcError.INVALID_DATA,
                validate("4111111111111112").get(CcValidator.CcInputKey.NUMBER));
        assertEquals(CcMatcher.CcError.INVALID_DATA,
                validate("41111111111111").get(CcValidator.CcInputKey.NUMBER));
        assertEquals(CcMatcher.CcError.REQUIRED, validate("").get(CcValidator.CcInputKey.NUMBER));
    }
}
