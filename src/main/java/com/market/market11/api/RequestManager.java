package com.market.market11.api;

import com.market.market11.AsynchTask;
import com.market.market11.VendingApplication;
import com.market.market11.cache.CacheManager;
import com.market.market11.compat.GoogleHttpClient;
import com.market.market11.model.BaseRequest;
import com.market.market11.model.BaseResponse;
import com.market.market11.model.ResponseProperties;
import com.market.market11.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Manages the making of requests and the dispatching of responses to the
 * appropriate response listener.
 *
 */
public class RequestManager {
    protected ArrayList<BatchRequest> mRequests;
    protected ArrayList<BatchRequest> mNotifiedRequests;
    private final VendingApplication.ApiClientContext mClientContext;
    private GoogleHttpClient mGoogleHttpClient;
    private boolean mIsProcessedFromCache;
    private CacheManager mCacheManager;
    private RequestDispatcher.RequestContext mRequestContext;
    private RequestDispatcher mRequestDispatcher;

    private static boolean sHasSetServerVersion = false;

    public RequestManager() {
      mClientContext = null;
    }


    public RequestManager(VendingApplication.ApiClientContext clientContext,
                          GoogleHttpClient googleHttpClient,
                          CacheManager cacheManager) {
        mClientContext = clientContext;
        mGoogleHttpClient = googleHttpClient;
        reset();
        mCacheManager = cacheManager;
        mRequestDispatcher = new RequestDispatcher(mClientContext,
                        mGoogleHttpClient, mCacheManager);
    }

    /**
     * Queues a request with the manager.
     *
     * @param responseListener the listener that we would like to invoke
     *   when this response comes back.
     * @param request the request that we should use to fetch the response.
     * @param response an associated empty response that we will populate
     *   with data later.
     */
    public synchronized BatchRequest addRequest(ResponseListener responseListener,
        BaseRequest request, BaseResponse response, boolean canPostponeRefresh) {
      BatchRequest batchRequest =
          new BatchRequest(responseListener, request, response, canPostponeRefresh);
      addRequest(batchRequest);
      return batchRequest;
    }

    /**
     * The lists are created lazily, because reset sets them back to null after each batch.
     */
    public synchronized void addRequest(BatchRequest request) {
        if (mRequests == null) {
            mRequests = new ArrayList<BatchRequest>();
            mNotifiedRequests = new ArrayList<BatchRequest>();
        }
        // The listener's earlier response is cleared whenever the request is queued, including
        // when a failed request is queued again.
        request.getListener().clearResponse();
        mRequests.add(request);
    }

    public synchronized boolean doRequestsFromCache(boolean neverCalledServerBefore) {

        boolean completedRequests;
        // An absent or empty queue counts as fully completed, so callers see true and nothing is
        // dispatched.
        if (mRequests == null || mRequests.isEmpty()) {
            completedRequests = true;
        } else {
            // The context is stored on the manager so doRequests can later ask whether everything
            // was served from cache.
            mRequestContext = mRequestDispatcher.createContext(mRequests);
            mRequestDispatcher.performRequestsFromCache(mRequestContext, neverCalledServerBefore);
            mIsProcessedFromCache = true;

            // If a request has been successfully processed, notify the listener immediately.
            for (BatchRequest request : mRequests) {
                // Listeners whose cached response already counts as successful are told at once
                // and remembered, so the network pass does not notify them a second time.
                boolean ok = isResponseSuccessful(request.getBaseResponse());
                if (ok) {
                    request.getListener().onResponse(request, true);
                    mNotifiedRequests.add(request);
                }
            }

            // True only when the dispatcher served every request from cache or allowed it to be
            // postponed.
            completedRequests = mRequestContext.isAllCachedOrPostponed();

            // kick off another asynchronous request to the server
            // if the RequestDispatcher told us to do so.
            if (mRequestContext.isAsyncRequestNeeded()) {
              (new AsynchTaskDoRequestsOverNetwork(mRequests, mNotifiedRequests, mRequestContext)).
                  execute();
              // The background task keeps its own references to the current lists and context;
              // reset detaches them so new requests start a fresh batch while the task runs.
              reset();
            } else if (completedRequests) {
              reset();
            }
        }
        return completedRequests;
    }

    public synchronized void doRequests() throws ApiException, IOException {
        // If the request has not been processed from the cache, do it now.
        if (!mIsProcessedFromCache) {
          // Passing true tells the cache pass that the server has never been called before.
          doRequestsFromCache(true);
        }

        // Initiate requests over the network if all requests
        // have not been serviced from cache
        if (mRequests != null && !mRequests.isEmpty() &&
            !mRequestContext.isAllCachedOrPostponed()) {
          // This runs in the calling thread and is not best effort, so failures are queued again
          // and surface as an exception.
          doRequestsOverNetwork(mRequests, mNotifiedRequests, mRequestContext, false);
        }
    }

    /**
     * Runs a best-effort network pass for a batch that the cache pass handed off; errors are only
     * logged and failed requests are never queued again.
     */
    private class AsynchTaskDoRequestsOverNetwork extends AsynchTask {

      private final ArrayList<BatchRequest> mRequests;
      private final RequestDispatcher.RequestContext mRequestContext;
      protected ArrayList<BatchRequest> mNotifiedRequests;

      public AsynchTaskDoRequestsOverNetwork(ArrayList<BatchRequest> requests,
                                             ArrayList<BatchRequest> notifiedRequests,
                                             RequestDispatcher.RequestContext requestContext) {
        mRequests = requests;
        mNotifiedRequests = notifiedRequests;
        mRequestContext = requestContext;
      }


      @Override
      public void doTask() {
        try {
          doRequestsOverNetwork(mRequests, mNotifiedRequests, mRequestContext, true);
        } catch (ApiException e) {
          Log.w(e.toString());
        } catch (IOException e) {
          Log.w(e.toString());
        }
      }

      @Override
      public void onException(Throwable t) {
        Log.w(t.toString());
      }
    }

    /**
     * When isBestEffort is false, the queue is reset after dispatch and each failed request is
     * added back, so a later doRequests retries only those requests.
     */
    private void doRequestsOverNetwork(ArrayList<BatchRequest> requests,
        ArrayList<BatchRequest> notifiedRequests, RequestDispatcher.RequestContext requestContext,
        boolean isBestEffort) throws ApiException, IOException {
      boolean allOk = true;

      mRequestDispatcher.performRequests(requestContext);

      // A non-best-effort run clears the queue; failed requests are queued again below.
      if (!isBestEffort) {
        reset();
      }

      for (BatchRequest request : requests) {
        // Only the first response with properties seen in the process sets the server version,
        // because the flag is static; responses without properties are skipped.
        setServerVersion(request);
        boolean ok = isResponseSuccessful(request.getBaseResponse());
        allOk = allOk && ok;
        if (ok) {
          // Skips requests already notified from cache, so each listener hears about a request at
          // most once per batch.
          if (!notifiedRequests.contains(request)) {
            request.getListener().onResponse(request, false);
          }
        } else if (!isBestEffort) {
          addRequest(request);
        }
      }

      // This is thrown only after every listener has been notified and every failed request has
      // been queued again.
      if (!allOk && !isBestEffort) {
        throw new ServiceFailureException("Some requests failed on the server.");
      }

    }

    public synchronized void reset() {
        // Clear the queued requests and the state of the current batch.
        mRequests = null;
        mNotifiedRequests = null;
        mIsProcessedFromCache = false;
        mRequestContext = null;
    }

    /**
     * A response without properties counts as failed. USER_INPUT_ERROR counts as success because
     * the server did handle the request.
     */
    private boolean isResponseSuccessful(BaseResponse baseResponse) {
      boolean isOk;
      ResponseProperties props = baseResponse.getResponseProperties();
      if (props == null) {
        isOk = false;
      } else {
        ResponseProperties.ResultType resultType = props.getResult();
        if (resultType == ResponseProperties.ResultType.INTERNAL_SERVICE_ERROR ||
            resultType == ResponseProperties.ResultType.BAD_REQUEST) {
          isOk = false;
        } else if (resultType == ResponseProperties.ResultType.OK ||
            resultType == ResponseProperties.ResultType.NOT_MODIFIED ||
            resultType == ResponseProperties.ResultType.USER_INPUT_ERROR) {
          isOk = true;
        } else {
          // Any result type not listed above is rejected instead of being treated as success or
          // failure.
          throw new IllegalArgumentException("Cannot handle this result type: ");
        }
      }
      return isOk;
    }

    /**
     * Sets the expected server version to the first one we see.
     */
    private void setServerVersion(BatchRequest request) {
      ResponseProperties props = request.getBaseResponse().getResponseProperties();
      if (!sHasSetServerVersion && props != null) {
        sHasSetServerVersion = true;
        mClientContext.setServerVersion(props.getServerVersion());
      }
    }

    /**
     * A listener that receives a response and does what it must.
     */
    public interface ResponseListener {
        /**
         * This is called when the request is queued, before any response is
         * dispatched to the listener.
         */
        public void clearResponse();

        /**
         * Handles a fetched response that was requested.
         *
         * @param isFromCache whether this is a cached response or not.
         */
        public void onResponse(BatchRequest request, boolean isFromCache);
    }

    /**
     * Wrapper around each request so we can match it against the response it
     * received.
     */
    public static class BatchRequest {

      private final ResponseListener mListener;
      private final BaseRequest mBaseRequest;
      private final BaseResponse mBaseResponse;
      private final boolean mRequiresSsl;
      private final boolean mUsesSecureToken;
      private final NameValuePair[] mPostParameters;
      private final String mEfeEncryptedFields;
      private final boolean mCanPostponeRefresh;

      public BatchRequest(ResponseListener listener, BaseRequest baseRequest,
          BaseResponse baseResponse, boolean canPostponeRefresh) {
        this(listener, baseRequest, baseResponse, false, false, canPostponeRefresh);
      }

      public BatchRequest(ResponseListener listener, BaseRequest baseRequest,
          BaseResponse baseResponse, boolean requiresSsl, boolean usesSecureToken,
          boolean canPostponeRefresh) {
        this(listener, baseRequest, baseResponse, requiresSsl, usesSecureToken,
                null, null, canPostponeRefresh);
      }

      public BatchRequest(ResponseListener listener, BaseRequest baseRequest,
          BaseResponse baseResponse, boolean requiresSsl, boolean usesSecureToken,
          NameValuePair[] postParameters, String efeEncryptedFields, boolean canPostponeRefresh) {
          // The listener may be null here, but addRequest calls it without a check.
          if (baseRequest == null) {
            throw new NullPointerException("baseRequest cannot be null.");
          }
          if (baseResponse == null) {
            throw new NullPointerException("baseResponse cannot be null.");
          }

          this.mListener = listener;
          this.mBaseRequest = baseRequest;
          this.mBaseResponse = baseResponse;
          // Requests with efeEncryptedFields, or whose base request asks
          // for it, also require SSL.
          this.mRequiresSsl = requiresSsl || (efeEncryptedFields != null)
              || baseRequest.requiresSsl();
          this.mUsesSecureToken = usesSecureToken;
          this.mPostParameters = postParameters;
          this.mEfeEncryptedFields = efeEncryptedFields;
          this.mCanPostponeRefresh = canPostponeRefresh;
      }

      public boolean isCanPostponeRefresh() {
        return mCanPostponeRefresh;
      }

      public ResponseListener getListener() {
        return mListener;
      }

      public BaseRequest getBaseRequest() {
        return mBaseRequest;
      }

      public BaseResponse getBaseResponse() {
        return mBaseResponse;
      }

      public boolean requiresSsl() {
        return mRequiresSsl;
      }

      public boolean usesSecureToken() {
        return mUsesSecureToken;
      }

      public boolean isBillingRequest() {
        return mBaseRequest.getRequestType() == BaseRequest.RequestType.BILLING_REQUEST;
      }

      public boolean altRequestSuggest() {
        return mBaseRequest.getRequestType() == BaseRequest.RequestType.SUGGEST_REQUEST;
      }

      public boolean isLicensing() {
        return mBaseRequest.getRequestType() == BaseRequest.RequestType.LICENSE_REQUEST;
      }

      public NameValuePair[] getPostParameters() {
        return mPostParameters;
      }

      public String getEfeEncryptedFields() {
        return mEfeEncryptedFields;
      }

      public boolean requiresEfe() {
        return (mEfeEncryptedFields != null);
      }
    }
}
