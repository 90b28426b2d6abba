// Stand-in for the address-form library's field names (the maker's library): the fields of a
// postal address.
package com.android.i18n.addressinput;

public enum AddressField {
    COUNTRY,
    ADMIN_AREA,
    LOCALITY,
    DEPENDENT_LOCALITY,
    SORTING_CODE,
    POSTAL_CODE,
    STREET_ADDRESS,
    ADDRESS_LINE_1,
    ADDRESS_LINE_2,
    ORGANIZATION,
    RECIPIENT
}
