// Stand-in for the address-form library's form widget (the maker's library): a plain working
// address form, one labelled EditText per field that the options don't hide, put into the
// ViewGroup it is given. It needs no network.
package com.android.i18n.addressinput;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class AddressWidget {

    /** The fields of the form, in the order they are shown, with their labels. */
    private static final AddressField[] FIELDS = {
        AddressField.RECIPIENT, AddressField.ADDRESS_LINE_1, AddressField.ADDRESS_LINE_2,
        AddressField.LOCALITY, AddressField.ADMIN_AREA, AddressField.POSTAL_CODE,
        AddressField.COUNTRY
    };
    private static final String[] LABELS = {
        "Name", "Address line 1", "Address line 2", "City", "State / Province", "Postal code",
        "Country"
    };

    /** The fields that an address must have. */
    private static final AddressField[] REQUIRED = {
        AddressField.ADDRESS_LINE_1, AddressField.LOCALITY, AddressField.ADMIN_AREA,
        AddressField.POSTAL_CODE
    };

    private static final String STATE_PREFIX = "addressinput.";

    private final Map<AddressField, EditText> mViews =
            new EnumMap<AddressField, EditText>(AddressField.class);
    private String mRegionCode;

    public AddressWidget(Context context, ViewGroup root, FormOptions options,
            ClientCacheManager cache) {
        this(context, root, options, cache, null);
    }

    /**
     * The cache argument is not used, and every country gets the same fixed form; the library's
     * widget loads each country's address metadata through the cache.
     */
    public AddressWidget(Context context, ViewGroup root, FormOptions options,
            ClientCacheManager cache, AddressData prefill) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (options.isHidden(FIELDS[i])) {
                continue;
            }
            TextView label = new TextView(context);
            label.setText(LABELS[i]);
            root.addView(label);
            EditText edit = new EditText(context);
            edit.setSingleLine();
            root.addView(edit);
            mViews.put(FIELDS[i], edit);
        }
        if (prefill != null) {
            mRegionCode = prefill.getPostalCountry();
            for (Map.Entry<AddressField, EditText> entry : mViews.entrySet()) {
                entry.getValue().setText(prefill.get(entry.getKey()));
            }
        }
    }

    /** The view of a field, or null when the form does not show it. */
    public View getViewForField(AddressField field) {
        return mViews.get(field == AddressField.STREET_ADDRESS ? AddressField.ADDRESS_LINE_1
                : field);
    }

    /** The address as it is entered now. */
    public AddressData getAddressData() {
        AddressData.Builder builder = new AddressData.Builder().setCountry(mRegionCode);
        for (Map.Entry<AddressField, EditText> entry : mViews.entrySet()) {
            String value = entry.getValue().getText().toString().trim();
            builder.set(entry.getKey(), value.length() == 0 ? null : value);
        }
        return builder.build();
    }

    /** The problems of the address as it is entered now. */
    public AddressProblems getAddressProblems() {
        return getAddressProblems(getAddressData(), null);
    }

    /** The problems of an address: each required field that is empty. */
    public static AddressProblems getAddressProblems(AddressData data, ClientCacheManager cache) {
        AddressProblems problems = new AddressProblems();
        // The same fields are required for every country here, whereas the library takes the
        // required fields from the country's address metadata.
        for (AddressField field : REQUIRED) {
            if (TextUtils.isEmpty(data.get(field))) {
                problems.add(field, AddressProblems.MISSING_REQUIRED_FIELD);
                if (field == AddressField.ADDRESS_LINE_1) {
                    problems.add(AddressField.STREET_ADDRESS,
                            AddressProblems.MISSING_REQUIRED_FIELD);
                }
            }
        }
        return problems;
    }

    /** Shows the form's message on a field whose entry is not valid. */
    public void displayErrorMessageForInvalidEntryIn(AddressField field) {
        View view = getViewForField(field);
        if (view instanceof EditText) {
            ((EditText) view).setError("Please check this field");
        }
    }

    /** Clears the messages of every field. */
    public void clearErrorMessage() {
        for (EditText edit : mViews.values()) {
            edit.setError(null);
        }
    }

    /** Sets the country of the address by its upper-case region code. */
    public void updateWidgetOnCountryChange(String regionCode) {
        mRegionCode = regionCode;
    }

    public void saveInstanceState(Bundle out) {
        out.putString(STATE_PREFIX + AddressField.COUNTRY, mRegionCode);
        for (Map.Entry<AddressField, EditText> entry : mViews.entrySet()) {
            out.putString(STATE_PREFIX + entry.getKey(), entry.getValue().getText().toString());
        }
    }

    public void restoreInstanceState(Bundle in) {
        if (in == null) {
            return;
        }
        mRegionCode = in.getString(STATE_PREFIX + AddressField.COUNTRY, mRegionCode);
        for (Map.Entry<AddressField, EditText> entry : mViews.entrySet()) {
            String value = in.getString(STATE_PREFIX + entry.getKey());
            if (value != null) {
                entry.getValue().setText(value);
            }
        }
    }

    /** The address as the lines of an envelope, empty parts left out. */
    public static List<String> getFullEnvelopeAddress(AddressData data, Context context) {
        List<String> lines = new ArrayList<String>();
        String town = join(" ", join(", ", data.getLocality(), data.getAdministrativeArea()),
                data.getPostalCode());
        for (String line : new String[] {data.getRecipient(), data.getAddressLine1(),
                data.getAddressLine2(), town, data.getPostalCountry()}) {
            if (!TextUtils.isEmpty(line)) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String join(String separator, String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }
}
