package com.market.market11;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetTrust {
    public static void install() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Default trust managers: certificates are verified by the platform.
            sc.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }
}
