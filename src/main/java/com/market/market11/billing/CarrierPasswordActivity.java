/*
 * Collects a carrier billing password in a dialog and hands it back to the calling activity as the
 * activity result. The activity's own window is shrunk to 1x1, so the dialog is all the user sees.
 * onStart builds and shows a new dialog and onStop dismisses it, so a fresh dialog is made each
 * time the activity becomes visible. The prompt text and an optional forgot-password link come
 * from the provisioning data in the local billing database. Buy with a non-empty password returns
 * RESULT_OK with the password, while Cancel or Back returns RESULT_CANCELED.
 */
package com.market.market11.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.market.market11.R;
import com.market.market11.ServiceLocator;
import com.market.market11.model.LocalBillingData;

public class CarrierPasswordActivity extends BasePurchaseActivity
        implements DialogInterface.OnKeyListener,
                   View.OnClickListener {
    
    private Dialog mDialog;
    private TextView mPasswordPromptView;
    private TextView mPasswordForgotView;
    private EditText mPasswordEditView;
    private Button mBuyButton;
    private Button mCancelButton;

    protected LocalBillingData mLocalBillingData;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Loaded here because initDialogViews, run from onStart, reads the provisioning data from
        // it.
        mLocalBillingData = ServiceLocator.getBillingDatabase().getLocalBillingData();
        
        // Shrink the activity window to 1x1; all visible UI lives in the dialog.
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = 1;
        wlp.height = 1;
        window.setAttributes(wlp);

        // mAssetId is inherited from BasePurchaseActivity; when it is null, the caller gets a
        // canceled result.
        if (mAssetId == null) {
            // We weren't started with valid data
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initDialogViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // mDialog is cleared so that the next onStart builds a new dialog instead of reusing a
        // dismissed one.
        mDialog.dismiss();
        mDialog = null;
    }

    /**
     * Creates and shows the password dialog and wires up its views.
     */
    private void initDialogViews() {
        // The dialog must be shown before findViewById, because AlertDialog adds its content views
        // when it is first shown.
        mDialog = makeDialog();
        mDialog.show();

        View dv = mDialog.findViewById(R.id.credit_card_view);
        mPasswordPromptView = (TextView) dv.findViewById(R.id.password_prompt);
        mPasswordForgotView = (TextView) dv.findViewById(R.id.password_forgot_prompt);
        mPasswordEditView = (EditText) dv.findViewById(R.id.password_text);

        mBuyButton = (Button) mDialog.findViewById(R.id.buy_button);
        mCancelButton = (Button) mDialog.findViewById(R.id.cancel_button);
        
        mBuyButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // The prompt text is shown exactly as the provisioning data supplies it.
        String passwordPrompt = mLocalBillingData.getProvisioningData().getPasswordPrompt();
        mPasswordPromptView.setText(passwordPrompt);
        
        String passwordForgotUrl =
                mLocalBillingData.getProvisioningData().getPasswordForgotUrl();
        // A null or empty URL hides the link view, so it takes up no space in the layout.
        if (TextUtils.isEmpty(passwordForgotUrl)) {
            mPasswordForgotView.setVisibility(View.GONE);
        } else {
            // The URL is wrapped in an anchor whose text is the localized forgot-password string;
            // Html.fromHtml turns the anchor into a link span.
            String linkPrompt = "<a href=\"" + passwordForgotUrl + "\">"
                    + getString(R.string.forgot_password)
                    + "</a>";
            mPasswordForgotView.setText(Html.fromHtml(linkPrompt));
            // Without LinkMovementMethod, the link span would be drawn but tapping it would do
            // nothing.
            mPasswordForgotView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private Dialog makeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Only the inflated password layout gets the light theme; the builder itself uses the
        // activity context.
        Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
        View v = View.inflate(dialogContext, R.layout.password_view, null);
        builder.setView(v);

        String dialogTitle = getString(R.string.password_purchase_title);
        builder.setTitle(dialogTitle);

        builder.setInverseBackgroundForced(true);
        // Routes dialog key presses to onKey, so Back ends the activity rather than only closing
        // the dialog.
        builder.setOnKeyListener(this);

        return builder.create();
    }

    /**
     * Catches the "BACK" button when it's pushed in the dialog.
     * 
     * @param dialog the Dialog that was opened
     * @param keyCode the code for the key that was pushed
     * @param event the KeyEvent object containing full information about the event
     * @return boolean true for consuming the "BACK" event, else false
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only Back is consumed, by returning true; any other key returns false and gets the
        // dialog's default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Cancel the purchase if the user hits the "BACK" button.
                setResult(RESULT_CANCELED);
                finish();
                break;
                
            default:
                result = false;
        }
        return result;
    }
    
    @Override
    public void onClick(View view) {
        if (view == mBuyButton) {
            String password = mPasswordEditView.getText().toString();
            // An empty field shows a toast and leaves the dialog open, so the user can try again.
            if (TextUtils.isEmpty(password)) {
                displayToast(R.string.enter_password);
            } else {
                // Return the password to our parent activity;
                Intent extras = new Intent();
                // The calling activity reads the password from the result Intent under this extra
                // key.
                extras.putExtra("carrier_billing_password_key", password);
                setResult(RESULT_OK, extras);
                
                finish();
            }
        } else if (view == mCancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Clicks on any other view are passed to BasePurchaseActivity's handler.
            super.onClick(view);
        }
    }
}
