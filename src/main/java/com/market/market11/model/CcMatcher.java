package com.market.market11.model;

import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stateless credit card matching and field validation. One shared instance, MATCHER, is used;
 * every method returns null or false for "no match" or "no error".
 */
public class CcMatcher {

    public enum CcError {

        /** required field */
        REQUIRED,

        /** start date cannot be set in future */
        DATE_CANNOT_BE_IN_FUTURE,

        /** end date cannot be set in past */
        DATE_CANNOT_BE_IN_PAST,

        /** input data less than valid lower range */
        OUT_OF_LOWER_RANGE,

        /** input data more than valid upper range */
        OUT_OF_UPPER_RANGE,

        /** generic error for length mismatch.  Use where more than can validate simple input */
        INVALID_DATA,

        /** number format cannot be parsed into integer */
        INVALID_NUMBER_FORMAT,

        /** month is invalid, used where looking for valid month */
        INVALID_MONTH,

        /** year is invalid, used where looking for valid year */
        INVALID_YEAR
    }

    public static final CcMatcher MATCHER = new CcMatcher();

    private CcMatcher() {}

    /**
     * Return the definition for the card based on the provided credit card number
     *
     * @param number credit card number to match against
     * @return credit card definition
     */
    public CcDefinition getCcType(String number) {
        // Definitions are tried in declaration order and the first full match wins, so that order
        // decides between overlapping prefixes.
        for (CcDefinition ccDef : CcDefinition.values()) {
            if (matchNumber(ccDef, number)) {
                return ccDef;
            }
        }
        return null;
    }

    /**
     * Return the definition for the card based on the prefix of the provided credit card number
     *
     * @param number credit card number to match against
     * @return credit card definition
     */
    public CcDefinition getCcTypeFromPrefix(String number) {
        // Prefix-only lookup ignores length and checksum, so it can name a type for a partial or
        // mistyped number.
        for (CcDefinition ccDef : CcDefinition.values()) {
            if (matchPrefix(ccDef, number)) {
                return ccDef;
            }
        }
        return null;
    }

    /**
     *
     * Match the provided credit card number to the definition.  Requires that the number length, prefix
     * and checksum all match before returning true.
     *
     * @param def credit card definition
     * @param number credit card number
     * @return true if it matches, false otherwise
     */
    public boolean matchNumber(CcDefinition def, String number) {
        // Length is checked first, so a wrong-length number never reaches the checksum's parse.
        return matchCcNumberLength(def, number) && matchChecksum(number) && matchPrefix(def, number);
    }

    /**
     *
     * Look at the number provided and from the right, multiply every other number by two, then
     * sum all the numbers.
     *
     * @param number credit card number
     * @return true if checksum is valid, false otherwise
     */
    public boolean matchChecksum(String number) {
        boolean match = false;
        // Null or empty input never matches.
        if (isNotNullAndNotEmpty(number)) {
            int checksum = 0;
            int multiplier = 0;
            for (int i = number.length() - 1; i >= 0; i--) {
                // Any non-digit character means no match.
                if (!Character.isDigit(number.charAt(i))) {
                    return false;
                }
                int digit = Integer.parseInt(String.valueOf(number.charAt(i)));
                // Multiplier alternates 0,1,0,... from the rightmost digit, so every second digit
                // from the right is doubled.
                digit = digit + (digit * multiplier);
                // Integer division; a doubled value of 10-18 adds its tens digit, e.g. 7 -> 14 ->
                // 15, which the checksum later reduces mod 10 as digit sum 1+4=5 would.
                digit += Math.floor(digit / 10);
                checksum += digit;
                multiplier = 1 - multiplier;
            }
            // if checksum % 10 == 0 then this portion of the checksum has succeeded
            match = (checksum % 10) == 0;
        }
        return match;
    }

    /**
     *
     * Match the range prefix pattern according to spec and return true if matched, false otherwise
     *
     * @param def credit card definition
     * @param number number to match
     * @return true if matched, false otherwise
     */
    public boolean matchPrefix(CcDefinition def, String number) {
        boolean match = false;
        if (isNotNullAndNotEmpty(number)) {
            // A range is "lower" or "lower-upperSuffix"; the suffix replaces the last digits of
            // lower, e.g. "51-55" gives prefix "5" and bounds 51..55.
            for (int i = 0; i < def.getPrefixRanges().length; i++) {
                String range = def.getPrefixRanges()[i];
                String[] args = range.split("-", 2);

                String prefix = args[0];
                if (args.length == 2) {
                    // The fixed prefix is the leading part of lower that the upper suffix does not
                    // replace.
                    prefix = args[0].substring(0, args[0].length() - args[1].length());
                }

                /*
                 * we don't want to match a number that is shorter than the prefix (won't be a match)
                 * nor use a number that is shorter than the prefix plus the range values
                 * will throw a string out of bounds exception
                 */
                if (number.length() >= prefix.length()) {

                    // Cheap string check on the fixed digits before parsing the bounds.
                    if (!prefix.equals(number.substring(0, prefix.length()))) {
                        continue;
                    }

                    // Bounds are parsed as int, so a range entry longer than int can hold throws
                    // here.
                    int lowerBound = Integer.parseInt(args[0]);
                    int upperBound = lowerBound;

                    // if there is a second value, make that the upper bound
                    if (args.length == 2) {
                        upperBound = Integer.parseInt(prefix + args[1]);
                    }

                    // only get a portion of the value matching the values provided
                    if (number.length() >= args[0].length()) {
                        String inputNumber = number.substring(0, args[0].length());
                        CcError err = validateNumber(inputNumber, lowerBound, upperBound);
                        if (err == null) {
                            return true;
                        }
                    }
                }
            }
        }
        return match;
    }

    /**
     *
     * Match the length of the credit card number provided
     *
     * @param def credit card definition
     * @param number credit card number
     * @return true if it matches, false otherwise
     */
    public boolean matchCcNumberLength(CcDefinition def, String number) {
        boolean match = false;
        if (number == null) {
            return match;
        }
        for (int i = 0; i < def.getCcLength().length; i++) {
            if (number.length() == def.getCcLength()[i]) {
                match = true;
                break;
            }
        }
        return match;
    }

    /**
     *
     * Validate the CVC against the length with the definition
     *
     * @param def credit card definition
     * @param cvc cvc code
     * @return null if valid, error code otherwise
     */
    public CcError validateCvc(CcDefinition def, String cvc) {
        // A CVC length of 0 or less means the card has no CVC, so any input is accepted; otherwise
        // the length must match exactly.
        return def.getCvcLength() > 0 ? validateNumber(cvc, def.getCvcLength(), true) : null;
    }

    /**
     *
     * Validate the Issue Number.  If definition doesn't have an issue number, then validation not required
     *
     * @param def credit card definition
     * @param issue issue number input
     * @return null if valid, error code otherwise
     */
    public CcError validateIssueNumber(CcDefinition def, String issue) {
        // Issue number may be 1 to 4 characters; its content is not checked for digits.
        return !def.hasIssueNumber() ? null : validateNumber(issue, 4, false);
    }

    /**
     *
     * Validate Start Date if credit card definition requires it
     *
     * @param def credit card definition
     * @param startMonth input start month
     * @param startYear input start year
     * @return null if valid, otherwise a map of the invalid inputs to their error codes
     */
    public Map<CcValidator.CcInputKey, CcError> validateStartDate(CcDefinition def, String startMonth, String startYear) {
        if (!def.hasStartDate()) {
            return null;
        }

        Map<CcValidator.CcInputKey, CcError> errMap = new HashMap<CcValidator.CcInputKey, CcError>();

        // Month is checked as a number 1..12; year by exact length 4 and as a parsable number.
        CcError monthErr = validateNumber(startMonth, 1, 12);
        CcError yearErr = validateNumber(startYear, 4, true);
        if (yearErr == null) {
            yearErr = validateNumber(startYear, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        if (monthErr != null) {
            errMap.put(CcValidator.CcInputKey.START_MONTH, monthErr);
        }

        if (yearErr != null) {
            errMap.put(CcValidator.CcInputKey.START_YEAR, yearErr);
        }

        // The date comparison below runs only when both parts parsed and passed, so parseInt
        // cannot throw there.
        if (!errMap.isEmpty()) {
            return errMap;
        }

        int monthVal = Integer.parseInt(startMonth);
        int yearVal = Integer.parseInt(startYear);

        // Start years before 1979 are reported as a year error, not a date error.
        if (yearVal < 1979) {
            errMap.put(CcValidator.CcInputKey.START_YEAR, CcError.OUT_OF_LOWER_RANGE);
            return errMap;
        } else {
            Date currDate = getToday();
            Date inputDate = getDateFrom(monthVal, yearVal);

            // start date cannot be in the future
            if (inputDate.after(currDate)) {
                errMap.put(CcValidator.CcInputKey.START_DATE, CcError.DATE_CANNOT_BE_IN_FUTURE);
                return errMap;
            }
        }

        return null;
    }

    /**
     *
     * Validate End Date if credit card definition require it
     *
     * @param def credit card definition
     * @param endMonth input end month
     * @param endYear input end year
     * @return null if valid, otherwise a map of the invalid inputs to their error codes
     */
    public Map<CcValidator.CcInputKey, CcError> validateEndDate(CcDefinition def, String endMonth, String endYear) {
        if (!def.hasExpDate()) {
            return null;
        }

        Map<CcValidator.CcInputKey, CcError> errMap = new HashMap<CcValidator.CcInputKey, CcError>();

        CcError monthErr = validateNumber(endMonth, 1, 12);
        CcError yearErr = validateNumber(endYear, 4, true);
        if (yearErr == null) {
            yearErr = validateNumber(endYear, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        if (monthErr != null) {
            // End month and year range errors are reported as INVALID_MONTH and INVALID_YEAR;
            // start date errors keep the raw codes.
            errMap.put(CcValidator.CcInputKey.END_MONTH, getMonthErrCode(monthErr));
        }

        if (yearErr != null) {
            errMap.put(CcValidator.CcInputKey.END_YEAR, getYearErrCode(yearErr));
        }

        if (!errMap.isEmpty()) {
            return errMap;
        }

        int monthVal = Integer.parseInt(endMonth);
        int yearVal = Integer.parseInt(endYear);

        Date currDate = getToday();
        Date inputDate = getDateFrom(monthVal, yearVal);

        // end date cannot be in the past
        if (inputDate.before(currDate)) {
            errMap.put(CcValidator.CcInputKey.END_DATE, CcError.DATE_CANNOT_BE_IN_PAST);
        }

        return (!errMap.isEmpty()) ? errMap : null;
    }

    /**
     * Validate the number is within the range
     *
     * @param number input string from field
     * @param lowerRange lowest number allowed
     * @param upperRange highest number allowed
     * @return null if valid, error code otherwise
     */
    private CcError validateNumber(String number, int lowerRange, int upperRange) {

        if (isNullOrEmpty(number)) {
            return CcError.REQUIRED;
        }

        try {
            int value = Integer.parseInt(number);
            if (value < lowerRange) {
                return CcError.OUT_OF_LOWER_RANGE;
            } else if (value > upperRange){
                return CcError.OUT_OF_UPPER_RANGE;
            }
        } catch (NumberFormatException e) {
            return CcError.INVALID_NUMBER_FORMAT;
        }
        return null;
    }

    /**
     * Validate the number to ensure that it matches length and not null/empty
     *
     * @param number input to validate
     * @param length length requirements
     * @param matchExactLength exact match of length input, or less than length
     * @return null if valid, else error code
     */
    private CcError validateNumber(String number, int length, boolean matchExactLength) {

        if (isNullOrEmpty(number)) {
            return CcError.REQUIRED;
        }

        // Exact mode requires length == length; otherwise any length from 1 to length passes.
        if (matchExactLength) {
            // if lengths do not match exactly, invalid input
            if (number.length() != length) {
                return CcError.INVALID_DATA;
            }
        } else {
            // if input length more than max required length, invalid input
            if (number.length() > length) {
                return CcError.INVALID_DATA;
            }
        }
        return null;
    }

    private CcError getMonthErrCode(CcError monthErr) {
        switch (monthErr) {
            case OUT_OF_LOWER_RANGE:
            case OUT_OF_UPPER_RANGE:
                return CcError.INVALID_MONTH;
            default:
                return monthErr;
        }
    }

    private CcError getYearErrCode(CcError yearErr) {
        switch (yearErr) {
            case OUT_OF_LOWER_RANGE:
            case OUT_OF_UPPER_RANGE:
                return CcError.INVALID_YEAR;
            default:
                return yearErr;
        }
    }

    /**
     * Return true if is null or is empty
     * @param str string to test
     * @return true if null or empty, false otherwise
     */
    private boolean isNullOrEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Return true if not null and not empty, false otherwise
     * @param str string to test
     * @return true if not null and not empty, false otherwise
     */
    private boolean isNotNullAndNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * Return today's date with the first of the month, no time set.
     *
     * Valid CC dates are based on the month, so set to the first day of the month
     * for easier comparison with the user input.
     *
     * @return today's date with first day of month, no time set
     */
    private Date getToday() {
        Date temp = new Date();
        // Uses the device's default time zone and the deprecated Date fields, where the year is
        // offset from 1900.
        Date today = new Date(temp.getYear(), temp.getMonth(), 1);
        today.setSeconds(0);
        today.setMinutes(0);
        today.setHours(0);
        return today;
    }

    /**
     * Return the date with requested month/year
     *
     * @param month requested month mm
     * @param year requested year yyyy
     * @return date with specified month, year, and no time value
     */
    private Date getDateFrom(int month, int year) {
        // Date takes year minus 1900 and a zero-based month, e.g. 03/2025 becomes (125, 2, 1).
        Date date = new Date(year - 1900, month - 1, 1);
        date.setSeconds(0);
        date.setMinutes(0);
        date.setHours(0);
        return date;
    }

}
