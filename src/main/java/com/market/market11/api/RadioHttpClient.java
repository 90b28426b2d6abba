package com.market.market11.api;

import android.content.Context;

import com.market.market11.compat.GoogleHttpClient;
import com.market.market11.util.Util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import java.io.IOException;

/**
 * Posts requests to a mobile carrier's web server. It shares the app's HTTP client, so its
 * connection pool and timeouts apply here too.
 */
public class RadioHttpClient {

    /** The largest response body that is read. */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /**
     * Only this status together with a numeric Retry-After header becomes a RetryAfterIOException.
     */
    private static final int HTTP_SERVICE_UNAVAILABLE = 503;

    private final GoogleHttpClient mHttpClient;

    /**
     * Thrown when the carrier asks to be called again later.
     */
    @SuppressWarnings("serial")
    public static class RetryAfterIOException extends IOException {

        private final long mRetryAfterSeconds;

        public RetryAfterIOException(long retryAfterSeconds) {
            super("Retry after " + retryAfterSeconds + " seconds");
            mRetryAfterSeconds = retryAfterSeconds;
        }

        public long getRetryAfterSeconds() {
            return mRetryAfterSeconds;
        }
    }

    /**
     * The context is not kept.
     */
    public RadioHttpClient(Context context, GoogleHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    /**
     * Posts the content to the url and returns the response body.
     *
     * @throws RetryAfterIOException when the server answers 503 with a Retry-After delay
     * @throws IOException on any other failure or a non-200 answer
     */
    public String execute(String url, String content, String contentType) throws IOException {
        HttpPost post = new HttpPost(url);
        // The body is always encoded as UTF-8. The next line replaces the type that StringEntity
        // set, so any charset must be spelled out in contentType.
        StringEntity entity = new StringEntity(content, "UTF-8");
        entity.setContentType(contentType);
        post.setEntity(entity);
        HttpResponse response = mHttpClient.execute(post);
        HttpEntity body = response.getEntity();
        try {
            int status = response.getStatusLine().getStatusCode();
            Header retryAfter = response.getFirstHeader("Retry-After");
            if (status == HTTP_SERVICE_UNAVAILABLE && retryAfter != null
                    && retryAfter.getValue().trim().matches("[0-9]+")) {
                throw new RetryAfterIOException(Long.parseLong(retryAfter.getValue().trim()));
            }
            if (status != 200 || body == null) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return Util.streamToString(body.getContent(), MAX_RESPONSE_BYTES, "UTF-8");
        } finally {
            if (body != null) {
                // This runs on every path, including the throws, so the connection goes back to
                // the shared client's pool.
                body.consumeContent();
            }
        }
    }
}
