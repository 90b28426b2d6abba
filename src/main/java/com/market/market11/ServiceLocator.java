/*
 * Holds process-wide singletons in static fields. init stores the application and eagerly builds
 * the asset downloader, notification manager and cache manager. The databases, HTTP clients and
 * request runners are built lazily on first request under the class lock. Getters return null
 * until init has run. The radio client and the request runner both go through getGoogleHttpClient,
 * so they share one client and its connection settings. reset clears most fields and tears down
 * LocalDbSyncService and LocalAssetCache so init can be called again.
 */
package com.market.market11;

import android.app.Application;
import android.content.pm.PackageManager;

import com.market.market11.api.BillingDatabase;
import com.market.market11.api.LocalAssetDatabase;
import com.market.market11.api.RadioHttpClient;
import com.market.market11.api.RequestManager;
import com.market.market11.cache.CacheManager;
import com.market.market11.cache.CacheManagerImpl;
import com.market.market11.compat.GoogleHttpClient;
import com.market.market11.model.LocalAssetCache;
import com.market.market11.util.GservicesValue;
import com.market.market11.util.Log;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServiceLocator {

    /**
     * Guard for one-time setup: init throws while it is true, and reset sets it back to false.
     */
    private static boolean isInitialized = false;

    private static AssetDownloader sAssetDownloader;
    private static VendingApplication sApplication;
    private static LocalAssetDatabase sLocalAssetDatabase;
    private static BillingDatabase sBillingDatabase;
    private static VendingNotificationManager sNotificationManager;
    private static GoogleHttpClient sGoogleHttpClient;
    private static CacheManager sCacheManager;
    private static AsynchRequestRunner sAsynchRequestRunner;
    private static AsynchRequestRunner sAsynchTaskRunner;
    private static RadioHttpClient sRadioHttpClient;

    /**
     * Boolean setting read by key "vending.disable_ssl_cert_check", with false as its default.
     */
    public static final GservicesValue<Boolean> PREF_DISABLE_SSL_CERT_CHECK =
            GservicesValue.value("vending.disable_ssl_cert_check", false);

    /**
     * Must be called exactly once before any getter is used; a second call without reset throws
     * UnsupportedOperationException. The application is stored before LocalAssetCache.init, and
     * the lazy getters depend on it being non-null.
     */
    public static void init(VendingApplication application) {
        if (isInitialized) {
            throw new UnsupportedOperationException("ServiceLocator already initialized.");
        }
        isInitialized = true;
        sAssetDownloader = new AssetDownloader();
        sNotificationManager = new VendingNotificationManager();
        sApplication = application;
        sCacheManager = new CacheManagerImpl(application);
        LocalAssetCache.init(application);
    }

    public static VendingApplication getVendingApplication() {
        return sApplication;
    }

    public static PackageManager getPackageManager() {
        return sApplication.getPackageManager();
    }

    /**
     * Synchronized on the class, so concurrent first calls build a single instance. The
     * sApplication check makes a call before init return null instead of constructing with a null
     * context.
     */
    public static synchronized LocalAssetDatabase getLocalAssetDatabase() {
        if (sLocalAssetDatabase == null && sApplication != null) {
            sLocalAssetDatabase = new LocalAssetDatabase(sApplication);
        }
        return sLocalAssetDatabase;
    }

    public static synchronized BillingDatabase getBillingDatabase() {
        if (sBillingDatabase == null && sApplication != null) {
            sBillingDatabase = new BillingDatabase(sApplication);
        }
        return sBillingDatabase;
    }

    public static synchronized GoogleHttpClient getGoogleHttpClient() {
        if (sGoogleHttpClient == null && sApplication != null) {
            // Socket read timeout of 30 * 1000 = 30000 ms; connect and pool timeouts are fixed
            // inside createGoogleHttpClient.
            sGoogleHttpClient = createGoogleHttpClient(sApplication, 30 * 1000);
        }
        return sGoogleHttpClient;
    }

    public static synchronized RadioHttpClient getRadioHttpClient() {
        if (sRadioHttpClient == null && sApplication != null) {
            // The nested getGoogleHttpClient call takes the same class monitor, which is
            // reentrant, so it cannot deadlock, and the radio client wraps the shared client
            // rather than a new one.
            sRadioHttpClient = new RadioHttpClient(sApplication, getGoogleHttpClient());
        }
        return sRadioHttpClient;
    }

    public static AssetDownloader getAssetDownloader() {
        return sAssetDownloader;
    }

    public static VendingNotificationManager getVendingNotificationManager() {
        return sNotificationManager;
    }

    public static CacheManager getCacheManager() {
        return sCacheManager;
    }

    public static synchronized AsynchRequestRunner getAsynchRequestRunner() {
        if (sAsynchRequestRunner == null && sApplication != null) {
            // Wraps a RequestManager built from the application's API context, the shared HTTP
            // client and the cache manager, so queued requests can be served through the cache.
            sAsynchRequestRunner = new AsynchRequestRunner(
                    new RequestManager(sApplication.getApiClientContext(),
                            getGoogleHttpClient(), getCacheManager()));
        }
        return sAsynchRequestRunner;
    }

    public static synchronized AsynchRequestRunner getAsynchTaskRunner() {
        if (sAsynchTaskRunner == null && sApplication != null) {
            // A separate runner with a null request manager, for work that does not go through the
            // API request path.
            sAsynchTaskRunner = new AsynchRequestRunner(null);
        }
        return sAsynchTaskRunner;
    }

    /**
     * Package-private factory that gives each client the user agent "Android-Market/2" and the
     * timeouts set below.
     */
    static GoogleHttpClient createGoogleHttpClient(Application application, int socketTimeout) {
        GoogleHttpClient client = new GoogleHttpClient(application, "Android-Market/2", true);
        HttpParams httpParams  = client.getParams();

        // 10000 ms to establish a connection, and 10000 ms to wait for a pooled connection from
        // the connection manager.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        ConnManagerParams.setTimeout(httpParams, 10000);
        // At most 3 concurrent connections per route; further requests to the same host wait up to
        // the 10000 ms pool timeout.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(3));
        return client;
    }

    /**
     * Returns the locator to its pre-init state so init can be called again. It also deactivates
     * LocalDbSyncService and uninitializes LocalAssetCache, which init set up.
     */
    public static void reset() {
        isInitialized = false;
        sAssetDownloader = null;
        sLocalAssetDatabase = null;
        sBillingDatabase = null;
        sNotificationManager = null;
        sCacheManager = null;
        sAsynchRequestRunner = null;
        sGoogleHttpClient = null;
        sRadioHttpClient = null;
        LocalDbSyncService.deactivateForTests();
        LocalAssetCache.uninit();
    }
}
