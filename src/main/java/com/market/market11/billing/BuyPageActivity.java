/*
 * Buy page screen: hides the window title, inflates buy_page, passes one view found by id to
 * setupWidgets as both arguments, then returns it.
 */
package com.market.market11.billing;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.market.market11.R;

public class BuyPageActivity extends BaseBuyPageActivity {

    @Override
    protected View createView(Bundle icicle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy_page);
        View rootView = findViewById(2131165287);
        setupWidgets(rootView, rootView);
        return rootView;
    }
}
