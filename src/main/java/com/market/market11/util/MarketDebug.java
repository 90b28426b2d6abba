package com.market.market11.util;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.market.market11.BaseActivity;
import com.market.market11.ServiceLocator;
import com.market.market11.VendingApplication;
import com.market.market11.compat.VendingGservicesUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Static methods that provide useful debugging information.
 */
public class MarketDebug {

    /**
     * Returns the version code and version name of the application. The format is:
     * <pre>"version name (version code)"</pre>
     *
     * @return The application version information.
     */
    public static String getMarketVersionInfo(Context context) {
        // These defaults are returned when the package lookup fails, giving "<unknown> (0)".
        int versionCode = 0;
        String versionName = "<unknown>";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignored.
        }
        return String.format("%s (%d)", versionName, versionCode);
    }

    private static String getAccount(BaseActivity.AuthService service) {
        Account account = service.getPreferredAccount();
        // A missing account is shown as an empty string, which getBasicDebugInfo treats as "no
        // checkout account".
        return account == null ? "" : account.name;
    }

    /**
     * Returns a string containing the last time of server contact, the Market version number,
     * and other useful information for debugging.
     *
     * @return The basic debugging information on the app.
     */
    public static String getBasicDebugInfo(Context context) {
        StringBuilder basicInfo = new StringBuilder();
        DateFormat df = DateFormat.getDateTimeInstance();
        basicInfo.append("Version: " + getMarketVersionInfo(context) + "\n");
        String accountName = getAccount(BaseActivity.AuthService.ANDROID);
        String checkoutAccountName = getAccount(BaseActivity.AuthService.CHECKOUT);
        basicInfo.append("Account: " + accountName + "\n");
        // The checkout account is listed only when it is set and differs from the main account.
        if (!checkoutAccountName.equals("") && !checkoutAccountName.equals(accountName)) {
            basicInfo.append("Checkout account: " + checkoutAccountName + "\n");
        }
        // An unset sync time of 0 is formatted as the epoch rather than skipped.
        basicInfo.append("Last sync: " + df.format(new Date(
                VendingPreferences.LAST_SYNC_TIME.get())) + "\n");
        // Only whether the key exists is reported, not its value.
        basicInfo.append("Direct download key: " + VendingPreferences.DIRECT_DOWNLOAD_KEY.exists()
                + "\n");
        basicInfo.append("Server version: " + VendingApplication.getVendingApplication().
                getApiClientContext().getServerVersion());
        return basicInfo.toString();
    }

    /**
     * Gets extensive information about the state of the Market app that might be useful for
     * debugging a problem.
     *
     * @return Debugging information on the state of the app.
     */
    public static String getFullDebugInfo(Context context) {
        StringBuilder info = new StringBuilder();
        info.append(getBasicDebugInfo(context));
        Map<String, String> urlRewrites = VendingGservicesUtils.getUrlRewrites(context);
        // An empty rewrite map still produces an explicit line, so the report shows the check was
        // made.
        if (urlRewrites.size() > 0) {
            info.append("\n\nURL rewrites:\n");
            for (String url : urlRewrites.keySet()) {
                info.append(url).append(" = ").append(urlRewrites.get(url)).append("\n");
            }
            info.append("\n");
        } else {
            info.append("\n\nNo URL rewrites in effect.\n\n");
        }
        // These dumps can be long, so they go last after the short summary.
        info.append("\n\nShared preferences:\n\n").append(VendingPreferences.getMainPrefs().dump());
        info.append("\n\nLocal asset database:\n\n").append(
                ServiceLocator.getLocalAssetDatabase().dump());
        return info.toString();
    }
}
