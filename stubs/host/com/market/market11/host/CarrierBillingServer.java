// Stand-in for a mobile carrier's billing service, which can't be had: it answers the app's JSON
// requests for the subscriber's provisioning and for credentials, from the catalogue's carrier
// and what the app sends. It is served on this machine, at the URLs the store's metadata names.
package com.market.market11.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CarrierBillingServer {

    private final JSONObject mBilling;

    /** The carrier's billing data of the catalogue. */
    public CarrierBillingServer(JSONObject billing) {
        mBilling = billing;
    }

    /** Answers a request to /carrier/provisioning or /carrier/credentials. */
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody()
                    .readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            JSONObject answer = new JSONObject().put("version", request.getInt("version"));
            if (path.endsWith("/provisioning")) {
                provisioning(answer);
            } else if (path.endsWith("/credentials")) {
                credentials(request, answer);
            } else {
                answer = null;
            }
            status = answer == null ? 404 : 200;
            body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The subscriber: provisioned, with the carrier's terms, limit, address and password. */
    private void provisioning(JSONObject answer) throws Exception {
        answer.put("isProvisioned", true)
                .put("provisioningId", "prov-" + mBilling.getString("subscriberId"))
                .put("tosUrl", mBilling.getString("tosUrl"))
                .put("tosVersion", mBilling.getString("tosVersion"))
                .put("subscriberCurrency", mBilling.getString("currency"))
                .put("transactionLimit", mBilling.getLong("limitMicros"))
                .put("subscriberName", mBilling.getString("subscriberName"))
                .put("subscriberIdentifier", mBilling.getString("subscriberId"))
                .put("accountType", "postpaid")
                .put("subscriberAddress", mBilling.getJSONObject("address"))
                .put("passwordRequired", true)
                .put("passwordPrompt", mBilling.getString("passwordPrompt"));
    }

    /** A credential for the right password; otherwise the password is invalid. */
    private void credentials(JSONObject request, JSONObject answer) throws Exception {
        boolean valid = mBilling.getString("password").equals(request.optString("password"))
                && ("prov-" + mBilling.getString("subscriberId")).equals(
                        request.optString("provisioningId"));
        answer.put("isProvisioned", true).put("passwordInvalid", !valid);
        if (valid) {
            answer.put("credential", "credential-" + System.nanoTime())
                    .put("credentialExpirationTime", System.currentTimeMillis() + 600000);
        }
    }
}
