/*
 * Batches several API requests into one protobuf wrapper, serves what it can from the cache, and
 * sends the rest as a single Base64 form POST whose gzipped protobuf reply is split back into
 * per-request responses. A RequestContext is built once per batch and holds per-request cache
 * state that the cache pass writes and the network pass reads. The cache pass must run first so
 * that each missed request has added its group to the wrapper; performRequests runs it if it has
 * not run yet. Reply groups are matched to requests by position, skipping fresh cache hits, and
 * results and prefetched bundles are written back to the cache. A pending-notification block in
 * the reply may reset an alarm and send ordered broadcasts.
 */
package com.market.market11.api;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.VendingApplication;
import com.market.market11.cache.CacheManager;
import com.market.market11.cache.Cacheable;
import com.market.market11.model.ApiDefsMessageTypes;
import com.market.market11.model.AppData;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.AssetResponse;
import com.market.market11.model.BaseRequest;
import com.market.market11.model.BaseResponse;
import com.market.market11.model.DataMessage;
import com.market.market11.model.PendingNotifications;
import com.market.market11.model.PrefetchedBundle;
import com.market.market11.model.RequestProperties;
import com.market.market11.model.ResponseProperties;
import com.market.market11.util.AlarmService;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Serializes multiple requests, and initiates the HTTP request to the server.
 */
public class RequestDispatcher {

    /**
     * Supplies the request properties, the Android context and the cookie store used on every
     * call.
     */
    private final VendingApplication.ApiClientContext mClientContext;
    private HttpClient mHttpClient;
    /**
     * Read in populateFromCache and written by writeCache and the asset prefetch path.
     */
    private CacheManager mCacheManager;

    public RequestDispatcher(VendingApplication.ApiClientContext clientContext, HttpClient httpClient,
            CacheManager cacheManager) {
        mClientContext = clientContext;
        mHttpClient = httpClient;
        mCacheManager = cacheManager;
    }

    /**
     * Request states are sized to this list, so a context belongs to this one batch.
     */
    public RequestContext createContext(List<RequestManager.BatchRequest> batchRequests) {
        return new RequestContext(batchRequests);
    }

    /**
     * Attempts to populate all of the given requests from cache. If any requests
     * are not cached, a group is added to the outer request.
     */
    public void performRequestsFromCache(RequestContext context, boolean checkDiskToo) {
        // Stays true only if every miss can have its refresh postponed, either by the cache result
        // or by the batch request.
        boolean allCachedOrPostponed = true;
        // Set on any miss; together with allCachedOrPostponed it decides isAsyncRequestNeeded.
        boolean requireRpc = false;
        int numRequests = context.batchRequests.size();

        for (int i = 0; i < numRequests; i++) {
            RequestManager.BatchRequest batchRequest = context.batchRequests.get(i);
            BaseRequest baseRequest = batchRequest.getBaseRequest();
            BaseResponse baseResponse = batchRequest.getBaseResponse();

            RequestState requestState = context.requestStates[i];
            // Both populateFromCache and readResponses depend on this flag.
            requestState.cacheable = (baseRequest instanceof Cacheable);

            // A miss includes expired entries, even when stale data was already loaded into the
            // response.
            if (!populateFromCache(baseRequest, baseResponse, requestState, checkDiskToo)) {
                // If at least one doesn't have the option to be postponed,
                // then we'll make an immediate async request.
                if (!requestState.canPostponeRefresh && !batchRequest.isCanPostponeRefresh()) {
                    allCachedOrPostponed = false;
                }
                requireRpc = true;
                // Groups are added in list order, which readResponses relies on to pair reply
                // groups with requests.
                baseRequest.createAndAddRequestGroup(context.requestWrapper);
            }
        }

        context.allCachedOrPostponed = allCachedOrPostponed;
        context.requireRpc = requireRpc;
        // Lets performRequests skip a second cache pass, which would add the groups to the wrapper
        // again.
        context.isProcessedFromCache = true;
    }

    /**
     * Performs the requests; caches results for cacheable requests.
     */
    public void performRequests(RequestContext context)
            throws ApiException, IOException {

        // A context already processed by a memory-only pass is not checked against disk again.
        if (!context.isProcessedFromCache) {
            performRequestsFromCache(context, true); // also checks the disk cache
        }

        // performRequestsOverNetwork runs regardless of requireRpc; no check of whether a call is
        // needed is made here.
        performRequestsOverNetwork(context);
    }

    /**
     * Creates the HTTP request and executes it.
     */
    private void performRequestsOverNetwork(RequestContext context)
            throws ApiException, IOException {
        Log.start("performRequestsOverNetwork()");
        long startTime = SystemClock.uptimeMillis();
        ProtoBuf responseWrapper = null;

        // Fetched on each call so that this batch's secure-token choice is applied.
        context.requestProperties = mClientContext.getRequestProperties(
                context.usesSecureToken);
        // Field 1: request properties
        context.requestWrapper.setProtoBuf(1,
                context.requestProperties.getProtoBuf());
        // The endpoint depends on the context flags; buildURI sets their precedence.
        URI uri = buildURI(context);
        HttpPost post = new HttpPost(uri);
        HttpEntity entity = null;

        try {
            // Serialized after field 1 is set, so the request properties travel with the groups.
            byte[] message = context.requestWrapper.toByteArray();
            // A URL-safe alphabet with no padding or line breaks keeps the payload usable as a
            // single form value.
            String base64Message = Base64.encodeToString(message, Base64.NO_PADDING |
                    Base64.NO_WRAP | Base64.URL_SAFE);
            NameValuePair[] postParams = buildPostParameters(context.postParams, base64Message);
            HttpEntity requestEntity = new UrlEncodedFormEntity(Arrays.asList(postParams));
            post.setEntity(requestEntity);

            HttpContext httpContext = getHttpContext();
            // Cookies from the client context are shared with this exchange through the HTTP
            // context.
            HttpResponse response = mHttpClient.execute(post, httpContext);
            int code = response.getStatusLine().getStatusCode();
            entity = response.getEntity();

            // Any non-200 status throws before the body is parsed; the finally block still
            // consumes the entity.
            throwException(uri, code);

            responseWrapper = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
            // The body is read as gzip, so a body without a gzip header fails with an IOException.
            InputStream is = new GZIPInputStream(entity.getContent());
            responseWrapper.parse(is);

            // Field 1: response groups
            if (!responseWrapper.has(1)) {
                throw new ApiException("Response wrapper does not contain any responses.");
            }

            // Runs before notification handling, so a backend error in any group means
            // notifications are not processed.
            readResponses(context.batchRequests, responseWrapper,
                    context.requestStates);

            // Field 38: pending notifications
            if (responseWrapper.has(38)) {
                ProtoBuf pendingNotifications = responseWrapper.getProtoBuf(38);
                // Notifications are broadcast only when the request went over https.
                boolean secureLog = post.getURI().getScheme().equals("https");
                handlePendingNotifications(pendingNotifications, secureLog);
            }
        } catch (IOException e) {
            // Only IOExceptions are logged here before being rethrown; ApiException passes through
            // unlogged.
            Log.w("IOException while performing API request: " + e.getMessage());
            throw e;
        } finally {
            // Release any content left unread by the GZIPInputStream.
            if (entity != null) {
                entity.consumeContent();
            }
            // Timing and size are logged on success and failure alike; size is 0 when no response
            // wrapper was created, as on a non-200 status.
            long endTime = SystemClock.uptimeMillis();
            String logId = "net:" + Log.getRequestLabel(context.requestWrapper);
            int requestSize = (responseWrapper == null) ? 0 : responseWrapper.getDataSize();
            Log.logElapsedBytes(startTime, endTime, logId, requestSize);
            Log.endBytes(requestSize, "performRequestsOverNetwork() " + logId);
        }
    }

    /**
     * Applies the server's pending-notification block: schedules or cancels the alarm, then, only
     * when secureLog is true, turns each notification into an ordered broadcast.
     */
    private void handlePendingNotifications(ProtoBuf pendingNotificationsPb, boolean secureLog) {
        Context context = mClientContext.getContext();
        PendingNotifications pendingNotifications
                = new PendingNotifications(pendingNotificationsPb);

        // Adjust the next alarm.
        if (pendingNotifications.hasNextCheckMillis()) {
            long nextCheckTime = pendingNotifications.getNextCheckMillis();
            // A positive time sets the alarm, while zero or a negative value cancels it; if the
            // field is absent, the alarm is left alone.
            if (nextCheckTime > 0) {
                AlarmService.setMarketAlarm(context, nextCheckTime);
            } else {
                AlarmService.cancelMarketAlarm(context);
            }
        }

        // Over a secure connection, generate broadcasts for all the pending notifications.
        if (secureLog) {
            int numNotification = pendingNotifications.getNumNotifications();
            for (int i = 0; i < numNotification; ++i) {
                DataMessage message = pendingNotifications.getNotification(i);
                String category = message.getCategory();
                // Send the broadcast only to the receiver found in the given package.
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                // The notification's category picks which receiver gets it.
                intent.addCategory(category);
                // Resolves the intent against receivers in the given package; null means none
                // matched, and only that notification is skipped.
                intent = Util.findReceiverName(context,
                        "com.market.market11", intent);
                if (intent == null) {
                    Log.w("Cannot find receiver for intent category: " + category);
                } else {
                    int numKeyValues = message.getNumAppData();
                    for (int j = 0; j < numKeyValues; ++j) {
                        AppData appData = message.getAppData(j);
                        String key = appData.getKey();
                        String value = appData.getValue();
                        // Each app data pair becomes a string extra; a repeated key keeps the last
                        // value.
                        intent.putExtra(key, value);
                    }
                    // Sent without requiring a receiver permission.
                    context.sendOrderedBroadcast(intent, null);
                }
            }
        }
    }

    /**
     * A new HTTP context is built per request but shares the client context's cookie store, so
     * cookies persist across calls.
     */
    private HttpContext getHttpContext() {
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, mClientContext.getCookieStore());
        return httpContext;
    }

    /**
     * Reads each response group from the response wrapper.
     */
    private void readResponses(
            List<RequestManager.BatchRequest> batchRequests, ProtoBuf responseWrapper,
            RequestState[] requestStates)
            throws ApiException {
        // Groups exist only for requests that went over the wire, so offset counts groups
        // separately from the request index i.
        int numRequests = batchRequests.size();
        int offset = 0;
        for (int i = 0; i < numRequests; i++) {
            RequestState requestState = requestStates[i];

            // Fresh cache hits added no group and must be skipped to keep offset aligned. For
            // example, with A a fresh hit, B a miss and C expired, B reads group 0 and C reads
            // group 1.
            if (requestState.isCached && !requestState.isExpired) {
                continue;
            }

            BaseRequest baseRequest = batchRequests.get(i).getBaseRequest();
            BaseResponse baseResponse = batchRequests.get(i).getBaseResponse();

            // Pairs with the order in which groups were added during the cache pass.
            ProtoBuf group = responseWrapper.getProtoBuf(1, offset);
            offset++;

            // Use a new response for expired requests whose refresh could be
            // postponed, since the original already holds the cached data.
            if (requestState.isExpired && requestState.canPostponeRefresh) {
                // Reading into a copy leaves the stale data already loaded into the original
                // response untouched.
                baseResponse = new BaseResponse(baseResponse);
            }
            baseResponse.readFromResponseGroup(group);
            ResponseProperties properties = baseResponse.getResponseProperties();
            ResponseProperties.ResultType result = properties.getResult();

            // Results not listed below match no case and continue like OK.
            switch (result) {
                case OK:
                    // Do nothing...
                    break;
                // The reply carries no body, so the cached proto saved by populateFromCache is
                // read back in and becomes the group to re-cache, with the properties the response
                // now holds.
                case NOT_MODIFIED:
                    if (requestState.cacheable) {
                        // Read cached proto into fields.
                        baseResponse.readFromResponseGroup(requestState.possiblyExpiredProto);
                        // Use parent properties.
                        properties = baseResponse.getResponseProperties();
                        group = requestState.possiblyExpiredProto;
                    }
                    break;
                // Either backend error aborts the whole batch, including groups not yet read.
                case BAD_REQUEST:
                case INTERNAL_SERVICE_ERROR:
                    throw new ApiException("Error from backend. Request="
                            + baseRequest.getClass().getName()
                            + ", Response=" + result);
            }

            // For NOT_MODIFIED this rewrites the earlier cached proto; otherwise the fresh group
            // is stored.
            if (requestState.cacheable) {
                writeCache(baseRequest, group, properties);
            }

            // Extra responses bundled by the server are cached so that later requests can hit
            // them.
            List<PrefetchedBundle> prefetches = baseResponse.getPrefetchedBundles();

            if (prefetches != null) {
                Iterator<PrefetchedBundle> prefetchIter = prefetches.iterator();
                while (prefetchIter.hasNext()) {
                    cachePrefetchedBundle(prefetchIter.next());
                }
            }
        }
    }

    /**
     * Cacheable requests are stored like normal responses, and ASSET bundles go to the asset
     * cache; any other bundle is dropped.
     */
    private void cachePrefetchedBundle(PrefetchedBundle prefetchedBundle) {
        if (prefetchedBundle.getRequest() instanceof Cacheable) {
            BaseResponse response = prefetchedBundle.getResponse();
            writeCache(prefetchedBundle.getRequest(),
                    prefetchedBundle.getResponseGroup(),
                    response.getResponseProperties());
        } else if (prefetchedBundle.getRequestType()
                == PrefetchedBundle.RequestType.ASSET) {
            // The casts rely on an ASSET bundle holding asset request and response classes.
            AssetRequest assetRequest = (AssetRequest) prefetchedBundle.getRequest();
            AssetResponse response = (AssetResponse) prefetchedBundle.getResponse();
            AssetService.cacheAssets(mCacheManager, assetRequest,
                    response.getResponseProperties(), response.getAssets());
        }
    }

    /**
     * Builds the collection of parameters to be sent to the server in the POST
     * request. The system parameters -- api version and the protobuffer
     * containing the requests -- are added first. If the appRequestData
     * parameter is non-null, it will be appended to the array.
     *
     * @param appRequestData any parameters set directly by the application; may
     *            be null
     * @param protoData the Base64-encoded protobuf data containing the
     *            application requests
     * @return an array of parameters suitable to pass to a
     *         {@link UrlEncodedFormEntity}
     */
    private NameValuePair[] buildPostParameters(
            NameValuePair[] appRequestData, String protoData) {
        // Null or empty app data gives just the two system parameters. For example, three app
        // params give an array of five, with the app params at indexes 2 to 4.
        int numAppParams = (appRequestData != null) ? appRequestData.length : 0;
        NameValuePair[] postParams = new NameValuePair[2 + numAppParams];
        // Protocol version 2, the same number named in the version error in throwException.
        postParams[0] = new BasicNameValuePair("version",
                Integer.toString(2));
        postParams[1] = new BasicNameValuePair("request", protoData);
        if (numAppParams > 0) {
            System.arraycopy(appRequestData, 0, postParams, 2,
                    numAppParams);
        }
        return postParams;
    }

    /**
     * Throws an ApiException given the status code.
     */
    private void throwException(URI uri, int statusCode)
            throws ApiException {
        // Only 200 passes. 403 maps to an auth failure and 400 and 505 to fatal errors; anything
        // else, including other 2xx codes, becomes a generic ApiException naming the URI.
        if (statusCode == HttpStatus.SC_OK) {
            return;
        } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
            throw new AuthFailureException();
        } else if (statusCode == HttpStatus.SC_BAD_REQUEST) {
            throw new FatalCommunicationException("Sent a bad request.");
        } else if (statusCode == HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED) {
            throw new FatalCommunicationException(
                    "Server does not support this protocol version: 2");
        } else {
            throw new ApiException("HTTP " + statusCode + " for " + uri);
        }
    }

    /**
     * Returns a URI for the given state.
     */
    private URI buildURI(RequestContext context) {
        // Flags are checked in a fixed order, so a batch that is both licensing and billing goes
        // to the licensing endpoint.
        try {
            if (context.isLicensing) {
                return new URI("https://market-server.example/market/licensing/LicenseRequest");
            } else if (context.altRequestSuggest) {
                return new URI("https://market-server.example/vending/suggest/SuggRequest");
            } else if (context.efeEncryptedFields != null) {
                StringBuilder uriString = new StringBuilder(
                        "https://market-server.example/vending/api/efeApiRequest");
                // The EFE value is appended as given; if the result is not a valid URI, the
                // URISyntaxException becomes an IllegalArgumentException below.
                uriString.append('?').append("s7e")
                        .append('=').append(context.efeEncryptedFields);
                return new URI(uriString.toString());
            } else if (context.isBillingRequest) {
                // Posting to Billing Proxy
                return new URI("https://market-server.example/vending/billing/ApiRequest");
            } else if (context.requiresSsl) {
                return new URI("https://market-server.example/vending/api/ApiRequest");
            } else {
                return new URI("https://market-server.example/vending/api/ApiRequest");
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Could not build URI.", e);
        }
    }

    /**
     * Both callers check for Cacheable before calling. The etag and the two max-age values come
     * from the response properties, and the third argument is null.
     */
    private void writeCache(BaseRequest cacheable,
            ProtoBuf response, ResponseProperties properties) {
        mCacheManager.put((Cacheable) cacheable, response, null,
                properties.getEtag(), properties.getMaxAge(),
                properties.getMaxAgeConsumable());
    }

    /**
     * Fills the response from the cache where possible. Returns true if the
     * cached result can be used as is.
     */
    private boolean populateFromCache(BaseRequest baseRequest, BaseResponse response,
            RequestState requestState, boolean checkDiskToo) {
        // Non-cacheable requests always count as misses.
        if (!requestState.cacheable) {
            return false;
        }
        CacheManager.CacheResult result = mCacheManager.get(
                (Cacheable) baseRequest, checkDiskToo);
        if (result == null) {
            // No cached response for this request.
            return false;
        }
        // Recorded for any hit, expired or not, because readResponses uses isCached and isExpired
        // to decide whether a group is waiting.
        requestState.isCached = true;
        requestState.isExpired = result.isExpired;
        requestState.canPostponeRefresh = result.canPostponeRefresh;

        // Expired but postponable: the stale data fills the response now, and a conditional
        // refresh is sent with the etag, so this returns false with the response already filled.
        if (result.isExpired && result.canPostponeRefresh) {
            // Mark for potential refresh. Need to load response to prefetch.
            baseRequest.getRequestSpecificProperties().setIfNoneMatch(result.etag);
            response.readFromResponseGroup(result.protoBuf);
            requestState.possiblyExpiredProto = result.protoBuf;
            return false; // Not using result.
        } else if (result.isExpired) {
            // Mark for potential refresh.
            requestState.possiblyExpiredProto = result.protoBuf;
            // Expired and not postponable: the response stays empty, and only the proto and etag
            // are kept for a possible not-modified reply.
            baseRequest.getRequestSpecificProperties().setIfNoneMatch(result.etag);
            return false; // Not using result.
        }

        // Fresh hit: the response is filled now and no group is sent.
        response.readFromResponseGroup(result.protoBuf);
        return true;
    }

    /**
     * Cache state for a single request.
     */
    private static class RequestState {
        /**
         * Set only by populateFromCache when the cache returned an entry.
         */
        boolean isCached;
        boolean isExpired;
        boolean canPostponeRefresh;
        /**
         * True when the request implements Cacheable; recomputed on each cache pass.
         */
        boolean cacheable;
        /** holds either a valid or expired proto */
        ProtoBuf possiblyExpiredProto;
    }

    /**
     * Per-batch state: flags merged from all requests, the wrapper that gathers the groups, and
     * the results of the cache pass.
     */
    public static class RequestContext {
        private boolean allCachedOrPostponed;
        private boolean requireRpc;
        private boolean isProcessedFromCache;
        private List<RequestManager.BatchRequest> batchRequests;
        private RequestState[] requestStates;
        private boolean usesSecureToken;
        private boolean requiresSsl;
        private boolean altRequestSuggest;
        private boolean isLicensing;
        private String efeEncryptedFields;
        private NameValuePair[] postParams;
        private boolean isBillingRequest;
        private ProtoBuf requestWrapper;
        private RequestProperties requestProperties;

        /**
         * A flag raised by any request applies to the whole batch. At most one request may carry
         * EFE fields and at most one may carry POST parameters; a second of either throws
         * IllegalStateException.
         */
        private RequestContext(List<RequestManager.BatchRequest> requests) {
            batchRequests = requests;
            requestStates = new RequestState[requests.size()];

            for (int i = 0; i < requestStates.length; i++) {
                RequestManager.BatchRequest request = requests.get(i);
                if (request.usesSecureToken()) {
                    usesSecureToken = true;
                }
                if (request.requiresSsl()) {
                    requiresSsl = true;
                }
                if (request.altRequestSuggest()) {
                    altRequestSuggest = true;
                }
                if (request.isBillingRequest()) {
                    isBillingRequest = true;
                }
                if (request.isLicensing()) {
                    isLicensing = true;
                }
                requestStates[i] = new RequestState();
                if (request.requiresEfe()) {
                    if (efeEncryptedFields != null) {
                        throw new IllegalStateException("Only one request with EFE " +
                                "encrypted fields supported per batch.");
                    }
                    efeEncryptedFields = request.getEfeEncryptedFields();
                }
                if (request.getPostParameters() != null) {
                    if (postParams != null) {
                        throw new IllegalStateException("Only one request with POST" +
                                " parameter supported per batch.");
                    }
                    postParams = request.getPostParameters();
                }
            }

            // A secure token forces SSL even if no request asked for it.
            if (usesSecureToken) {
                requiresSsl = true;
            }

            // Starts empty; groups are added in the cache pass and properties in the network pass.
            requestWrapper = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO);
        }

        /**
         * True only after a cache pass found misses whose refresh can all be postponed; false
         * before any cache pass, since both flags start false.
         */
        public boolean isAsyncRequestNeeded() {
            return allCachedOrPostponed && requireRpc;
        }

        public boolean isAllCachedOrPostponed() {
            return allCachedOrPostponed;
        }
    }
}
