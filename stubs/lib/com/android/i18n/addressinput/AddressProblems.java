// Stand-in for the address-form library's validation result (the maker's library): the
// problem of each field that has one.
package com.android.i18n.addressinput;

import java.util.EnumMap;
import java.util.Map;

public class AddressProblems {

    /** The problem of a required field that is left empty. */
    public static final String MISSING_REQUIRED_FIELD = "missing required field";

    private final Map<AddressField, String> mProblems =
            new EnumMap<AddressField, String>(AddressField.class);

    void add(AddressField field, String problem) {
        mProblems.put(field, problem);
    }

    /** The field's problem, or null when it has none. */
    public String getProblem(AddressField field) {
        return mProblems.get(field);
    }
}
