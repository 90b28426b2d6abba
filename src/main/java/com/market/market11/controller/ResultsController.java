package com.market.market11.controller;

import com.market.market11.BaseActivity;

/**
 * A controller that also handles results from activities it started for a result.
 */
public interface ResultsController extends Controller {

    /**
     * Handle a result from an activity
     *
     * @param requestCode The requestCode passed when launching the activity
     * @param resultCode The resultCode returned from the activity
     * @param baseActivity The base activity corresponding to this activity
     */
    public void handleResult(int requestCode, int resultCode, BaseActivity baseActivity);
}
