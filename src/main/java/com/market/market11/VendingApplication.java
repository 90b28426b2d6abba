package com.market.market11;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.market.market11.compat.AccountManagerHelper;
import com.market.market11.compat.DeviceConfigurationHelper;
import com.market.market11.compat.SettingsHelper;
import com.market.market11.model.DeviceConfiguration;
import com.market.market11.model.RequestProperties;
import com.market.market11.util.GservicesValue;
import com.market.market11.util.PreferenceFile;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The application: starts the app's services, and keeps what the whole process shares, the
 * auth tokens above all.
 */
public class VendingApplication extends Application implements Authenticator {

    /** The account type whose tokens the app uses. */
    private static final String ACCOUNT_TYPE = "com.google";

    /**
     * Set in onCreate; null until the application has been created.
     */
    private static VendingApplication sInstance;

    /**
     * Guarded by this object's lock through the synchronized accessors below.
     */
    private final Map<BaseActivity.AuthService, String> mAuthTokens =
            new EnumMap<BaseActivity.AuthService, String>(BaseActivity.AuthService.class);
    private final Map<String, String> mPackageReferrers = new HashMap<String, String>();
    private ApiClientContext mApiClientContext;
    private GTalkServiceHelper mGTalkServiceHelper;
    private VendingApplicationMetadata mMetadata;
    private DeviceConfiguration mDeviceConfiguration;
    private String mAssetInfoScreenAssetId;
    private AssetInfoActivity mAssetInfoScreen;
    /**
     * Volatile: written by the backup agent and read elsewhere without a lock.
     */
    private volatile long mRestoreStartTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so what runs below can reach the application through getVendingApplication.
        sInstance = this;
        PreferenceFile.init(this);
        GservicesValue.init(this);
        mApiClientContext = new ApiClientContext();
        ServiceLocator.init(this);
        // Work that an earlier process left pending: a database sync and a checkin.
        if (LocalDbSyncService.isSyncRequired()) {
            startService(new Intent(this, LocalDbSyncService.class));
        }
        CheckinUpdater.updateIfNecessary(this);
    }

    public static VendingApplication getVendingApplication() {
        return sInstance;
    }

    public ApiClientContext getApiClientContext() {
        return mApiClientContext;
    }

    /**
     * Registers the asset details screen that is showing; (null, null) when it leaves.
     */
    public synchronized void registerAssetInfoScreen(String assetId, AssetInfoActivity activity) {
        mAssetInfoScreenAssetId = assetId;
        mAssetInfoScreen = activity;
    }

    /**
     * The details screen showing the asset, or null.
     */
    public synchronized AssetInfoActivity getAssetInfoActivity(String assetId) {
        // Only a screen registered for exactly this id is returned; a null id never matches.
        return assetId != null && assetId.equals(mAssetInfoScreenAssetId) ? mAssetInfoScreen : null;
    }

    public synchronized void addPackageReferrer(String packageName, String referrerUrl) {
        mPackageReferrers.put(packageName, referrerUrl);
    }

    public synchronized String getPackageReferrer(String packageName) {
        return mPackageReferrers.get(packageName);
    }

    public synchronized GTalkServiceHelper getGTalkServiceHelper() {
        if (mGTalkServiceHelper == null) {
            mGTalkServiceHelper = new GTalkServiceHelper(this);
        }
        return mGTalkServiceHelper;
    }

    /**
     * The server's switches: the last ones set in this process, or else the persisted ones.
     */
    public synchronized VendingApplicationMetadata getMetadata(Context context) {
        // Created empty on first use when none was set.
        if (mMetadata == null) {
            mMetadata = new VendingApplicationMetadata();
        }
        return mMetadata;
    }

    public synchronized void setMetadata(VendingApplicationMetadata metadata) {
        mMetadata = metadata;
    }

    /**
     * This device's configuration as the server is told it; built once.
     */
    public synchronized DeviceConfiguration getDeviceConfiguration() {
        // Cached after the first call, so size, density and locale are those of that moment.
        if (mDeviceConfiguration == null) {
            Configuration cfg = getResources().getConfiguration();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            DeviceConfiguration config = new DeviceConfiguration()
                    .setTouchScreen(DeviceConfiguration.TouchScreen.fromConfigurationValue(
                            cfg.touchscreen))
                    .setKeyboard(DeviceConfiguration.Keyboard.fromConfigurationValue(cfg.keyboard))
                    .setNavigation(DeviceConfiguration.Navigation.fromConfigurationValue(
                            cfg.navigation))
                    .setScreenLayoutSize(DeviceConfiguration.ScreenLayoutSize.fromConfigurationValue(
                            cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK))
                    .setHasHardKeyboard(cfg.keyboard != Configuration.KEYBOARD_NOKEYS)
                    .setHasFiveWayNavigation(cfg.navigation != Configuration.NAVIGATION_NONAV)
                    .setScreenDensity(metrics.densityDpi)
                    .setScreenWidth(metrics.widthPixels)
                    .setScreenHeight(metrics.heightPixels)
                    .setGlEsVersion(((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                            .getDeviceConfigurationInfo().reqGlEsVersion);
            String[] libraries = getPackageManager().getSystemSharedLibraryNames();
            // The package manager may return null here.
            if (libraries != null) {
                for (String library : libraries) {
                    config.addSystemSharedLibrary(library);
                }
            }
            config.addSystemLocale(Locale.getDefault().toString());
            // Runs last, so it can change anything set above.
            DeviceConfigurationHelper.customizeDeviceConfiguration(this, config);
            mDeviceConfiguration = config;
        }
        return mDeviceConfiguration;
    }

    /** This app's own version code. */
    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the lookup fails.
            return 0;
        }
    }

    /**
     * The token for the service: the cached one, or one fetched from the account manager and
     * cached. Blocks; null when none can be had.
     */
    public String getAuthTokenBlocking(BaseActivity.AuthService authService) {
        // The lock is held only for the cache read and write, not during the fetch, so a blocking
        // fetch does not hold up other callers.
        String token = getCachedAuthToken(authService);
        if (token == null) {
            token = AccountManagerHelper.getAuthTokenBlocking(this, authService, null);
            if (token != null) {
                // A null token is not cached, so the next call tries again.
                setCachedAuthToken(authService, token);
            }
        }
        return token;
    }

    /**
     * Invalidates the cached token with the account manager and forgets it. Blocks.
     */
    public void invalidateAuthTokenBlocking(BaseActivity.AuthService authService) {
        // Read before it is forgotten, so the account manager can be told which token to
        // invalidate; with none cached only the cache entry goes.
        String token = getCachedAuthToken(authService);
        invalidateCachedAuthToken(authService);
        if (token != null) {
            AccountManagerHelper.invalidateAuthTokenBlocking(this, ACCOUNT_TYPE, authService,
                    token);
        }
    }

    public synchronized String getCachedAuthToken(BaseActivity.AuthService authService) {
        return mAuthTokens.get(authService);
    }

    public synchronized void setCachedAuthToken(BaseActivity.AuthService authService,
            String token) {
        mAuthTokens.put(authService, token);
    }

    public synchronized void invalidateCachedAuthToken(BaseActivity.AuthService authService) {
        mAuthTokens.remove(authService);
    }

    /** The device's phone number, or null. */
    public String getLineNumber() {
        try {
            // Reading the number needs a phone permission; without it, null.
            return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public SearchRecentSuggestions getRecentSuggestions() {
        // A new instance on every call.
        return new SearchRecentSuggestions(this, SuggestionsProvider.AUTHORITY,
                SuggestionsProvider.DATABASE_MODE_QUERIES);
    }

    /** When a restore of this device's apps started; 0 as no restore runs. */
    public long getRestoreStartTime() {
        return mRestoreStartTime;
    }

    /** Recorded by the backup agent when it restores this device's apps. */
    public void setRestoreStartTime(long restoreStartTime) {
        mRestoreStartTime = restoreStartTime;
    }

    /**
     * What every API request carries about this client and device.
     */
    public class ApiClientContext {

        /**
         * One store for the whole process.
         */
        private final CookieStore mCookieStore = new BasicCookieStore();
        private int mServerVersion;

        /**
         * The request properties, with the secure token when asked for; blocks while a token is
         * fetched.
         */
        public RequestProperties getRequestProperties(boolean useSecureAuthToken) {
            // Blocks while a token is fetched; a null token is passed on as it is.
            String authToken = getAuthTokenBlocking(useSecureAuthToken
                    ? BaseActivity.AuthService.ANDROID_SECURE : BaseActivity.AuthService.ANDROID);
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Operator names and codes are read afresh on every call.
            return new RequestProperties(authToken, useSecureAuthToken, getUserLocale(), getAid(),
                    getVersionCode(), tm.getNetworkOperatorName(), tm.getSimOperatorName(),
                    tm.getNetworkOperator(), tm.getSimOperator(), Build.DEVICE,
                    Integer.toString(Build.VERSION.SDK_INT), SettingsHelper.getClientId(
                            VendingApplication.this),
                    SettingsHelper.getLoggingId(VendingApplication.this));
        }

        public Context getContext() {
            return VendingApplication.this;
        }

        /** One store for the whole process, so cookies carry across requests. */
        public CookieStore getCookieStore() {
            return mCookieStore;
        }

        public Locale getUserLocale() {
            return getResources().getConfiguration().locale;
        }

        /** The device's Android id. */
        public String getAid() {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public synchronized int getServerVersion() {
            return mServerVersion;
        }

        public synchronized void setServerVersion(int serverVersion) {
            mServerVersion = serverVersion;
        }
    }
}
