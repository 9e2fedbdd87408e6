package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.request;
import static com.zenlafen.noserver.HostHarness.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlafen.noserver.metadata.AppConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Test;

/**
 * Issue 11: requests from outside — API keys (A2), CORS (A3), short URIs (A8), opaque requests (A9) — and the app log
 * kept in the host's log store (F1).
 * <p>
 * APIKeys and CORS are multi-valued settings that a SET only adds to, so these tests put their value into the live
 * settings for the time of the test and take it out again, leaving no trace for the other test classes.
 */
public class OutsideRequestsTest {

    private static final String SECRET = "I11OpaqueSecret"; // SET OpaqueSecret in the test app

    @Test
    public void apiKeyIsRequiredOnceKeysAreSet() throws Exception {
        String key = "i11-key-" + System.nanoTime();
        HostHarness.host(); // loading the app resets the settings
        AppConfig.getInstance().getAPIKeys().put(key, key);
        try {
            assertEquals(200, get("/ff/resources/I11Things", "X-Ff-Api-Key", key).code);
            assertEquals(200, get("/ff/heartbeat").code);
            assertEquals(200, get("/ff/resources/I11Things", "Origin", "https://console.localhost").code);

            HostHarness.Response missing = get("/ff/resources/I11Things");
            assertEquals(missing.toString(), 403, missing.code);
            assertEquals("Invalid API Key", json(missing).get("statusMessage"));
            assertEquals(403, get("/ff/resources/I11Things", "X-Ff-Api-Key", "wrong").code);
        } finally {
            AppConfig.getInstance().getAPIKeys().remove(key);
        }
    }

    @Test
    public void corsOriginGetsAccessControlHeaders() throws Exception {
        String origin = "https://i11-" + System.nanoTime() + ".example";
        HostHarness.host();
        AppConfig.getInstance().getCORS().add(origin);
        try {
            HostHarness.Response preflight = request("OPTIONS", "/ff/resources/I11Things", null, "Origin", origin, "Access-Control-Request-Headers", "X-Ff-Api-Key");
            assertEquals(preflight.toString(), 200, preflight.code);
            assertEquals("OPTIONS response", preflight.text());
            assertEquals("POST,GET,PUT,DELETE,OPTIONS", preflight.header("Allow"));
            assertEquals(origin, preflight.header("Access-Control-Allow-Origin"));
            assertEquals("600", preflight.header("Access-Control-Max-Age"));
            assertEquals("X-Ff-Api-Key", preflight.header("Access-Control-Allow-Headers"));

            assertEquals(origin, get("/ff/resources/I11Things", "Origin", origin).header("Access-Control-Allow-Origin"));
            assertNull(get("/ff/resources/I11Things", "Origin", "https://other.example").header("Access-Control-Allow-Origin"));
        } finally {
            AppConfig.getInstance().getCORS().remove(origin);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shortUriReachesExtensionOrCollection() throws Exception {
        HostHarness.Response extension = get("/i11echo/more");
        assertEquals(extension.toString(), 200, extension.code);
        // the extension's httpRequestUri is /ff/ext/i11echo/more, or /i11echo/more where an intercept handler read the request data first
        assertTrue(extension.text(), ((String) ((Map<String, Object>) json(extension).get("result")).get("uri")).endsWith("/i11echo/more"));

        String[] auth = HostHarness.registerUser("i11short");
        HostHarness.Response created = post("/I11Things", "{\"clazz\":\"I11Thing\",\"name\":\"short\"}", auth);
        assertEquals(created.toString(), 201, created.code);
        String guid = (String) ((Map<String, Object>) json(created).get("result")).get("guid");
        HostHarness.Response fetched = get("/I11Things/" + guid);
        assertEquals(fetched.toString(), 200, fetched.code);
        assertEquals("short", ((List<Map<String, Object>>) json(fetched).get("result")).get(0).get("name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void opaqueRequestRunsTheInnerRequestAndEncryptsTheAnswer() throws Exception {
        String[] auth = HostHarness.registerUser("i11opaque");
        HostHarness.Response response = opaque(SECRET, "POST", "/ff/resources/I11Things", "{\"clazz\":\"I11Thing\",\"name\":\"sealed\"}",
                ",\"opr\":1,\"RequestHeaders\":{\"" + auth[0] + "\":\"" + auth[1] + "\",\"" + auth[2] + "\":\"" + auth[3] + "\"}");
        assertEquals(response.toString(), 201, response.code);
        assertEquals("application/ffop", response.header("Content-Type"));
        String answer = new String(new AES256JNCryptor().decryptData(response.body, SECRET.toCharArray()), StandardCharsets.UTF_8);
        String guid = (String) ((Map<String, Object>) ((Map<String, Object>) new com.zenlafen.core.common.serializer.json.JSONDeserializer().deserialize(answer)).get("result")).get("guid");
        assertEquals("sealed", ((List<Map<String, Object>>) json(get("/ff/resources/I11Things/" + guid)).get("result")).get(0).get("name"));

        // without opr the answer comes back in the clear
        HostHarness.Response clear = opaque(SECRET, "GET", "/ff/resources/I11Things/" + guid, "", "");
        assertEquals(clear.toString(), 200, clear.code);
        assertTrue(clear.text(), clear.text().contains("sealed"));
    }

    @Test
    public void opaqueRequestErrors() throws Exception {
        HostHarness.Response wrongSecret = opaque("NotTheSecret", "GET", "/ff/resources/I11Things", "", "");
        assertEquals(wrongSecret.toString(), 500, wrongSecret.code);
        assertTrue(wrongSecret.text(), wrongSecret.text().contains("ffop: decryption error"));

        setting("BlockDuplicateRequests", "true");
        try {
            String stamp = ",\"rts\":" + System.currentTimeMillis() + ",\"rug\":\"i11user\",\"rn\":\"i11-" + System.nanoTime() + "\"";
            assertEquals(200, opaque(SECRET, "GET", "/ff/resources/I11Things", "", stamp).code);
            HostHarness.Response duplicate = opaque(SECRET, "GET", "/ff/resources/I11Things", "", stamp);
            assertEquals(duplicate.toString(), 400, duplicate.code);
            assertTrue(duplicate.text(), duplicate.text().contains("Duplicate request"));
        } finally {
            setting("BlockDuplicateRequests", "false");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appLogKeepsLinesForTheSystemUser() throws Exception {
        String marker = "i11-marker-" + System.nanoTime();
        setting("LoggingToDatabase", "true");
        try {
            for (int i = 0; i < 3; i++) {
                assertEquals(200, get("/ff/ext/i11echo?log=" + marker).code);
            }
        } finally {
            setting("LoggingToDatabase", "false");
        }
        HostHarness.Response log = get("/ff/AppLog/(ll%20eq%20'ERROR')", SYSTEM);
        assertEquals(log.toString(), 200, log.code);
        boolean found = false;
        for (Map<String, Object> line : (List<Map<String, Object>>) json(log).get("result")) {
            found |= marker.equals(line.get("lm")) && "/ff/ext/i11echo".equals(line.get("ru")) && "testapp".equals(line.get("app"));
        }
        assertTrue(log.text(), found);
        HostHarness.Response page = get("/ff/AppLog/(ll%20eq%20'ERROR')?start=0&count=2", SYSTEM);
        assertEquals(2, ((List<?>) json(page).get("result")).size());
        assertEquals("Response has been truncated", json(page).get("statusMessage"));

        HostHarness.Response denied = get("/ff/AppLog/(ll%20eq%20'ERROR')", HostHarness.registerUser("i11log"));
        assertEquals(denied.toString(), 403, denied.code);
    }

    // An application/ffop request: [inner request description + body] encrypted under the secret
    private static HostHarness.Response opaque(String secret, String method, String path, String body, String moreJson) throws Exception {
        byte[] stuff = ("{\"httpMethod\":\"" + method + "\",\"URL\":\"http://localhost:" + HostHarness.host().getPort() + "/" + HostHarness.APP_NAME + path
                + "\",\"ContentType\":\"application/json\"" + moreJson + "}").getBytes(StandardCharsets.UTF_8);
        byte[] plain = new byte[stuff.length + body.getBytes(StandardCharsets.UTF_8).length];
        System.arraycopy(stuff, 0, plain, 0, stuff.length);
        System.arraycopy(body.getBytes(StandardCharsets.UTF_8), 0, plain, stuff.length, plain.length - stuff.length);
        return request("POST", "/ff/opaque", new AES256JNCryptor().encryptData(plain, secret.toCharArray()),
                "Content-Type", "application/ffop", "FF-OP-1", Integer.toString(stuff.length));
    }
}
