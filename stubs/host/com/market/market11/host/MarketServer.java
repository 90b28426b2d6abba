// Stand-in for the app's API server (market-server.example), which can't be had: a small HTTP
// server on 127.0.0.1 that decodes the app's requests with the app's own schema and answers
// each request group from a catalogue data file, keeping what the app writes in memory.
package com.market.market11.host;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.model.ApiDefsMessageTypes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

public class MarketServer {

    /** The host that the app's URLs name. */
    public static final String APP_HOST = "https://market-server.example";

    private static final int MAX_AGE_SECONDS = 60;
    private static final int LICENSE_NOT_LICENSED = 1;
    private static final int PURCHASE_OK = 0;
    private static final int PURCHASE_DECLINED = 2;

    private final File mCatalogueDir;
    private final JSONObject mCatalogue;
    private final List<JSONObject> mApps = new ArrayList<JSONObject>();
    private HttpServer mServer;
    private volatile boolean mPurchasesPaid;
    private volatile boolean mCarrierAccount;

    /** What the app wrote: posted comments by asset id, and every other write as a line. */
    private final Map<String, JSONObject> mOwnComments = new HashMap<String, JSONObject>();
    private final List<String> mWrites = new CopyOnWriteArrayList<String>();
    private final Set<String> mOwned = Collections.synchronizedSet(new HashSet<String>());
    /** The apps downloaded on each device, by the device's id. */
    private final Map<String, Set<String>> mInstalledOn =
            new ConcurrentHashMap<String, Set<String>>();
    /** The in-app orders, as the signed purchase information names them. */
    private final List<JSONObject> mInAppOrders = new CopyOnWriteArrayList<JSONObject>();
    /** When the refund time of each paid purchase ends, in ms since the epoch. */
    private final Map<String, Long> mRefundEnds = new ConcurrentHashMap<String, Long>();
    /**
     * Pushes to the device, a category and its extras each, sent with the next answer: install
     * pushes for bought apps with the first answer after the order's.
     */
    private final List<Map.Entry<String, Map<String, String>>> mPendingPushes =
            new CopyOnWriteArrayList<Map.Entry<String, Map<String, String>>>();
    private final AtomicLong mTickleId = new AtomicLong(System.currentTimeMillis());

    public MarketServer(File catalogue) throws IOException, JSONException {
        mCatalogueDir = catalogue.getAbsoluteFile().getParentFile();
        mCatalogue = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()),
                StandardCharsets.UTF_8));
        JSONArray apps = mCatalogue.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            mApps.add(apps.getJSONObject(i));
        }
    }

    /** Starts serving on a free port of 127.0.0.1. */
    public MarketServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        try {
            mServer.createContext("/carrier/", new CarrierBillingServer(
                    mCatalogue.getJSONObject("carrier").getJSONObject("billing"))::handle);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The base URL that this server answers on. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Points the app's HTTP client at this server: the Gservices url rule that the client
     * applies to every request.
     */
    public void pointAppHere() {
        System.setProperty("gservices.url:vending_market_server",
                APP_HOST + " rewrite " + getBaseUrl());
    }

    /** Lets purchases go through; only a test's own call sets it. */
    public void setPurchasesPaid(boolean paid) {
        mPurchasesPaid = paid;
    }

    /** The version code of the catalogue's package, or 0 when it has none by that name. */
    public int versionCodeOf(String packageName) throws JSONException {
        JSONObject app = findPackage(packageName);
        return app == null ? 0 : app.getInt("versionCode");
    }

    /** The permissions that the catalogue's package asks for. */
    public String[] permissionsOf(String packageName) throws JSONException {
        JSONArray permissions = findPackage(packageName).optJSONArray("permissions");
        if (permissions == null) {
            return new String[0];
        }
        String[] names = new String[permissions.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.getString(i);
        }
        return names;
    }

    /** The writes the app made, one line each, as "kind:detail". */
    public List<String> getWrites() {
        return mWrites;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                if (!"2".equals(form.get("version")) || form.get("request") == null) {
                    reply(exchange, 400, new byte[0]);
                    return;
                }
                ProtoBuf request = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO)
                        .parse(Base64.getUrlDecoder().decode(form.get("request")));
                body = gzip(answer(request).toByteArray());
            } else if (path.startsWith("/download/")) {
                String id = path.substring("/download/".length());
                JSONObject app = id.equals("client") ? mCatalogue.getJSONObject("client")
                        : findApp(id);
                body = app == null ? null : readCatalogueFile(app.getString("apk"));
            } else if (path.equals("/tos")) {
                body = "<html><body>Terms of Service</body></html>".getBytes(
                        StandardCharsets.UTF_8);
            } else {
                body = null;
            }
            reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    /** One response group for each request group, in order. */
    private ProtoBuf answer(ProtoBuf request) throws Exception {
        ProtoBuf response = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
        ProtoBuf requestProperties = request.getProtoBuf(1);
        String deviceId = requestProperties.has(4) ? requestProperties.getString(4) : "";
        for (int i = 0; i < request.getCount(2); i++) {
            ProtoBuf group = request.getProtoBuf(2, i);
            ProtoBuf responseGroup = response.createGroup(1);
            ProtoBuf properties = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO);
            properties.setInt(1, 0);
            responseGroup.setProtoBuf(2, properties);
            for (int tag = 4; tag <= 36; tag++) {
                if (group.has(tag)) {
                    ProtoBuf payload = answer(tag, group.getProtoBuf(tag), properties, deviceId);
                    responseGroup.setProtoBuf(tag - 1, payload);
                    break;
                }
            }
            response.addProtoBuf(1, responseGroup);
        }
        boolean ordered = false;
        for (int i = 0; i < request.getCount(2); i++) {
            ordered |= request.getProtoBuf(2, i).has(8);
        }
        if (ordered && !mPendingPushes.isEmpty()) {
            // The client records the order when this answer arrives, so the push comes with a
            // later answer: ask it to poll again soon.
            ProtoBuf pending = response.createGroup(38);
            pending.setLong(2, 1000);
            response.setProtoBuf(38, pending);
        } else if (!mPendingPushes.isEmpty()) {
            ProtoBuf pending = response.createGroup(38);
            for (Map.Entry<String, Map<String, String>> push : mPendingPushes) {
                ProtoBuf message = pending.createGroup(1);
                message.setString(1, push.getKey());
                for (Map.Entry<String, String> extra : push.getValue().entrySet()) {
                    ProtoBuf data = message.createGroup(3);
                    data.setString(1, extra.getKey());
                    data.setString(2, extra.getValue());
                    message.addProtoBuf(3, data);
                }
                pending.addProtoBuf(1, message);
            }
            mPendingPushes.clear();
            response.setProtoBuf(38, pending);
        }
        return response;
    }

    /** The repeated strings of a field. */
    private static List<String> strings(ProtoBuf proto, int tag) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < proto.getCount(tag); i++) {
            values.add(proto.getString(tag, i));
        }
        return values;
    }

    private static ProtoBuf message(ProtoBuf parent, int tag) {
        return parent.createGroup(tag);
    }

    /** The payload answering one request of a device; sets the group's cache properties. */
    private ProtoBuf answer(int tag, ProtoBuf req, ProtoBuf properties, String deviceId)
            throws Exception {
        ProtoBuf group = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO).createGroup(1);
        ProtoBuf out = message(group, tag - 1);
        switch (tag) {
            case 4:
                // The user's own apps are answered fresh each time: a newer version may be out.
                if (!req.getBool(5)) {
                    properties.setInt(2, MAX_AGE_SECONDS);
                }
                assets(req, out);
                break;
            case 5:
                comments(req, out);
                break;
            case 6:
                modifyComment(req);
                break;
            case 7:
                // A store that answers unpaid still shows the cart; it declines the orders and
                // each new payment method.
                boolean newInstrument = req.has(4)
                        && (req.getProtoBuf(4).has(6) || req.getProtoBuf(4).has(9));
                // A carrier account is saved: its purchases are declined when ordered.
                boolean carrier = newInstrument && req.getProtoBuf(4).has(9);
                mCarrierAccount |= carrier;
                out.setInt(1, newInstrument && !carrier && !mPurchasesPaid ? PURCHASE_DECLINED
                        : PURCHASE_OK);
                if (newInstrument) {
                    mWrites.add("new_instrument:" + (carrier ? "carrier" : "card"));
                }
                out.setProtoBuf(2, purchaseInfo(findApp(req.getString(2)),
                        req.has(4) && req.getProtoBuf(4).has(5)
                                ? req.getProtoBuf(4).getString(5) : null));
                mWrites.add("purchase_post:" + req.getString(2));
                break;
            case 8:
                out.setInt(1, mPurchasesPaid ? PURCHASE_OK : PURCHASE_DECLINED);
                if (mPurchasesPaid && req.getString(2).startsWith("inapp:")) {
                    orderInApp(findApp(req.getString(2)));
                } else if (mPurchasesPaid) {
                    mOwned.add(req.getString(2));
                    mRefundEnds.put(req.getString(2), System.currentTimeMillis()
                            + findApp(req.getString(2)).optLong("refundMinutes") * 60000);
                    queueInstall(Collections.singletonList(findApp(req.getString(2))), null);
                }
                mWrites.add("purchase_order:" + req.getString(2));
                break;
            case 9:
                out.setInt(1, contentSync(req));
                break;
            case 10:
                getAsset(req, out);
                mInstalledOn.computeIfAbsent(deviceId, key -> ConcurrentHashMap.newKeySet())
                        .add(req.getString(1));
                break;
            case 11:
                properties.setInt(2, 24 * 3600);
                image(req, out);
                break;
            case 12:
                mWrites.add("refund:" + req.getString(1));
                Long refundEnd = mRefundEnds.get(req.getString(1));
                boolean refunded = refundEnd != null && refundEnd > System.currentTimeMillis()
                        && mOwned.remove(req.getString(1));
                if (refunded) {
                    mRefundEnds.remove(req.getString(1));
                }
                out.setInt(1, refunded ? 0 : 2);
                break;
            case 13:
                properties.setInt(2, MAX_AGE_SECONDS);
                countries(out);
                break;
            case 16:
                mWrites.add("uninstall_reason:" + req.getString(1) + ":" + req.getInt(2));
                break;
            case 17:
                mWrites.add("rate_comment:" + req.getString(1) + ":" + req.getString(2) + ":"
                        + req.getInt(3));
                break;
            case 18:
                out.setInt(1, LICENSE_NOT_LICENSED);
                out.setString(2, LICENSE_NOT_LICENSED + ":" + req.getLong(3) + ":"
                        + req.getString(1) + ":" + req.getLong(2));
                // A licensing server signs the signed data it returns so the app can verify it;
                // this stub sends an empty signature.
                out.setString(3, "");
                break;
            case 19:
                if (req.has(5)) {
                    mWrites.add("content_rating:" + req.getInt(5));
                }
                out.setInt(1, mCatalogue.getJSONObject("client").getInt("versionCode"));
                out.setString(2, APP_HOST + "/download/client");
                out.addProtoBuf(4, billingParameter(out));
                out.setBool(3, true);
                out.setBool(5, true);
                out.setBool(6, true);
                out.setBool(8, true);
                break;
            case 21:
                properties.setInt(2, MAX_AGE_SECONDS);
                properties.setString(3, "categories");
                categories(out);
                break;
            case 22:
                carrierInfo(out);
                break;
            case 24:
                // A restore: the apps of the old device come back in one install from backup.
                List<JSONObject> restored = new ArrayList<JSONObject>();
                for (String id : mInstalledOn.getOrDefault(req.getString(1),
                        Collections.<String>emptySet())) {
                    restored.add(findApp(id));
                }
                if (!restored.isEmpty()) {
                    queueInstall(restored, "backup");
                }
                break;
            case 25:
                suggestions(req, out);
                break;
            case 31:
            case 32:
                // Purchase information for the notices the app names, or all its purchases.
                List<String> notices = tag == 32 ? strings(req, 3) : null;
                out.setProtoBuf(1, signedOrders(out, req.getProtoBuf(1).getString(1),
                        req.getLong(2), notices));
                break;
            case 34:
                mWrites.add("inapp_ack:" + strings(req, 1));
                break;
            case 35:
                JSONObject item = findApp(req.getString(2));
                out.setString(1, item.getString("creator"));
                out.setString(2, item.getString("title"));
                out.setString(3, item.getString("description"));
                out.setString(4, item.getString("creator"));
                break;
            case 36:
                for (String id : mOwned) {
                    JSONObject app = findApp(id);
                    ProtoBuf identifier = message(out, 1);
                    identifier.setString(1, app.getString("package"));
                    identifier.setInt(2, app.getInt("versionCode"));
                    identifier.setString(3, id);
                    out.addProtoBuf(1, identifier);
                }
                break;
            default:
                // Nothing pending and nothing to report: an empty answer.
                break;
        }
        return out;
    }

    /** The catalogue's app, or an in-app item ("inapp:package:sku") as its app sells it. */
    private JSONObject findApp(String id) throws JSONException {
        if (id.startsWith("inapp:")) {
            String[] parts = id.split(":", 3);
            JSONObject app = findPackage(parts[1]);
            JSONArray items = app == null ? new JSONArray() : app.optJSONArray("inapp");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.getString("sku").equals(parts[2])) {
                    JSONObject sold = new JSONObject(app.toString());
                    for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        sold.put(key, item.get(key));
                    }
                    return sold.put("id", id);
                }
            }
            return null;
        }
        for (JSONObject app : mApps) {
            if (app.getString("id").equals(id)) {
                return app;
            }
        }
        return null;
    }

    /** The catalogue's app or client with the package name, or null. */
    private JSONObject findPackage(String packageName) throws JSONException {
        for (JSONObject app : mApps) {
            if (app.getString("package").equals(packageName)) {
                return app;
            }
        }
        JSONObject client = mCatalogue.getJSONObject("client");
        return client.getString("package").equals(packageName) ? client : null;
    }

    /** The name that the catalogue gives a category id, or the id. */
    private String categoryName(String id) throws JSONException {
        JSONArray categories = mCatalogue.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray subcategories = categories.getJSONObject(i).getJSONArray("subcategories");
            for (int j = 0; j < subcategories.length(); j++) {
                if (subcategories.getJSONObject(j).getString("id").equals(id)) {
                    return subcategories.getJSONObject(j).getString("name");
                }
            }
        }
        return id;
    }

    private byte[] readCatalogueFile(String name) throws IOException {
        File file = new File(name).isAbsolute() ? new File(name) : new File(mCatalogueDir, name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** Lists, search, details and the user's own apps. */
    private void assets(ProtoBuf req, ProtoBuf out) throws JSONException {
        boolean extended = req.getBool(6);
        List<JSONObject> found = new ArrayList<JSONObject>();
        if (req.getCount(4) > 0) {
            for (int i = 0; i < req.getCount(4); i++) {
                JSONObject app = findApp(req.getString(4, i));
                if (app != null) {
                    found.add(app);
                }
            }
        } else if (req.getBool(5)) {
            for (JSONObject app : mApps) {
                if (mOwned.contains(app.getString("id"))) {
                    found.add(app);
                }
            }
        } else if (req.getBool(12)) {
            JSONArray carrierApps = mCatalogue.getJSONObject("carrier").getJSONArray("apps");
            for (int i = 0; i < carrierApps.length(); i++) {
                found.add(findApp(carrierApps.getString(i)));
            }
        } else if (req.has(2)) {
            found = search(req.getString(2));
        } else {
            for (JSONObject app : mApps) {
                boolean paid = app.has("price");
                int viewFilter = req.getInt(10);
                if ((req.getInt(1) == 0 || app.getInt("type") == req.getInt(1))
                        && (!req.has(3) || app.getString("category").equals(req.getString(3)))
                        && (viewFilter == 0 || (viewFilter == 2) == paid)) {
                    found.add(app);
                }
            }
            sort(found, req.getInt(7));
        }
        int start = (int) Math.min(found.size(), req.getLong(8));
        int end = req.has(9) ? (int) Math.min(found.size(), start + req.getLong(9))
                : found.size();
        for (JSONObject app : found.subList(start, end)) {
            out.addProtoBuf(1, asset(out, app, extended));
        }
        out.setLong(2, found.size());
    }

    private List<JSONObject> search(String query) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String similar = query.startsWith("similar:") ? query.substring(8) : null;
        JSONObject similarTo = similar == null ? null : findPackage(similar);
        for (JSONObject app : mApps) {
            boolean match;
            if (query.startsWith("pname:")) {
                match = app.getString("package").equals(query.substring(6));
            } else if (query.startsWith("pub:")) {
                match = app.getString("creatorId").equals(query.substring(4));
            } else if (similar != null) {
                match = similarTo != null && !app.getString("package").equals(similar)
                        && app.getString("category").equals(similarTo.getString("category"));
            } else {
                String text = (app.getString("title") + " " + app.getString("description") + " "
                        + app.getString("creator")).toLowerCase(Locale.US);
                match = true;
                for (String word : query.toLowerCase(Locale.US).split("\\s+")) {
                    match &= text.contains(word);
                }
            }
            if (match) {
                found.add(app);
            }
        }
        return found;
    }

    private static void sort(List<JSONObject> apps, final int sortOrder) {
        Collections.sort(apps, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                switch (sortOrder) {
                    case 2:
                        return Long.compare(b.optLong("published"), a.optLong("published"));
                    case 3:
                        return Boolean.compare(b.optBoolean("featured"),
                                a.optBoolean("featured"));
                    default:
                        return Long.compare(b.optLong("raters"), a.optLong("raters"));
                }
            }
        });
    }

    private ProtoBuf asset(ProtoBuf parent, JSONObject app, boolean extended)
            throws JSONException {
        ProtoBuf asset = message(parent, 1);
        String id = app.getString("id");
        asset.setString(1, id);
        asset.setString(2, app.getString("title"));
        asset.setInt(3, app.getInt("type"));
        asset.setString(4, app.getString("creator"));
        asset.setString(5, app.getString("versionName"));
        if (app.has("price")) {
            asset.setString(6, app.getString("price"));
            asset.setLong(33, app.getLong("priceMicros"));
        }
        asset.setString(7, app.getString("rating"));
        asset.setLong(8, app.getLong("raters"));
        asset.setString(22, app.getString("creatorId"));
        asset.setString(24, app.getString("package"));
        asset.setInt(25, app.getInt("versionCode"));
        if (mOwned.contains(id)) {
            ProtoBuf purchase = message(asset, 9);
            purchase.setLong(11, mRefundEnds.getOrDefault(id, 0L));
            asset.setProtoBuf(9, purchase);
        }
        if (extended) {
            ProtoBuf info = message(asset, 12);
            info.setString(13, app.getString("description"));
            JSONArray permissions = app.getJSONArray("permissions");
            for (int i = 0; i < permissions.length(); i++) {
                info.addString(15, permissions.getString(i));
            }
            byte[] apk = null;
            try {
                apk = readCatalogueFile(app.getString("apk"));
            } catch (IOException e) {
                // Size unknown.
            }
            info.setLong(16, apk == null ? 0 : apk.length);
            info.setString(18, categoryName(app.getString("category")));
            JSONObject contact = app.optJSONObject("contact");
            if (contact != null) {
                info.setString(20, contact.getString("email"));
                info.setString(26, contact.getString("phone"));
                info.setString(27, contact.getString("website"));
            }
            info.setString(23, app.getString("downloads"));
            info.setInt(30, app.getJSONArray("screenshots").length());
            info.setString(31, app.getString("promo"));
            asset.setProtoBuf(12, info);
        }
        return asset;
    }

    /** A download of a free app, or of one the user owns. */
    private void getAsset(ProtoBuf req, ProtoBuf out) throws Exception {
        String id = req.getString(1);
        JSONObject app = findApp(id);
        if (app == null || (app.has("price") && !mOwned.contains(id))) {
            return;
        }
        byte[] apk = readCatalogueFile(app.getString("apk"));
        if (apk == null) {
            return;
        }
        mOwned.add(id);
        mWrites.add("get_asset:" + id);
        ProtoBuf install = message(out, 1);
        install.setString(2, id);
        install.setString(3, app.getString("title"));
        install.setString(4, app.getInt("type") == 4 ? "GAME" : "APPLICATION");
        install.setString(5, app.getString("package"));
        install.setString(6, APP_HOST + "/download/" + id);
        install.setString(7, sha1(apk));
        install.setLong(8, apk.length);
        install.setString(13, "MarketDA");
        install.setString(14, "download-" + id);
        out.setProtoBuf(1, install);
    }

    /** Pushes the download of apps to the device in one install message, from the source. */
    private void queueInstall(List<JSONObject> apps, String source) throws Exception {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("from", "google.com");
        extras.put("server_initiated", "true");
        extras.put("tickle_id", Long.toString(mTickleId.incrementAndGet()));
        for (int i = 0; i < apps.size(); i++) {
            // The message's first app has no suffix, the others their index.
            String suffix = i == 0 ? "" : "_" + i;
            JSONObject app = apps.get(i);
            byte[] apk = readCatalogueFile(app.getString("apk"));
            extras.put("assetid" + suffix, app.getString("id"));
            extras.put("asset_name" + suffix, app.getString("title"));
            extras.put("asset_package" + suffix, app.getString("package"));
            extras.put("asset_type" + suffix, app.getInt("type") == 4 ? "GAME" : "APPLICATION");
            extras.put("asset_blob_url" + suffix, APP_HOST + "/download/" + app.getString("id"));
            extras.put("asset_signature" + suffix, sha1(apk));
            extras.put("asset_size" + suffix, Integer.toString(apk.length));
            if (source != null) {
                extras.put("asset_source" + suffix, source);
            }
        }
        mPendingPushes.add(new AbstractMap.SimpleEntry<>("INSTALL_ASSET", extras));
    }

    /**
     * The store publishes a newer version of an app, in a package file that a test wrote, and
     * tells the device of updates with one push sent with the next answer.
     */
    public void publish(String id, int versionCode, String versionName, File apk)
            throws JSONException {
        findApp(id).put("versionCode", versionCode).put("versionName", versionName)
                .put("apk", apk.getAbsolutePath());
        Map.Entry<String, Map<String, String>> notice = new AbstractMap.SimpleEntry<>(
                "UPDATES_AVAILABLE", Collections.singletonMap("from", "google.com"));
        if (!mPendingPushes.contains(notice)) {
            mPendingPushes.add(notice);
        }
    }

    /** The store publishes a newer version of this client, in a package file a test wrote. */
    public void publishClient(int versionCode, File apk) throws JSONException {
        mCatalogue.getJSONObject("client").put("versionCode", versionCode)
                .put("apk", apk.getAbsolutePath());
    }

    /** Records an order of an in-app item and notifies the device with the next answer. */
    private void orderInApp(JSONObject item) throws JSONException {
        String notificationId = "notice-" + mTickleId.incrementAndGet();
        mInAppOrders.add(new JSONObject().put("notificationId", notificationId)
                .put("orderId", "order-" + mTickleId.get())
                .put("packageName", item.getString("package"))
                .put("productId", item.getString("sku"))
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0));
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("from", "google.com");
        extras.put("asset_package", item.getString("package"));
        extras.put("notification_id", notificationId);
        mPendingPushes.add(new AbstractMap.SimpleEntry<>("IN_APP_NOTIFY", extras));
    }

    /**
     * The signed data of a package's in-app orders, those with the notices or all: the nonce
     * and the orders as JSON. The stand-in store has no signing key; its signature is empty.
     */
    private ProtoBuf signedOrders(ProtoBuf parent, String packageName, long nonce,
            List<String> notices) throws JSONException {
        JSONArray orders = new JSONArray();
        for (JSONObject order : mInAppOrders) {
            if (order.getString("packageName").equals(packageName)
                    && (notices == null || notices.contains(order.getString("notificationId")))) {
                orders.put(order);
            }
        }
        ProtoBuf signed = message(parent, 1);
        signed.setString(1, new JSONObject().put("nonce", nonce).put("orders", orders)
                .toString());
        signed.setString(2, "");
        return signed;
    }

    /** The store removes an app from the device: a push sent with the next answer. */
    public void pushRemoval(String id, boolean malicious) throws JSONException {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("from", "google.com");
        extras.put("assetid", id);
        extras.put("asset_name", findApp(id).getString("title"));
        extras.put("asset_malicious", Boolean.toString(malicious));
        mPendingPushes.add(new AbstractMap.SimpleEntry<>("REMOVE_ASSET", extras));
    }

    private static String sha1(byte[] data) throws NoSuchAlgorithmException {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(data));
    }

    private void comments(ProtoBuf req, ProtoBuf out) throws JSONException {
        String id = req.getString(1);
        JSONObject app = findApp(id);
        List<JSONObject> all = new ArrayList<JSONObject>();
        JSONObject own = mOwnComments.get(id);
        if (own != null) {
            all.add(own);
        }
        if (app != null) {
            JSONArray comments = app.getJSONArray("comments");
            for (int i = 0; i < comments.length(); i++) {
                all.add(comments.getJSONObject(i));
            }
        }
        int start = (int) Math.min(all.size(), req.getLong(2));
        int end = (int) Math.min(all.size(), start + (req.has(3) ? req.getLong(3) : 10));
        for (JSONObject comment : all.subList(start, end)) {
            out.addProtoBuf(1, comment(out, 1, comment));
        }
        out.setLong(2, all.size());
        if (own != null && req.getBool(4)) {
            out.setProtoBuf(3, comment(out, 3, own));
        }
    }

    private static ProtoBuf comment(ProtoBuf parent, int tag, JSONObject json)
            throws JSONException {
        ProtoBuf comment = message(parent, tag);
        if (json.has("body")) {
            comment.setString(1, json.getString("body"));
        }
        comment.setInt(2, json.getInt("rating"));
        comment.setString(3, json.getString("author"));
        comment.setLong(4, json.getLong("time"));
        comment.setString(5, json.getString("authorId"));
        return comment;
    }

    private synchronized void modifyComment(ProtoBuf req) throws JSONException {
        String id = req.getString(1);
        if (req.getBool(3)) {
            mOwnComments.remove(id);
            mWrites.add("delete_comment:" + id);
        } else if (req.has(5)) {
            mWrites.add("flag:" + id + ":" + req.getInt(5) + ":" + req.getString(6));
        } else if (req.has(2)) {
            ProtoBuf posted = req.getProtoBuf(2);
            JSONObject own = mOwnComments.get(id);
            if (own == null) {
                own = new JSONObject().put("author", "Me").put("authorId", "me");
            }
            if (posted.has(1)) {
                own.put("body", posted.getString(1));
            }
            if (posted.has(2)) {
                own.put("rating", posted.getInt(2));
            }
            own.put("rating", own.optInt("rating")).put("time", System.currentTimeMillis());
            mOwnComments.put(id, own);
            mWrites.add("comment:" + id + ":" + own.optInt("rating") + ":" + own.optString("body"));
        }
    }

    /** Records the sync and answers how many of the synced apps have a newer version. */
    private int contentSync(ProtoBuf req) throws JSONException {
        int updates = 0;
        for (int i = 0; i < req.getCount(2); i++) {
            ProtoBuf state = req.getProtoBuf(2, i);
            JSONObject app = findApp(state.getString(3));
            if (app != null && app.getInt("versionCode") > state.getInt(8)) {
                updates++;
            }
        }
        mWrites.add("content_sync:" + req.getCount(2));
        return updates;
    }

    private void image(ProtoBuf req, ProtoBuf out) throws Exception {
        JSONObject app = req.has(1) ? findApp(req.getString(1)) : null;
        if (app == null) {
            return;
        }
        String file = null;
        int usage = req.getInt(3);
        if (usage == 1 || usage == 2) {
            JSONArray shots = app.getJSONArray("screenshots");
            int index = Integer.parseInt(req.getString(4));
            file = index >= 0 && index < shots.length() ? shots.getString(index) : null;
        } else {
            file = app.getString("icon");
        }
        byte[] bytes = file == null ? null : readCatalogueFile(file);
        if (bytes != null) {
            out.setBytes(1, bytes);
            out.setInt(2, 160);
        }
    }

    /** The carrier's billing: its SIM codes and its billing service's URLs, on this machine. */
    private ProtoBuf billingParameter(ProtoBuf parent) throws JSONException {
        JSONObject carrier = mCatalogue.getJSONObject("carrier");
        ProtoBuf parameter = message(parent, 4);
        parameter.setString(1, "carrier-billing");
        parameter.setString(2, carrier.getString("title"));
        parameter.addString(3, carrier.getJSONObject("billing").getString("simOperator"));
        parameter.addString(4, getBaseUrl() + "/carrier/provisioning");
        parameter.addString(4, getBaseUrl() + "/carrier/credentials");
        parameter.setBool(9, true);
        parameter.setInt(10, 1);
        return parameter;
    }

    /** The carrier's channel: on, with its banner and title. */
    private void carrierInfo(ProtoBuf out) throws Exception {
        JSONObject carrier = mCatalogue.getJSONObject("carrier");
        out.setBool(1, true);
        out.setBytes(3, readCatalogueFile(carrier.getString("banner")));
        out.setString(5, carrier.getString("title"));
    }

    private void countries(ProtoBuf out) throws JSONException {
        ProtoBuf billingCountries = message(out, 1);
        JSONArray countries = mCatalogue.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            ProtoBuf country = message(billingCountries, 2);
            country.setString(1, countries.getJSONObject(i).getString("code"));
            country.setString(2, countries.getJSONObject(i).getString("name"));
            billingCountries.addProtoBuf(2, country);
        }
        out.setProtoBuf(1, billingCountries);
    }

    private void categories(ProtoBuf out) throws JSONException {
        JSONArray categories = mCatalogue.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject json = categories.getJSONObject(i);
            ProtoBuf category = message(out, 1);
            category.setInt(2, json.getInt("type"));
            category.setString(3, json.getString("id"));
            category.setString(4, json.getString("name"));
            JSONArray subcategories = json.getJSONArray("subcategories");
            for (int j = 0; j < subcategories.length(); j++) {
                JSONObject sub = subcategories.getJSONObject(j);
                ProtoBuf subcategory = message(category, 8);
                subcategory.setInt(2, json.getInt("type"));
                subcategory.setString(3, sub.getString("id"));
                subcategory.setString(4, sub.getString("name"));
                subcategory.setString(5, sub.getString("subtitle"));
                addPromoted(subcategory, "category", sub.getString("id"));
                category.addProtoBuf(8, subcategory);
            }
            addPromoted(category, "type", json.getString("type"));
            out.addProtoBuf(1, category);
        }
    }

    /** The promoted apps of a category: those whose key has the value, new, home, paid, free. */
    private void addPromoted(ProtoBuf category, String key, String value) throws JSONException {
        for (JSONObject app : mApps) {
            if (app.getString(key).equals(value)) {
                String id = app.getString("id");
                category.addString(app.has("price") ? 9 : 10, id);
                if (app.optBoolean("featured")) {
                    category.addString(7, id);
                }
                category.addString(6, id);
            }
        }
    }

    private void suggestions(ProtoBuf req, ProtoBuf out) throws JSONException {
        String typed = req.getString(1).toLowerCase(Locale.US);
        for (JSONObject app : mApps) {
            if (app.getString("title").toLowerCase(Locale.US).startsWith(typed)) {
                ProtoBuf suggestion = message(out, 1);
                ProtoBuf appSuggestion = message(suggestion, 2);
                appSuggestion.setProtoBuf(1, asset(appSuggestion, app, false));
                suggestion.setProtoBuf(2, appSuggestion);
                out.addProtoBuf(1, suggestion);
            }
        }
        ProtoBuf suggestion = message(out, 1);
        ProtoBuf query = message(suggestion, 3);
        query.setString(1, req.getString(1));
        suggestion.setProtoBuf(3, query);
        out.addProtoBuf(1, suggestion);
    }

    /** The cart of the app and the payment methods; the one the app chose is preselected. */
    private ProtoBuf purchaseInfo(JSONObject app, String chosen) throws JSONException {
        ProtoBuf info = new ProtoBuf(ApiDefsMessageTypes.PURCHASE_INFO_PROTO);
        if (app == null) {
            return info;
        }
        info.setString(1, "tx-" + app.getString("id"));
        ProtoBuf cart = new ProtoBuf(ApiDefsMessageTypes.PURCHASE_CART_INFO_PROTO);
        String price = app.optString("price", "$0.00");
        cart.setString(1, price);
        cart.setString(4, price);
        cart.setString(7, "USD");
        cart.setLong(8, app.optLong("priceMicros"));
        info.setProtoBuf(2, cart);
        // The payment methods the store offers: the user's saved ones, the first preselected,
        // and whether a direct-debit account may be added.
        JSONObject payment = mCatalogue.getJSONObject("payment");
        JSONArray saved = payment.getJSONArray("instruments");
        ProtoBuf status = info.createGroup(3);
        for (int i = 0; i < saved.length(); i++) {
            ProtoBuf instrument = status.createGroup(4);
            instrument.setString(5, saved.getJSONObject(i).getString("id"));
            instrument.setString(6, saved.getJSONObject(i).getString("name"));
            instrument.setInt(11, saved.getJSONObject(i).getInt("type"));
            status.addProtoBuf(4, instrument);
        }
        if (chosen != null || saved.length() > 0) {
            status.setString(8, chosen != null ? chosen : saved.getJSONObject(0).getString("id"));
        }
        if (mCarrierAccount) {
            ProtoBuf instrument = status.createGroup(4);
            instrument.setString(5, "carrier-billing");
            instrument.setString(6, mCatalogue.getJSONObject("carrier").getString("title"));
            instrument.setInt(11, 1);
            status.addProtoBuf(4, instrument);
        }
        info.setProtoBuf(3, status);
        info.setBool(12, payment.getBoolean("directDebit"));
        return info;
    }
}
