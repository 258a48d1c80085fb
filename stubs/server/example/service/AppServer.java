/*
 * Stand-in for the operator's app server (hosts service.example and ztx-service.example), which
 * can't be had here: a small working replacement on loopback that keeps in memory what the app
 * sends and answers from it. Users, notices and GPS flags come from a JSON data file read at start
 * (sample: stubs/server-sample.json). start() points the JVM's proxy and trust settings at it, so
 * the app's own URLs reach it; close() clears them. See README.
 */
package example.service;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppServer implements Closeable {
    private static final String TRUST_STORE_PASSWORD = "app-server";
    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
            "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStorePassword"};

    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    /** Device address to {"TargetPersonCode", "PersonName"}. */
    private final JSONObject users;
    /** Device address to its notices, each with "ShowFlag". */
    private final JSONObject notices;
    /** Device address to its GPS flag, 1 or 0. */
    private final JSONObject gps;
    /** Every uploaded record, each under its "device". */
    private final List<JSONObject> records = new ArrayList<>();
    private File trust_store;

    private AppServer(JSONObject data) {
        users = data.optJSONObject("users") != null ? data.optJSONObject("users") : new JSONObject();
        notices = data.optJSONObject("notices") != null ? data.optJSONObject("notices") : new JSONObject();
        gps = data.optJSONObject("gps") != null ? data.optJSONObject("gps") : new JSONObject();
    }

    public static AppServer start(Path data_file) throws IOException, GeneralSecurityException, JSONException {
        AppServer server = new AppServer(new JSONObject(new String(Files.readAllBytes(data_file), StandardCharsets.UTF_8)));
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.answer(request);
            }

            @Override
            public MockResponse peek() {
                // read by the tunnel before each request: the CONNECT ends with the TLS handshake
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("service.example")
                .addSubjectAlternativeName("ztx-service.example")
                .signedBy(root)
                .build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.https.useHttps(certificates.sslSocketFactory(), true);
        server.http.setDispatcher(dispatcher);
        server.https.setDispatcher(dispatcher);
        server.http.start();
        server.https.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("app-server", root.certificate());
        server.trust_store = File.createTempFile("app-server", ".p12");
        try (OutputStream out = new FileOutputStream(server.trust_store)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        System.setProperty("http.proxyHost", server.http.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.http.getPort()));
        System.setProperty("https.proxyHost", server.https.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.https.getPort()));
        System.setProperty("javax.net.ssl.trustStore", server.trust_store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        return server;
    }

    /** The uploaded records of one device with the given "name" (steps, heartrate, mix, location...). */
    public synchronized List<JSONObject> records(String device, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records) {
            if (device.equals(record.optString("device")) && name.equals(record.optString("name"))) found.add(record);
        }
        return found;
    }

    @Override
    public void close() throws IOException {
        for (String property : PROPERTIES) System.clearProperty(property);
        http.shutdown();
        https.shutdown();
        trust_store.delete();
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        // Through the plain proxy the request line holds the whole URL; through the tunnel, the path.
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "https://" + request.getHeader("Host") + target : target);
        try {
            switch (url.encodedPath()) {
                case "/smartztx/get_user_info.php":
                    JSONObject user = users.optJSONObject(String.valueOf(url.queryParameter("device_address")));
                    return text(user != null ? user.toString() : "{}");
                case "/regNew.php":
                    return regNew(url.queryParameter("mac"), url.queryParameter("code"), url.queryParameter("name"));
                case "/smartztx/get_notice.php":
                    JSONArray list = notices.optJSONArray(String.valueOf(url.queryParameter("device_address")));
                    return text(list != null ? list.toString() : "[]");
                case "/smartztx/get_gps_onoff.php":
                    return text(String.valueOf(gps.optInt(String.valueOf(url.queryParameter("mac")))));
                case "/hgviewer/getLastStepData.php":
                    return lastStepData(String.valueOf(url.queryParameter("mac")));
            }
            if (url.encodedPath().startsWith("/smartztx/upload_") && "POST".equals(request.getMethod())) {
                return upload(request.getBody().readUtf8());
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e.getMessage()));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The registration page: a form, and with a code and a name it registers the band's user. */
    private MockResponse regNew(String mac, String code, String name) throws JSONException {
        if (mac != null && code != null && !code.isEmpty() && name != null && !name.isEmpty()) {
            users.put(mac, new JSONObject().put("TargetPersonCode", code).put("PersonName", name));
            return text("<html><body><p>登録しました</p></body></html>");
        }
        return text("<html><body><form method=\"get\" action=\"regNew.php\">"
                + "<input type=\"hidden\" name=\"mac\" value=\"" + mac + "\">"
                + "<p>利用者番号 <input name=\"code\"></p><p>利用者名 <input name=\"name\"></p>"
                + "<input type=\"submit\" value=\"登録\"></form></body></html>");
    }

    /** Stores each record of a JSON object or array under its device; anything else is refused whole. */
    private MockResponse upload(String body) {
        List<JSONObject> received = new ArrayList<>();
        try {
            JSONTokener tokener = new JSONTokener(body);
            Object value = tokener.nextValue();
            if (tokener.nextClean() != 0) throw new JSONException("text after the JSON value");
            if (value instanceof JSONObject) {
                received.add((JSONObject) value);
            } else if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) received.add(((JSONArray) value).getJSONObject(i));
            } else {
                throw new JSONException("not a JSON object or array");
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody("error");
        }
        records.addAll(received);
        return text("success");
    }

    /** number_steps of the device's latest uploaded step record, by its "to" time. */
    private MockResponse lastStepData(String mac) throws JSONException {
        JSONObject latest = null;
        for (JSONObject record : records(mac, "steps")) {
            if (latest == null || record.optString("to").compareTo(latest.optString("to")) >= 0) latest = record;
        }
        return text(latest != null ? new JSONObject().put("number_steps", latest.optString("steps")).toString() : "{}");
    }

    private static MockResponse text(String body) {
        return new MockResponse().setBody(body);
    }
}
