package com.market.market11.controller;

import com.market.market11.BaseActivity;

/**
 * Receives numbered UI requests from an activity.
 */
public interface Controller {

    /**
     * Handle a request for an event
     *
     * @param request The type of request
     */
    public void handleRequest(int request, BaseActivity baseActivity);
}
