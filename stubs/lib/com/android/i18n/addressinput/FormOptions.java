// Stand-in for the address-form library's form options (the maker's library): which fields
// the form leaves out.
package com.android.i18n.addressinput;

import java.util.EnumSet;
import java.util.Set;

public class FormOptions {

    private final Set<AddressField> mHidden;

    private FormOptions(Set<AddressField> hidden) {
        mHidden = hidden;
    }

    /** Whether the form leaves the field out. */
    boolean isHidden(AddressField field) {
        return mHidden.contains(field);
    }

    public static class Builder {

        private final Set<AddressField> mHidden = EnumSet.noneOf(AddressField.class);

        /** Leaves the field out of the form. */
        public Builder hide(AddressField field) {
            mHidden.add(field);
            return this;
        }

        public FormOptions build() {
            return new FormOptions(EnumSet.copyOf(mHidden));
        }
    }
}
