/*
 * Adapts a plain task to the request runner: execute queues it, and each attempt simply calls
 * doTask.
 */
package com.market.market11;

import com.market.market11.api.RequestManager;

public abstract class AsynchTask implements AsynchRequestRunner.ManagedAsynchRequest {

    public void execute() {
        ServiceLocator.getAsynchTaskRunner().runRequest(this);
    }

    public void doRequest(RequestManager requestManager) {
        doTask();

    }

    public abstract void doTask();
}
