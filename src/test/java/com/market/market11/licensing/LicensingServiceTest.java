/*
 * Registers fake packages with the package manager shadow, binds LicensingService in the test
 * process and checks three packages through its binder interface, waiting for each listener
 * callback. The package that shares the test's uid gets the server's answer with signed data; one
 * with another uid and one never installed each get a different refusal code.
 */
package com.market.market11.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.market.market11.MarketHost;
import com.market.market11.MarketTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app on the device checks its licence through the bound service; the server always
 * refuses, and the answer reaches the app's listener.
 */
public class LicensingServiceTest extends MarketTestCase {

    /**
     * Only the package name, versionCode 3 and the application uid are set; the 3 reappears in the
     * signed data of the answer.
     */
    private static PackageInfo installApp(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    private static String[] check(ILicensingService licensing, String packageName)
            throws Exception {
        final String[] answer = new String[2];
        licensing.checkLicense(7, packageName, new ILicenseResultListener.Stub() {
            // signedData is stored before the code because the wait ends as soon as answer[0] is
            // non-null; in the other order the caller could read answer[1] before it is set.
            public void verifyLicense(int responseCode, String signedData, String signature) {
                answer[1] = signedData;
                answer[0] = Integer.toString(responseCode);
            }
        });
        assertTrue(MarketHost.waitFor(() -> answer[0] != null, MarketHost.PATIENCE_MS));
        return answer;
    }

    @Test
    public void licenceChecksAreAnsweredNotLicensedOrRefusedLocally() throws Exception {
        // The first package has the test process's uid, the second the next uid, and
        // com.example.missing is never installed.
        installApp("com.example.notes", Process.myUid());
        installApp("com.example.other", Process.myUid() + 1);
        ILicensingService licensing = (ILicensingService) Robolectric
                .setupService(LicensingService.class).onBind(new Intent());

        String[] own = check(licensing, "com.example.notes");
        assertEquals("1", own[0]);
        // Traced from MarketServer's licence answer: response code 1, the nonce 7 passed by check,
        // the package name, and versionCode 3 from installApp, joined by colons.
        assertEquals("1:7:com.example.notes:3", own[1]);
        assertEquals("259", check(licensing, "com.example.other")[0]);
        assertEquals("258", check(licensing, "com.example.missing")[0]);
    }
}
