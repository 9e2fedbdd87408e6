/*
 * Drives the host over HTTP through HostHarness and checks each refusal's status code and, where
 * asserted, its statusMessage, reusing the request helpers of UsersAndSessionsTest. Registration
 * is probed with missing, weak and reserved fields, then with one valid registration and a
 * duplicate. Login is tried with wrong, unknown and malformed credentials, sessions with a
 * tampered ID and with a timeout shrunk to one millisecond, and Basic authorization with a wrong
 * password and bad header forms. Users come from registerUser or carry a nanoTime suffix, so names
 * do not collide between tests or runs.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.registerUser;
import static com.zenlafen.noserver.HostHarness.setting;
import static com.zenlafen.noserver.UsersAndSessionsTest.HTTPS;
import static com.zenlafen.noserver.UsersAndSessionsTest.basic;
import static com.zenlafen.noserver.UsersAndSessionsTest.cookies;
import static com.zenlafen.noserver.UsersAndSessionsTest.login;
import static com.zenlafen.noserver.UsersAndSessionsTest.whoAmI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The error paths of registration, login, sessions and per-request authentication.
 */
public class UserErrorsTest {

    /** Asserts the response's code and status message. */
    static void assertRefused(int code, String message, HostHarness.Response response) throws Exception {
        // The response's own text is the failure message, so a wrong code shows the whole reply;
        // the message is read from the statusMessage member of the JSON body.
        assertEquals(response.toString(), code, response.code);
        assertEquals(message, json(response).get("statusMessage"));
    }

    /**
     * Every registration here carries the X-Forwarded-Protocol: https pair, because the same body
     * sent without it is refused with 403, as checked below.
     */
    static HostHarness.Response register(String json) throws Exception {
        return post("/ff/register", json, HTTPS, "https");
    }

    @Test
    public void registerRefusesMissingFieldsWeakPasswordsAndTakenNames() throws Exception {
        // The nanoTime suffix gives a name that no earlier run registered, so the final 200 and
        // the "already registered" check hold on a host that is reused.
        String name = "i7bad" + System.nanoTime();
        assertRefused(400, "Register request must contain userName & password, or userName and x-auth details", register("{\"userName\":\"" + name + "\",\"email\":\"a@example.com\"}"));
        assertRefused(400, "Register request must contain valid email address", register("{\"userName\":\"" + name + "\",\"password\":\"Test1Password\"}"));
        // The weak password is checked with contains on the whole reply rather than an exact
        // statusMessage.
        HostHarness.Response weak = register("{\"userName\":\"" + name + "\",\"password\":\"password\",\"email\":\"a@example.com\"}");
        assertEquals(weak.toString(), 400, weak.code);
        assertTrue(weak.toString(), weak.text().contains("Password must be between 8 and 50 characters long"));
        assertRefused(403, "You may not register the system user", register("{\"userName\":\"system\",\"password\":\"Test1Password\",\"email\":\"a@example.com\"}"));
        // Merging needs a logged-in caller, and this request sends no session headers or cookies,
        // so it is refused with 400 and no user is made.
        assertRefused(400, "Cannot register and merge - not currently logged in",
                post("/ff/register?mergeWithCurrentUser=true", "{\"userName\":\"" + name + "\",\"password\":\"Test1Password\",\"email\":\"a@example.com\"}", HTTPS, "https"));
        // registration needs HTTPS
        assertEquals(403, post("/ff/register", "{\"userName\":\"" + name + "\",\"password\":\"Test1Password\",\"email\":\"a@example.com\"}").code);

        // The name is registered only after every refusal above, so none of those refusals can
        // come from the name being taken.
        assertEquals(200, register("{\"userName\":\"" + name + "\",\"password\":\"Test1Password\",\"email\":\"a@example.com\"}").code);
        assertRefused(400, "User is already registered", register("{\"userName\":\"" + name + "\",\"password\":\"Test2Password\",\"email\":\"b@example.com\"}"));
    }

    @Test
    public void loginRefusesUnknownUsersWrongPasswordsAndMissingFields() throws Exception {
        // whoAmI turns the header array from registerUser into the user name that login takes.
        String name = whoAmI(registerUser("i7wrong"));
        assertRefused(401, "Incorrect password", login(name, "Wrong1Password"));
        assertRefused(401, "User i7nobody does not exist", login("i7nobody", "Test1Password"));
        assertRefused(400, "Login request must contain credential", post("/ff/login", "{\"userName\":\"" + name + "\"}", HTTPS, "https"));
        // A credential with a userName but no password gives 400, but unlike the missing
        // credential above its message is not pinned.
        assertEquals(400, post("/ff/login", "{\"credential\":{\"userName\":\"" + name + "\"}}", HTTPS, "https").code);
        assertEquals(400, login(name, "").code);
        assertEquals(403, login("anonymous", "anonymous").code);
        // an error thrown by a login handler aborts the login: its status, no cookies
        HostHarness.Response refused = login(whoAmI(registerUser("i7refused")), "Test1Password");
        assertRefused(403, "I7 login refused", refused);
        // An empty string means the reply had no Set-Cookie header at all, so the refused login
        // issued no session.
        assertEquals("", cookies(refused));
    }

    @Test
    public void staleOrExpiredSessionsAre401() throws Exception {
        // auth is a flat list of header name/value pairs: auth[1] is the user GUID and auth[3] the
        // session ID, as the login bodies below use them.
        String[] auth = registerUser("i7stale");
        String expiredMessage = "Your session has expired or your password has changed; please re-login";
        // Prefixing "not" keeps the GUID valid but makes the session ID unknown; besides the 401,
        // the reply deletes the sessionId cookie.
        HostHarness.Response stale = get("/ff/resources/People", auth[0], auth[1], auth[2], "not" + auth[3]);
        assertRefused(401, expiredMessage, stale);
        assertTrue(cookies(stale), cookies(stale).contains("sessionId=deleted"));
        // Renewing through /ff/login with the same bad ID reports it differently, as "Invalid
        // session ID".
        assertRefused(401, "Invalid session ID", post("/ff/login", "{\"credential\":{\"userGuid\":\"" + auth[1] + "\",\"sessionId\":\"not" + auth[3] + "\"}}", HTTPS, "https"));

        // A 1 ms timeout plus the 5 ms sleep makes the new session count as expired; the finally
        // restores 86400000 ms (24 × 60 × 60 × 1000, one day) so later tests and the check at the
        // end see live sessions.
        setting("SessionTimeoutInMillis", "1");
        try {
            Thread.sleep(5);
            assertRefused(401, expiredMessage, get("/ff/resources/People", auth));
            assertRefused(401, "Session has expired", post("/ff/login", "{\"credential\":{\"userGuid\":\"" + auth[1] + "\",\"sessionId\":\"" + auth[3] + "\"}}", HTTPS, "https"));
        } finally {
            setting("SessionTimeoutInMillis", "86400000");
        }
        // The same session works again once the timeout is back, so expiry was judged against the
        // current setting and did not remove the session.
        assertEquals(200, get("/ff/resources/People", auth).code);
    }

    @Test
    public void basicAuthorizationRefusesWrongPasswordsAndMalformedHeaders() throws Exception {
        String name = whoAmI(registerUser("i7basic"));
        // A wrong Basic password answers 401 and also deletes the userGuid cookie.
        HostHarness.Response wrong = get("/ff/resources/People", "Authorization", basic(name, "Wrong1Password"), HTTPS, "https");
        assertRefused(401, "Incorrect password", wrong);
        assertTrue(cookies(wrong), cookies(wrong).contains("userGuid=deleted"));
        // A scheme other than Basic, and a Basic value that is not a user:password pair, are
        // malformed and answer 400 rather than 401.
        assertEquals(400, get("/ff/resources/People", "Authorization", "Bearer abc", HTTPS, "https").code);
        assertEquals(400, get("/ff/resources/People", "Authorization", "Basic bm9jb2xvbg==", HTTPS, "https").code); // "nocolon"
    }
}
