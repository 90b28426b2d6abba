/*
 * Fixed table of card kinds: each constant records its allowed number lengths, CVC length, prefix
 * strings, which date and issue fields apply, and country codes, all set once by the private
 * constructor and read through getters.
 */
package com.market.market11.model;

/**
 * An enum to define the characteristics of a credit card provider
 */
public enum CcDefinition {
    /**
     * Arguments run: name, number lengths, CVC length, prefixes, has expiry, has start date, has
     * issue number, countries; SOLO is the only constant that sets all three date and issue flags.
     */
    SOLO("SOLO", new int[]{16, 18, 19}, 3, new String[]{"633450-99", "6767"}, true, true, true,
            new String[]{"GB"}),
    DISCOVER("DISCOVER", new int[]{16}, 3, new String[]{"6011", "650"}, true, false, false,
            new String[]{"US"}),
    AMEX("AMEX", new int[]{15}, 4, new String[]{"34", "37"}, true, false, false, new String[]{"US", "GB"}),
    MC("MASTER_CARD", new int[]{14, 16}, 3, new String[]{"51-55"}, true, false, false, new String[]{"US", "GB"}),
    VISA_ELECTRON("VISA", new int[]{13, 16}, 3,
            new String[]{"424519", "424962-3", "450875", "484406-08", "454411-55", "491730-59", "491880"},
            true, false, false, new String[]{"US", "GB"}),
    VISA("VISA", new int[]{13, 16}, 3, new String[]{"4"}, true, false, false, new String[]{"US", "GB"}),
    /**
     * JCB has CVC length 0 and no expiry date, unlike every other constant.
     */
    JCB("JCB", new int[]{15, 16}, 0, new String[]{"2131", "1800", "3"}, false, false, false, new String[]{"GB"});

    private final String ccName;
    private final int[] ccLength;
    private final int cvcLength;
    private final String[] prefixRanges;
    private final boolean hasExpDate;
    private final boolean hasStartDate;
    private final boolean hasIssueNumber;
    private final String[] validCountries;

    private CcDefinition(String ccName, int[] ccLength, int cvcLength, String[] prefix, boolean hasExp,
            boolean hasStart, boolean hasIssue, String[] validCountries) {
        this.ccName = ccName;
        this.ccLength = ccLength;
        this.cvcLength = cvcLength;
        this.prefixRanges = prefix;
        this.hasExpDate = hasExp;
        this.hasStartDate = hasStart;
        this.hasIssueNumber = hasIssue;
        this.validCountries = validCountries;
    }

    /**
     * Returns the constant's own array, shared by every caller, so callers must not write into it.
     */
    public int[] getCcLength() {
        return ccLength;
    }

    public int getCvcLength() {
        return cvcLength;
    }

    /**
     * Entries are plain strings, some holding a hyphen, returned exactly as declared.
     */
    public String[] getPrefixRanges() {
        return prefixRanges;
    }

    public boolean hasExpDate() {
        return hasExpDate;
    }

    public boolean hasStartDate() {
        return hasStartDate;
    }

    public boolean hasIssueNumber() {
        return hasIssueNumber;
    }
}
