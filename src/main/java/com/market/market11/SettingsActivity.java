/*
 * Settings screen for the content-maturity level, the update-notification choice and a PIN that
 * locks the maturity setting. onCreate wires the PIN button and builds the rating dialog, or hides
 * its views when a server flag says so. It then builds the notification spinner and derives the
 * PIN state from the stored PIN and the PIN typed in this activity instance. Choices go straight
 * to VendingPreferences. The notification choice is saved on each spinner selection. The rating is
 * saved only when the dialog's OK confirms a different level, which also flags it for sending and
 * zeroes the last sync time. While the state is locked, the rating button opens the PIN dialog
 * instead, and a matching PIN moves the state to valid.
 */
package com.market.market11;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.controller.DialogAccessor;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Util;
import com.market.market11.util.VendingPreferences;

/**
 * Activity that allows you to select your content rating
 */
public class SettingsActivity extends BaseActivity
        implements AdapterView.OnItemSelectedListener {

    private DialogAccessor mSelectContentRatingAccessor;

    /**
     * Parallel to mRatingLevels: the label at index i names the level at the same index, so index
     * 0 shows low maturity for level 4 and index 3 shows very high maturity for level 1.
     */
    private static final int[] mRatingLabelIds = new int[] {
        R.string.rating_low_maturity,
        R.string.rating_medium_maturity,
        R.string.rating_high_maturity,
        R.string.rating_very_high_maturity
    };

    private static final Integer[] mRatingLevels = new Integer[] {
        4,
        3,
        2,
        1
    };

    /**
     * Parallel to mNotificationChoices: index 0 is "yes" for true and index 1 is "no" for false.
     */
    private static final int[] mNotificationLabelIds = new int[] {
        R.string.settings_notify_updates_yes,
        R.string.settings_notify_updates_no,
    };
    private static final Boolean[] mNotificationChoices = new Boolean[] { true, false};

    private Button mSelectContentRatingButton;
    private Spinner mNotificationSpinner;

    private ImageButton mPinCodeButton;

    /**
     * PIN typed into the dialog during this activity instance. It stays null until OK is pressed
     * and is compared with the stored PIN to tell valid from locked.
     */
    private String mPinCode;
    /**
     * Holds one of PINCODE_NOT_SET, PINCODE_VALID or PINCODE_LOCKED. The PIN dialog reads it to
     * choose its text, and onClick reads it to decide whether the rating may be changed.
     */
    private int mPinCodeState;
    private final int PINCODE_NOT_SET = 0;
    private final int PINCODE_VALID = 1;
    private final int PINCODE_LOCKED = 2;

    private DialogAccessor mPinCodeAccessor;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.settings_activity);

        // Set up slim title bar
        setupSlimTitleBar(getString(R.string.settings_btn), true);

        /* Now initialize pin code UI */
        mPinCodeButton = (ImageButton)findViewById(R.id.pin_code);
        // Clicks are handled by onClick(View) below, which opens the PIN dialog.
        mPinCodeButton.setOnClickListener(this);

        initRatingSpinner();

        initNotificationSpinner();

        // Must run after mPinCodeButton is assigned, because it sets the button image.
        setPinCodeState();
    }

    /**
     * A rating saved by the user overrides the server default. -1 means no maturity filter, shown
     * as "show all".
     */
    public static int getContentRating() {
        if (VendingPreferences.CONTENT_RATING.exists()) {
            return VendingPreferences.CONTENT_RATING.get();
        } else {
            return VendingGservicesKeys.VENDING_CONTENT_RATING.get();
        }
    }

    private void initRatingSpinner() {
        boolean hideContentRating = VendingGservicesKeys.VENDING_HIDE_CONTENT_RATING.get();
        // When hidden, mSelectContentRatingButton and mSelectContentRatingAccessor stay null, so
        // no click in onClick can reach the rating dialog.
        if (hideContentRating) {
            findViewById(R.id.select_maturity_level_header).setVisibility(View.GONE);
            findViewById(R.id.select_maturity_level_spinner).setVisibility(View.GONE);
            findViewById(R.id.select_maturity_level_bottom_padding).setVisibility(View.GONE);
        } else {
            // Initialize the selected option in the spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.select_dialog_singlechoice);
            for (int i = 0; i < mRatingLabelIds.length; i++) {
                adapter.add(getString(mRatingLabelIds[i]));
            }
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);

            mSelectContentRatingButton = (Button) findViewById(R.id.select_maturity_level);
            mSelectContentRatingButton.setOnClickListener(this);

            int selectedPosition;
            int contentRating = getContentRating();
            // With -1 the button shows "show all" and the dialog opens with no item checked.
            if (contentRating == -1) {
                mSelectContentRatingButton.setText(R.string.rating_show_all);
                selectedPosition = -1;
            } else {
                // Any value other than -1 must be one of mRatingLevels. For example, rating 3
                // gives position 1 and the medium-maturity label.
                selectedPosition = findPosition(mRatingLevels, contentRating);
                mSelectContentRatingButton.setText(mRatingLabelIds[selectedPosition]);
            }
            mSelectContentRatingAccessor =
                new SelectContentRatingAccessor(this, adapter, selectedPosition);
            // Registered with the base activity so that later displayDialog calls can create and
            // show it.
            registerDialog(mSelectContentRatingAccessor);
        }
    }

    private void initNotificationSpinner() {
        // Initialize the selected option in the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        for (int i = 0; i < mNotificationLabelIds.length; i++) {
            adapter.add(getString(mNotificationLabelIds[i]));
        }
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        mNotificationSpinner = (Spinner) findViewById(R.id.notifications_spinner);
        mNotificationSpinner.setAdapter(adapter);
        mNotificationSpinner.setOnItemSelectedListener(this);
        boolean notificationChoice = VendingPreferences.NOTIFY_UPDATES.get();
        // The unboxed preference is boxed again for the identity comparison in findPosition. true
        // gives position 0 and false gives position 1.
        int pos = findPosition(mNotificationChoices, notificationChoice);
        mNotificationSpinner.setSelection(pos);
    }

    /**
     * Compares with == rather than equals. That matches here only because the boxed values are
     * Boolean constants and cached small Integers. Returns -1 when nothing matches.
     */
    private static <T> int findPosition(T[] array, T element) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * mCheckedPosition is the confirmed choice, or -1. mSelectedPosition is the pick made while
     * the dialog is open and is committed only by OK.
     */
    private class SelectContentRatingAccessor
            implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogAccessor {
        private final Context mContext;
        private ListAdapter mAdapter;
        private int mCheckedPosition;
        private int mSelectedPosition;
        private AlertDialog mDialog;

        public SelectContentRatingAccessor(Context context, ListAdapter adapter, int checkedPosition) {
            mContext = context;
            mAdapter = adapter;
            mCheckedPosition = checkedPosition;
        }

        /**
         * The same listener receives both list item taps and button presses, and the show listener
         * resets the list each time the dialog appears.
         */
        public Dialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.select_maturity_level)
                .setSingleChoiceItems(mAdapter, mCheckedPosition, this)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);

            mDialog = builder.create();
            mDialog.setOnShowListener(this);
            return mDialog;
        }

        public void prepare(Dialog dialog) {}
        public void saveState(Bundle bundle, int index) {}
        public void restoreState(Bundle bundle, int index) {}

        /**
         * Non-negative values are list indexes and negative values are button constants. An item
         * tap only records the pick and enables OK. OK commits it: picking index 2, for example,
         * saves level 2 and shows the high-maturity label. Cancel leaves the confirmed choice
         * unchanged.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (which >= 0) {
                mSelectedPosition = which;
                Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setEnabled(true);
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                mCheckedPosition = mSelectedPosition;
                int newContentRating = mRatingLevels[mCheckedPosition];
                saveContentRating(newContentRating);
                mSelectContentRatingButton.setText(mRatingLabelIds[mCheckedPosition]);
            }
        }

        public void onShow(DialogInterface dialog) {
            // Start from the saved choice so OK without a new pick keeps it
            mSelectedPosition = mCheckedPosition;
            // With no confirmed choice, OK stays disabled until an item is tapped, so
            // mRatingLevels is never indexed with -1.
            if (mCheckedPosition == -1) {
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
            // Checks the confirmed choice again on every show, so a pick that was cancelled is not
            // still checked when the dialog reappears.
            ListView listView = mDialog.getListView();
            if (mCheckedPosition == -1) {
                listView.clearChoices();
            } else {
                listView.setItemChecked(mCheckedPosition, true);
            }
        }
    }

    /**
     * Reads mPinCodeState when the dialog is built. For that reason onClick creates a new accessor
     * each time, so the dialog matches the current state.
     */
    private class PinCodeAccessor implements DialogInterface.OnClickListener, DialogAccessor {
        private final Context mContext;
        private EditText mPinEntry;

        public PinCodeAccessor(Context context) {
            mContext = context;
        }

        public Dialog create() {
            View layout = Util.inflateView(R.layout.pin_view, mContext);
            mPinEntry = (EditText)layout.findViewById(R.id.pin_value);
            TextView tv = (TextView)layout.findViewById(R.id.pin_message);
            int titleResource;
            int messageResource;
            // Not set offers to lock, valid offers to unlock or change, and anything else is
            // locked.
            if (mPinCodeState == PINCODE_NOT_SET) {
                titleResource = R.string.lock_contents_title;
                messageResource = R.string.lock_contents_instructions;
            } else if (mPinCodeState == PINCODE_VALID) {
                titleResource = R.string.unlock_contents_title;
                messageResource = R.string.unlock_contents_instructions;
            } else {
                titleResource = R.string.locked_contents_title;
                messageResource = R.string.locked_contents_instructions;
            }
            tv.setText(messageResource);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.icon)
                .setTitle(titleResource)
                .setView(layout)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);
            // "Remove PIN" is offered only when the correct PIN has already been entered in this
            // activity instance.
            if (mPinCodeState ==  PINCODE_VALID) {
                dialogBuilder.setNeutralButton(R.string.remove_pin_code, this);
            }
            return dialogBuilder.create();
        }

        public void prepare(Dialog dialog) {
            AlertDialog alertDialog = (AlertDialog)dialog;
        }
        public void saveState(Bundle bundle, int index) {}
        public void restoreState(Bundle bundle, int index) {}

        /**
         * OK records the typed PIN for this instance. In the not-set or valid state it also
         * becomes the stored PIN, so an empty entry leaves the state not set. In the locked state
         * it is only compared. The neutral button removes the stored PIN, which makes the state
         * not set.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mPinCode = mPinEntry.getText().toString();
                // If the user was unlocking it, don't store the pin code
                if (mPinCodeState != PINCODE_LOCKED) {
                    VendingPreferences.PIN_CODE.put(mPinCode);
                }
                setPinCodeState();
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                VendingPreferences.PIN_CODE.remove();
                setPinCodeState();
            }
        }
    }

    /**
     * Compares with the stored preference, not with getContentRating, so picking the same level
     * again, for example 2 over 2, writes nothing and leaves the sync time alone.
     */
    private void saveContentRating(int newContentRating) {
        int oldContentRating = VendingPreferences.CONTENT_RATING.get();
        boolean ratingChanged = (newContentRating != oldContentRating);
        if (ratingChanged) {
            VendingPreferences.CONTENT_RATING.put(newContentRating);
            // Flags the new rating for sending on a later sync.
            VendingPreferences.SEND_CONTENT_RATING.put(true);
            // We've changed the rating; reset the last sync time so the next sync runs at once.
            InitializeMarketAction.setLastSyncTimeMs(0);
        }
    }

    private void saveNotificationChoice(boolean notify) {
        VendingPreferences.NOTIFY_UPDATES.put(notify);
    }

    /**
     * An empty stored PIN means not set. A PIN typed in this instance that equals the stored one
     * means valid. Anything else, including a null mPinCode, means locked.
     */
    private void setPinCodeState() {
        String pinCode = VendingPreferences.PIN_CODE.get();
        if (TextUtils.isEmpty(pinCode)) {
            mPinCodeState = PINCODE_NOT_SET;
            mPinCodeButton.setImageResource(R.drawable.unlock_image);
        } else if (mPinCode != null && mPinCode.equals(pinCode)) {
            mPinCodeState = PINCODE_VALID;
            mPinCodeButton.setImageResource(R.drawable.unlock_image);
        } else {
            mPinCodeState = PINCODE_LOCKED;
            mPinCodeButton.setImageResource(R.drawable.locked_image);
        }
    }

    /**
     * The position indexes mNotificationChoices directly, and the choice is saved at once with no
     * confirmation.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mNotificationSpinner) {
            boolean choice = mNotificationChoices[position];
            saveNotificationChoice(choice);
        }
    }

    public void onNothingSelected(AdapterView<?> arg0) {
        // do nothing
    }

    /**
     * The PIN button always opens the PIN dialog. The rating button opens it instead of the rating
     * dialog while the state is locked, and each time a new accessor is built from the current
     * state.
     */
    public void onClick(View view) {
        if (view == mPinCodeButton) {
            mPinCodeAccessor = new PinCodeAccessor(this);
            registerDialog(mPinCodeAccessor);
            displayDialog(mPinCodeAccessor);
        } else if (view == mSelectContentRatingButton) {
            if (mPinCodeState == PINCODE_LOCKED) {
                mPinCodeAccessor = new PinCodeAccessor(this);
                registerDialog(mPinCodeAccessor);
                displayDialog(mPinCodeAccessor);
            } else {
                displayDialog(mSelectContentRatingAccessor);
            }
        } else {
            super.onClick(view);    // default implementation for any other views
        }
    }

    @Override
    public void updateStateDependentUi(String packageName, LocalAssetInfo.AssetState state) {
        // do nothing
    }
}
