/*
 * Base for confirm or cancel screens that return a result to their caller and close. onCreate lets
 * the subclass set its layout, then wires clicks on both buttons. It installs a controller that
 * maps the clicked id to RESULT_OK or RESULT_CANCELED. The controller compares against the same id
 * getters, so overriding one keeps wiring and handling consistent.
 */
package com.market.market11;

import android.app.Activity;
import android.os.Bundle;

import com.market.market11.controller.Controller;
import com.market.market11.util.Log;

public abstract class BaseConfirmSubActivity extends BaseActivity {
    protected abstract void setupContentView();

    protected int getPositiveButtonId() {
        return R.id.confirm_purchase_button;
    }

    protected int getNegativeButtonId() {
        return R.id.cancel_purchase_button;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before the listeners are set, since the button views belong to this layout.
        setupContentView();
        setViewOnClickListener(getPositiveButtonId());
        setViewOnClickListener(getNegativeButtonId());
        mController = new Controller() {
            @Override
            public void handleRequest(int requestId, BaseActivity baseActivity) {
                if (requestId == getPositiveButtonId()) {
                    baseActivity.setResult(Activity.RESULT_OK);
                    baseActivity.finish();
                } else if (requestId == getNegativeButtonId()) {
                    baseActivity.setResult(Activity.RESULT_CANCELED);
                    baseActivity.finish();
                } else {
                    Log.w("unknown requestId: " + requestId);
                }
            }
        };
    }
}
