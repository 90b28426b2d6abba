package com.market.market11.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to validate input from the user for a credit card
 *
 * Create an instance of the class of the constructor with the expected input values
 * If unknown, send null value
 *
 * Call validateInput, will return an empty map if no errors found, otherwise return errors
 * for fields
 */
public class CcValidator {

    public enum CcInputKey {

        /** credit card number */
        NUMBER,

        /** CVC code */
        CVC,

        /** expiry month */
        END_MONTH,

        /** expiry year */
        END_YEAR,

        /** end date, based on month/year */
        END_DATE,

        /** issue number */
        ISSUE_NUMBER,

        /** start month */
        START_MONTH,

        /** start year */
        START_YEAR,

        /** start date, based on month/year */
        START_DATE
    }
    /**
     * Guards the lookup so getCcType and validateInput share one result; the inputs are final, so
     * the cached value stays correct.
     */
    private boolean ccMatchAttempted = false;

    private CcDefinition ccDef;

    /** Credit Card Number */
    private final String number;

    /** CVC Code */
    private final String cvc;

    /** Expiry Month */
    private final String endMonth;

    /** Expiry Year */
    private final String endYear;

    /** Issue Number */
    private final String issueNumber;

    /** Start Month */
    private final String startMonth;

    /** Start Year */
    private final String startYear;

    public CcValidator(String number, String cvc, String endMonth, String endYear) {
        this(number, cvc, endMonth, endYear, null, null, null);
    }

    public CcValidator(String number, String cvc, String endMonth, String endYear,
                       String issueNumber, String startMonth, String startYear) {
        this.number = number;
        this.cvc = cvc;
        this.endMonth = endMonth;
        this.endYear = endYear;
        this.issueNumber = issueNumber;
        this.startMonth = startMonth;
        this.startYear = startYear;
    }

    /**
     * Return the credit card type if definition is matched, null otherwise
     *
     * @return credit card definition, or null if not matched
     */
    public CcDefinition getCcType() {
        return findViablePattern();
    }

    /**
     * Validate the numbers provided and returned error codes if any invalid inputs found.  If no errors found,
     * an empty map is returned, and data validates.
     *
     * @return error codes if invalid inputs found, empty map if all inputs valid.
     */
    public Map<CcInputKey, CcMatcher.CcError> validateInput() {
        Map<CcInputKey, CcMatcher.CcError> errorMap = new HashMap<CcInputKey, CcMatcher.CcError>();

        // A full match needs length, checksum and prefix.
        CcDefinition ccDef = findViablePattern();

        // if the CC definition is found, validate based on the definition requirements
        if (ccDef != null) {
            validateBasedOnCcDef(errorMap, ccDef);
        } else {
            // if not found, then check to make sure that the number was submitted properly
            if (TextUtils.isEmpty(number)) {
                errorMap.put(CcInputKey.NUMBER, CcMatcher.CcError.REQUIRED);
            } else {
                errorMap.put(CcInputKey.NUMBER, CcMatcher.CcError.INVALID_DATA);
            }

            // attempt to get the CC definition based on prefix
            ccDef = CcMatcher.MATCHER.getCcTypeFromPrefix(number);

            if (ccDef != null) {
                validateBasedOnCcDef(errorMap, ccDef);
            }
        }

        return errorMap;
    }

    /**
     * Each check is skipped by CcMatcher when the definition does not use that field; later putAll
     * calls can overwrite keys set earlier.
     */
    private void validateBasedOnCcDef(Map<CcInputKey, CcMatcher.CcError> errorMap, CcDefinition ccDef) {
        // validate CVC
        CcMatcher.CcError cvcErr = CcMatcher.MATCHER.validateCvc(ccDef, cvc);
        if (cvcErr != null) {
            errorMap.put(CcInputKey.CVC, cvcErr);
        }

        // validate end date
        Map<CcInputKey, CcMatcher.CcError> endDateErr = CcMatcher.MATCHER.validateEndDate(ccDef, this.endMonth, endYear);
        if (endDateErr != null) {
            errorMap.putAll(endDateErr);
        }

        // validate start date
        Map<CcInputKey, CcMatcher.CcError> startDateErr = CcMatcher.MATCHER.validateStartDate(ccDef, this.startMonth, this.startYear);
        if (startDateErr != null) {
            errorMap.putAll(startDateErr);
        }

        // validate the issue number
        CcMatcher.CcError issueNumberErr = CcMatcher.MATCHER.validateIssueNumber(ccDef, this.issueNumber);
        if (issueNumberErr != null) {
            errorMap.put(CcInputKey.ISSUE_NUMBER, issueNumberErr);
        }
    }


    /**
     * Attempt to validate the credit card definition
     *
     * Only attempt it once, and store result locally
     */
    private CcDefinition findViablePattern() {
        // Runs at most once per instance, and a null result is cached as well.
        if (!ccMatchAttempted) {
            ccMatchAttempted = true;
            ccDef = CcMatcher.MATCHER.getCcType(number);
        }
        return ccDef;
    }

}
