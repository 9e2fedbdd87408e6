/*
 * Checks how requests from outside are let in or turned away, and how they are rewritten: API keys
 * on a host of its own, CORS preflight and headers, paths without the /ff prefix, application/ffop
 * opaque requests, and the app log kept in the database. Tests that switch a host setting through
 * setting(...) switch it back in finally, because the shared host keeps the setting for the tests
 * that run after. opaque() builds the encrypted body that /ff/opaque takes apart, and the tests
 * decrypt sealed answers with the same secret.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.request;
import static com.zenlafen.noserver.HostHarness.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Test;

/**
 * Requests from outside: API keys, CORS, short URIs, opaque requests, and the app log kept in the host's log store.
 */
public class OutsideRequestsTest {

    /**
     * opaque() encrypts with this, and the sealed answer is decrypted with it again, so both sides
     * must hold the same value.
     */
    private static final String SECRET = "I11OpaqueSecret"; // SET OpaqueSecret in the test app

    /**
     * OwnHost starts an app from its own settings script, and try-with-resources closes it after
     * the test.
     */
    @Test
    public void apiKeyIsRequiredOnceKeysAreSet() throws Exception {
        // an app of its own: a key, once SET, holds for every later request
        try (HostHarness.OwnHost own = new HostHarness.OwnHost("keyedapp", "SET SystemUserPassword Test1Password\nSET APIKeys i11-key\nCREATE COLLECTION /I11Things\n")) {
            // The key travels in the X-Ff-Api-Key header.
            assertEquals(200, own.request("GET", "/ff/resources/I11Things", null, "X-Ff-Api-Key", "i11-key").code);
            assertEquals(200, own.request("GET", "/ff/heartbeat", null).code); // the heartbeat needs no key
            assertEquals(200, own.request("GET", "/ff/resources/I11Things", null, "Origin", "https://console.localhost").code);

            // With no key header the answer is 403, naming the key in statusMessage, and a wrong
            // key gets 403 as well.
            HostHarness.Response missing = own.request("GET", "/ff/resources/I11Things", null);
            assertEquals(missing.toString(), 403, missing.code);
            assertEquals("Invalid API Key", json(missing).get("statusMessage"));
            assertEquals(403, own.request("GET", "/ff/resources/I11Things", null, "X-Ff-Api-Key", "wrong").code);
        }
    }

    @Test
    public void corsOriginGetsAccessControlHeaders() throws Exception {
        // CORS origins add up: this one, of this test alone, stays
        String origin = "https://i11-" + System.nanoTime() + ".example";
        // setting adds this origin to the CORS list; the nanoTime part keeps it apart from origins
        // added by other runs.
        setting("CORS", origin);
        // The preflight echoes the origin and the requested headers, lists the allowed methods,
        // and sets a max age of 600.
        HostHarness.Response preflight = request("OPTIONS", "/ff/resources/I11Things", null, "Origin", origin, "Access-Control-Request-Headers", "X-Ff-Api-Key");
        assertEquals(preflight.toString(), 200, preflight.code);
        assertEquals("OPTIONS response", preflight.text());
        assertEquals("POST,GET,PUT,DELETE,OPTIONS", preflight.header("Allow"));
        assertEquals(origin, preflight.header("Access-Control-Allow-Origin"));
        assertEquals("600", preflight.header("Access-Control-Max-Age"));
        assertEquals("X-Ff-Api-Key", preflight.header("Access-Control-Allow-Headers"));

        // An ordinary GET from the listed origin gets Access-Control-Allow-Origin, and an origin
        // not listed gets none.
        assertEquals(origin, get("/ff/resources/I11Things", "Origin", origin).header("Access-Control-Allow-Origin"));
        assertNull(get("/ff/resources/I11Things", "Origin", "https://other.example").header("Access-Control-Allow-Origin"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shortUriReachesExtensionOrCollection() throws Exception {
        // A first segment that names an extension sends the request on to /ff/ext, and the echoed
        // uri keeps the rest of the path.
        HostHarness.Response extension = get("/i11echo/more");
        assertEquals(extension.toString(), 200, extension.code);
        // the extension's httpRequestUri is /ff/ext/i11echo/more
        assertTrue(extension.text(), ((String) ((Map<String, Object>) json(extension).get("result")).get("uri")).endsWith("/i11echo/more"));

        String[] auth = HostHarness.registerUser("i11short");
        // A first segment that names a collection works like /ff/resources, for POST and for GET
        // by guid.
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
        // moreJson adds opr:1 plus the user's two auth header pairs as RequestHeaders, so the
        // inner POST runs as that user.
        HostHarness.Response response = opaque(SECRET, "POST", "/ff/resources/I11Things", "{\"clazz\":\"I11Thing\",\"name\":\"sealed\"}",
                ",\"opr\":1,\"RequestHeaders\":{\"" + auth[0] + "\":\"" + auth[1] + "\",\"" + auth[2] + "\":\"" + auth[3] + "\"}");
        assertEquals(response.toString(), 201, response.code);
        // With opr the body is JNCryptor ciphertext; it is decrypted with the same secret and
        // parsed to reach result.guid, and a plain GET then proves the object was stored.
        assertEquals("application/ffop", response.header("Content-Type"));
        String answer = new String(new AES256JNCryptor().decryptData(response.body, SECRET.toCharArray()), StandardCharsets.UTF_8);
        String guid = (String) ((Map<String, Object>) ((Map<String, Object>) new com.zenlafen.core.common.serializer.json.JSONDeserializer().deserialize(answer)).get("result")).get("guid");
        assertEquals("sealed", ((List<Map<String, Object>>) json(get("/ff/resources/I11Things/" + guid)).get("result")).get(0).get("name"));

        // without opr the answer comes back in the clear
        HostHarness.Response clear = opaque(SECRET, "GET", "/ff/resources/I11Things/" + guid, "", "");
        assertEquals(clear.toString(), 200, clear.code);
        assertTrue(clear.text(), clear.text().contains("sealed"));

        // the inner request's cookies reach the extension, '=' in a value included
        HostHarness.Response cookie = opaque(SECRET, "GET", "/ff/ext/i11echo", "", ",\"RequestHeaders\":{\"Cookie\":\"i11cookie=YQ==\"}");
        // The echo extension returns the whole value after the first "=", padding included.
        assertEquals("YQ==", ((Map<String, Object>) json(cookie).get("result")).get("cookie"));
    }

    @Test
    public void opaqueRequestErrors() throws Exception {
        // A body encrypted under another secret can't be decrypted on the server, which answers
        // 500.
        HostHarness.Response wrongSecret = opaque("NotTheSecret", "GET", "/ff/resources/I11Things", "", "");
        assertEquals(wrongSecret.toString(), 500, wrongSecret.code);
        assertTrue(wrongSecret.text(), wrongSecret.text().contains("ffop: decryption error"));

        // Duplicate checks stay on only inside the try; finally turns them off so later opaque
        // calls are not checked.
        setting("BlockDuplicateRequests", "true");
        try {
            // rts (now in milliseconds), rug and a unique rn mark the request, so sending the same
            // stamp twice gets 200 and then 400.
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
        // The unique marker lets the search below find this test's lines among all logged lines.
        String marker = "i11-marker-" + System.nanoTime();
        String[] auth = HostHarness.registerUser("i11logged");
        setting("LoggingToDatabase", "true");
        try {
            for (int i = 0; i < 3; i++) {
                // Each call hands the marker to the echo extension as log, and it later shows up
                // as the lm of an ERROR line.
                assertEquals(200, get("/ff/ext/i11echo?log=" + marker, auth).code);
            }
        } finally {
            setting("LoggingToDatabase", "false");
        }
        // Only SYSTEM may read AppLog; the query picks the lines whose ll is ERROR.
        HostHarness.Response log = get("/ff/AppLog/(ll%20eq%20'ERROR')", SYSTEM);
        assertEquals(log.toString(), 200, log.code);
        boolean found = false;
        for (Map<String, Object> line : (List<Map<String, Object>>) json(log).get("result")) {
            // The |= over every line means a single line whose lm, ru and app all match is enough.
            found |= marker.equals(line.get("lm")) && "/ff/ext/i11echo".equals(line.get("ru")) && "testapp".equals(line.get("app"));
        }
        assertTrue(log.text(), found);
        // the request lines are there, without the session id
        HostHarness.Response info = get("/ff/AppLog/(ll%20eq%20'INFO')", SYSTEM);
        assertTrue(info.text(), info.text().contains(marker));
        // auth[3] is the user's session value, and no INFO line may contain it.
        assertFalse(info.text(), info.text().contains(auth[3]));
        // The loop wrote at least three ERROR lines, so a page of two is cut short and
        // statusMessage says so.
        HostHarness.Response page = get("/ff/AppLog/(ll%20eq%20'ERROR')?start=0&count=2", SYSTEM);
        assertEquals(2, ((List<?>) json(page).get("result")).size());
        assertEquals("Response has been truncated", json(page).get("statusMessage"));

        // A newly registered ordinary user is refused AppLog with 403.
        HostHarness.Response denied = get("/ff/AppLog/(ll%20eq%20'ERROR')", HostHarness.registerUser("i11log"));
        assertEquals(denied.toString(), 403, denied.code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appLogPagesFromTheMostRecentLine() throws Exception {
        String older = "older-" + System.nanoTime(), newer = "newer-" + System.nanoTime();
        setting("LoggingToDatabase", "true");
        try {
            assertEquals(200, get("/ff/ext/i11echo?log=" + older).code);
            assertEquals(200, get("/ff/ext/i11echo?log=" + newer).code);
        } finally {
            setting("LoggingToDatabase", "false");
        }
        // The first line of a one-line page carries the marker logged second, so pages start from
        // the newest line.
        HostHarness.Response page = get("/ff/AppLog/(ll%20eq%20'ERROR')?start=0&count=1", SYSTEM);
        assertEquals(page.text(), newer, ((List<Map<String, Object>>) json(page).get("result")).get(0).get("lm"));
    }

    // An application/ffop request: [inner request description + body] encrypted under the secret
    private static HostHarness.Response opaque(String secret, String method, String path, String body, String moreJson) throws Exception {
        // The JSON head names the inner method, the full URL on this host and app, and a JSON
        // content type; moreJson is spliced in before the closing brace, so it must be empty or
        // start with a comma.
        byte[] stuff = ("{\"httpMethod\":\"" + method + "\",\"URL\":\"http://localhost:" + HostHarness.host().getPort() + "/" + HostHarness.APP_NAME + path
                + "\",\"ContentType\":\"application/json\"" + moreJson + "}").getBytes(StandardCharsets.UTF_8);
        // plain is the head bytes followed by the body bytes; with an empty body it equals the
        // head.
        byte[] plain = new byte[stuff.length + body.getBytes(StandardCharsets.UTF_8).length];
        System.arraycopy(stuff, 0, plain, 0, stuff.length);
        // plain.length - stuff.length is the body's UTF-8 byte length, so the copy fills exactly
        // the tail.
        System.arraycopy(body.getBytes(StandardCharsets.UTF_8), 0, plain, stuff.length, plain.length - stuff.length);
        // FF-OP-1 carries the head's byte length, which is where the decrypted bytes split into
        // the JSON head and the inner body.
        return request("POST", "/ff/opaque", new AES256JNCryptor().encryptData(plain, secret.toCharArray()),
                "Content-Type", "application/ffop", "FF-OP-1", Integer.toString(stuff.length));
    }
}
