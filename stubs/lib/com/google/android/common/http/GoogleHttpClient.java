// Stand-in for the maker's HTTP client: a real Apache HttpClient with a thread-safe connection
// pool, the given user agent and no transparent gzip decoding. It applies the Gservices `url:`
// rules ("<from> rewrite <to>"), so one setting can point the app's URLs at another server.
package com.google.android.common.http;

import android.content.Context;

import com.google.android.gsf.Gservices;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.URI;

@SuppressWarnings("deprecation")
public class GoogleHttpClient extends DefaultHttpClient {

    private final Context mContext;

    /**
     * gzipCapable is ignored, so requests never ask for gzip; in the maker's client it turns gzip
     * on.
     */
    public GoogleHttpClient(Context context, String appAndVersion, boolean gzipCapable) {
        super(new PoolingClientConnectionManager());
        mContext = context;
        HttpProtocolParams.setUserAgent(getParams(), appAndVersion);
    }

    @Override
    public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException {
        String url = request.getURI().toString();
        String rewritten = rewrite(url);
        if (rewritten.equals(url)) {
            return super.execute(request, context);
        }
        // The caller's request keeps its own URI; a wrapper goes to the rewritten one.
        RequestWrapper wrapper;
        try {
            wrapper = request instanceof HttpEntityEnclosingRequest
                    ? new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request)
                    : new RequestWrapper(request);
        } catch (ProtocolException e) {
            throw new IOException(e);
        }
        wrapper.setURI(URI.create(rewritten));
        return super.execute(wrapper, context);
    }

    /** The URL after the first `url:` rule whose source starts it. */
    private String rewrite(String url) {
        for (String rule : Gservices.getStringsByPrefix(mContext.getContentResolver(), "url:")
                .values()) {
            String[] pieces = rule.split(" ", 3);
            if (pieces.length == 3 && "rewrite".equals(pieces[1]) && url.startsWith(pieces[0])) {
                return pieces[2] + url.substring(pieces[0].length());
            }
        }
        return url;
    }
}
