/*
 * Sends billing events to the server in the background, but only when the application metadata
 * enables them. Each event is wrapped in a request that queues it on a BillingEventService and
 * then flushes the RequestManager. The shared runner retries failures, and the final failure comes
 * back here, where it is only logged.
 */
package com.market.market11;

import com.market.market11.api.ApiException;
import com.market.market11.api.BillingEventService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.BillingEventRequest;
import com.market.market11.util.Log;

import java.io.IOException;

public class BillingEventRecorder {

    private final AsynchRequestRunner mAsynchRunner;

    public BillingEventRecorder() {
        mAsynchRunner = ServiceLocator.getAsynchRequestRunner();
    }

    /**
     * Record the billing event asynchronously if billing events are enabled.
     */
    public void record(BillingEventRequest billingEvent) {
        VendingApplication vending = VendingApplication.getVendingApplication();
        // The flag is read on every call, so a change applies to the next event without recreating
        // the recorder.
        if (vending.getMetadata(vending).getBillingEventsEnabled()) {
            mAsynchRunner.runRequest(new AsynchBillingEventRequest(billingEvent));
        }
    }

    private static class AsynchBillingEventRequest implements AsynchRequestRunner.ManagedAsynchRequest {

        private final BillingEventRequest mBillingEventRequest;

        public AsynchBillingEventRequest(BillingEventRequest billingEventRequest) {
            mBillingEventRequest = billingEventRequest;
        }

        @Override
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            BillingEventService billingEventService = new BillingEventService(requestManager);
            billingEventService.queueBillingEvent(mBillingEventRequest);
            // Queueing alone sends nothing; doRequests performs the call, and its exceptions drive
            // the runner's retries.
            requestManager.doRequests();
        }

        @Override
        public void onException(Throwable t) {
            Log.w("Failed to record billing event: " + t);
        }
    }
}
