/*
 * Runs jobs that reach outside servers against servers started inside the test JVM: a JDK
 * HttpServer started once per class, and a GreenMail SMTP or SMTPS server per mail test. Jobs are
 * chosen by op on the i11out extension and take their arguments as a JSON body; sign-in goes
 * through /ff/auth, /ff/register and /ff/login, sent with X-Forwarded-Protocol https. Tests that
 * switch a host setting switch it back in finally. manageToken and auth are small wrappers for the
 * notification and auth endpoints.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.result;
import static com.zenlafen.noserver.HostHarness.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs that reach outside servers, run up to this machine: e-mail to a local SMTP server, device tokens and push,
 * payments through the host's declining stand-in, the OAuth client, script sign-in through the test app's
 * scripts/Auth.js, console and Twitter sign-in.
 * <p>
 * A small HTTP server here stands in for the outside providers whose address the code takes from an argument: it
 * answers {"screen_name": &lt;Authorization header&gt;, "query": &lt;query string&gt;}.
 */
public class OutsideServicesTest {

    /**
     * Shared by every test; set in startProvider before the first test and stopped after the last.
     */
    private static HttpServer provider;
    private static String providerUrl;

    @BeforeClass
    public static void startProvider() throws Exception {
        // Port 0 lets the system pick a free port, which providerUrl then reads back from
        // getAddress.
        provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        provider.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // The values are joined in as they are: a missing Authorization or query becomes the
            // text "null", and the query keeps its percent encoding.
            byte[] body = ("{\"screen_name\":\"" + authorization + "\",\"query\":\"" + exchange.getRequestURI().getRawQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body's length is known up front, so the response goes out with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
        providerUrl = "http://localhost:" + provider.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopProvider() {
        provider.stop(0);
    }

    @Test
    public void emailIsDeliveredToTheSmtpServer() throws Exception {
        // dynamicPort picks the port at start, so it is read from getSmtp() and passed to the job
        // as "port".
        GreenMail smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            String[] auth = HostHarness.registerUser("i11mail");
            // args is left open, without a closing brace, so each call appends its own fields and
            // closes the JSON.
            String args = "{\"port\":" + smtp.getSmtp().getPort() + ",\"to\":\"reader@i11.test\"";
            HostHarness.Response plain = post("/ff/ext/i11out?op=mail", args + ",\"subject\":\"I11 plain\"}", auth);
            assertEquals(plain.toString(), 200, plain.code);
            HostHarness.Response attached = post("/ff/ext/i11out?op=mail", args + ",\"subject\":\"I11 attached\",\"attachment\":\"attached words\"}", auth);
            assertEquals(attached.toString(), 200, attached.code);

            // Waits up to 5000 ms for both mails; the checks below take index 0 as the plain mail
            // and index 1 as the one with the attachment.
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals("I11 plain", received[0].getSubject());
            assertEquals("reader@i11.test", received[0].getAllRecipients()[0].toString());
            assertTrue(String.valueOf(received[0].getContent()).contains("Hello from I11"));
            assertEquals("I11 attached", received[1].getSubject());
            // The mail with the attachment is multipart, and its second part is the file note.txt
            // holding the text that was sent.
            BodyPart attachment = ((MimeMultipart) received[1].getContent()).getBodyPart(1);
            assertEquals("note.txt", attachment.getFileName());
            assertEquals("attached words", String.valueOf(attachment.getContent()));

            // omit:"from" makes the job leave out the sender, and the answer is 400 naming that
            // parameter.
            HostHarness.Response missing = post("/ff/ext/i11out?op=mail", args + ",\"subject\":\"I11 none\",\"omit\":\"from\"}", auth);
            assertEquals(missing.toString(), 400, missing.code);
            assertEquals("Cannot send email - mandatory parameter from not supplied", json(missing).get("statusMessage"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void emailGoesOverSslToAnSmtpsServer() throws Exception {
        GreenMail smtps = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
        smtps.start();
        // setDefault changes the whole JVM, so the platform context is kept here and put back in
        // finally.
        SSLContext platformDefault = SSLContext.getDefault();
        try {
            // trust GreenMail's own certificate; a clear-text fallback to authPort (the same SSL port) would fail
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers come from the key store of GreenMail's SSL socket factory, and no
            // key managers are given because the client shows no certificate.
            trust.init(new DummySSLServerSocketFactory().getKeyStore());
            SSLContext trusting = SSLContext.getInstance("TLS");
            trusting.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(trusting);
            // ssl:true together with the SMTPS port makes the job connect over TLS.
            HostHarness.Response sent = post("/ff/ext/i11out?op=mail", "{\"port\":" + smtps.getSmtps().getPort() + ",\"ssl\":true,\"to\":\"reader@i11.test\",\"subject\":\"I11 ssl\"}",
                    HostHarness.registerUser("i11ssl"));
            assertEquals(sent.toString(), 200, sent.code);
            assertTrue(smtps.waitForIncomingEmail(5000, 1));
            assertEquals("I11 ssl", smtps.getReceivedMessages()[0].getSubject());
        } finally {
            SSLContext.setDefault(platformDefault);
            smtps.stop();
        }
    }

    @Test
    public void emailSignsInWithTheCredentialsItIsGiven() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.setUser("app@i11.test", "i11", "i11right");
        smtp.start();
        try {
            String[] auth = HostHarness.registerUser("i11signin");
            String args = "{\"port\":" + smtp.getSmtp().getPort() + ",\"to\":\"reader@i11.test\",\"subject\":\"I11 signed in\",\"password\":\"";
            // a mistyped password, then the right one with the same SMTP settings
            HostHarness.Response refused = post("/ff/ext/i11out?op=mail", args + "i11wrong\"}", auth);
            // A wrong password fails at SMTP sign-in, which surfaces as 500.
            assertEquals(refused.toString(), 500, refused.code);
            HostHarness.Response sent = post("/ff/ext/i11out?op=mail", args + "i11right\"}", auth);
            assertEquals(sent.toString(), 200, sent.code);
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void deviceTokensAreAddedOnceAndRemoved() throws Exception {
        String[] auth = HostHarness.registerUser("i11tokens");
        // The first ADD answers "OK - added", exactly the 10 characters kept by substring(0, 10);
        // the second ADD finds the token, and the second REMOVE no longer does.
        assertEquals("OK - added", manageToken(auth, "ADD", "IOS", "i11ios-1").substring(0, 10));
        assertTrue(manageToken(auth, "ADD", "IOS", "i11ios-1").contains("already exists"));
        assertTrue(manageToken(auth, "REMOVE", "IOS", "i11ios-1").startsWith("OK - removed"));
        assertTrue(manageToken(auth, "REMOVE", "IOS", "i11ios-1").contains("not found"));

        // The call is made without auth headers; manageToken can't be used here because it asserts
        // 200.
        HostHarness.Response anonymous = post("/ff/MngNotif", "{\"action\":\"ADD\",\"idType\":\"IOS\",\"idValue\":\"i11anon\"}");
        assertEquals(anonymous.toString(), 401, anonymous.code);
    }

    @Test
    public void pushNamesItsTargetsWhileInactive() throws Exception {
        String[] auth = HostHarness.registerUser("i11push");
        // One token per platform for the same user, whom the push names by auth[1].
        manageToken(auth, "ADD", "IOS", "i11ios-2");
        manageToken(auth, "ADD", "ANDROID", "i11android-2");
        String push = "{\"user\":\"" + auth[1] + "\"}";
        // While PushIsInactive is on, the result text names every token it would have used.
        setting("PushIsInactive", "true");
        try {
            HostHarness.Response inactive = post("/ff/ext/i11out?op=push", push, SYSTEM);
            assertEquals(inactive.toString(), 200, inactive.code);
            String result = (String) json(inactive).get("result");
            assertTrue(result, result.contains("WOULD have sent") && result.contains("i11ios-2") && result.contains("i11android-2"));
        } finally {
            setting("PushIsInactive", "false");
        }
        // active: the iOS send stops before APNs (no keystore here); an iOS-only payload sends nothing to Android
        HostHarness.Response active = post("/ff/ext/i11out?op=push", push, SYSTEM);
        assertEquals(active.toString(), 200, active.code);
        assertEquals(java.util.Collections.emptyList(), json(active).get("result"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void paymentsAreDeclinedAndRecorded() throws Exception {
        // A fresh userGuid keeps this payment apart from any made on earlier runs.
        String userGuid = "i11payer" + System.nanoTime();
        setting("LoggingToDatabase", "true");
        HostHarness.Response paid;
        try {
            // Logging is on only around the payment, so its log lines reach AppLog; finally turns
            // it off again before the checks.
            paid = post("/ff/ext/i11out?op=pay", "{\"userGuid\":\"" + userGuid + "\",\"card\":\"4111111111111111\"}", SYSTEM);
        } finally {
            setting("LoggingToDatabase", "false");
        }
        assertEquals(paid.toString(), 200, paid.code);
        Map<String, Object> result = (Map<String, Object>) json(paid).get("result");
        List<String> ids = (List<String>) result.get("ids");
        // Each transaction id is 18 digits, and the two ids differ.
        assertTrue(ids.get(0), ids.get(0).matches("\\d{18}"));
        assertNotEquals(ids.get(0), ids.get(1));
        Map<String, Object> reply = (Map<String, Object>) result.get("reply");
        assertEquals(402, ((Number) reply.get("statusCode")).intValue());
        assertEquals("false", ((Map<String, Object>) reply.get("TransactionResult")).get("Transaction_Approved"));
        List<Map<String, Object>> requests = (List<Map<String, Object>>) result.get("requests");
        assertEquals(1, requests.size());
        // The single recorded request carries the first id, and both the reply and the stored
        // response hold status 402.
        assertEquals(ids.get(0), requests.get(0).get("transactionId"));
        assertEquals(402, ((Number) ((Map<String, Object>) result.get("response")).get("statusCode")).intValue());

        // the payment service logs each request, but not the card or account data in it
        List<Map<String, Object>> logged = (List<Map<String, Object>>) json(get("/ff/AppLog/(cn%20eq%20'com.zenlafen.noserver.serverside.JSONPaymentService')", SYSTEM)).get("result");
        assertTrue(logged.toString(), logged.stream().anyMatch(line -> String.valueOf(line.get("lm")).startsWith("processCheckAVSRequest")));
        assertFalse(logged.toString(), logged.toString().contains("4111111111111111"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oauthClientBuildsTheAuthorizationUriAndSignsRequests() throws Exception {
        // A fresh service name, with x and y added below, means no call reuses a service set up
        // earlier.
        String service = "i11scribe" + System.nanoTime();
        HostHarness.Response response = post("/ff/ext/i11out?op=scribe",
                "{\"service\":\"" + service + "\",\"apiClass\":\"org.scribe.builder.api.FacebookApi\",\"key\":\"i11key\",\"url\":\"" + providerUrl + "me\"}", SYSTEM);
        assertEquals(response.toString(), 200, response.code);
        Map<String, Object> result = (Map<String, Object>) json(response).get("result");
        // redirect_uri is the host's /ff/auth redirect action carrying the encoded redirectUri,
        // then encoded a second time inside the dialog URL.
        String redirect = "http://testapp.localhost/testapp/ff/auth?action=redirect&redirectUri=" + URLEncoder.encode("https://client.i11.test/done", "UTF-8");
        assertEquals("https://www.facebook.com/dialog/oauth?client_id=i11key&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8"), result.get("authorizationUri"));
        // The local provider echoes the query, showing that the signed call to url carried
        // access_token=i11access.
        assertEquals("access_token=i11access", ((Map<String, Object>) result.get("answer")).get("query"));

        // A class that is not a Scribe API, and an API given no key, each fail with their own
        // message.
        HostHarness.Response notAnApi = post("/ff/ext/i11out?op=scribe", "{\"service\":\"" + service + "x\",\"apiClass\":\"java.lang.String\"}", SYSTEM);
        assertTrue(notAnApi.toString(), notAnApi.text().contains("Invalid Scribe apiClassName: java.lang.String"));
        HostHarness.Response noKey = post("/ff/ext/i11out?op=scribe", "{\"service\":\"" + service + "y\",\"apiClass\":\"org.scribe.builder.api.FacebookApi\"}", SYSTEM);
        assertTrue(noKey.toString(), noKey.text().contains("Must set apiClass, apiKey, and apiSecret"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scriptAuthActionsRunTheAppsAuthScript() throws Exception {
        // Appended to each action so that every call goes to the i11local script.
        String service = "&scriptAuthService=i11local";
        HostHarness.Response uri = auth("getAuthUri" + service + "&callbackUri=https%3A%2F%2Fclient.i11.test%2Fcb");
        assertEquals(uri.toString(), 200, uri.code);
        Map<String, Object> authUri = result(uri);
        // The script puts its request token and the callback into the authorization URI and hands
        // back its secret.
        assertEquals("https://provider.i11.test/authorize?token=i11request&redirect=https%3A%2F%2Fclient.i11.test%2Fcb", authUri.get("authorizationUri"));
        assertEquals("i11requestSecret", authUri.get("secret"));

        // the code keeps its padding; a parameter without a value is passed over
        String codeQuery = URLEncoder.encode("code=ada==&state=s1&flag", "UTF-8");
        HostHarness.Response token = auth("getToken" + service + "&token=i11request&secret=s&codeQuery=" + codeQuery);
        assertEquals(token.toString(), 200, token.code);
        Map<String, Object> credential = (Map<String, Object>) result(token).get("credential");
        assertEquals("SCRIPT", credential.get("authDomain"));
        assertEquals("i11token:ada==", credential.get("token"));

        // %3A decodes to ":", so the script is given the token i11token:ada.
        HostHarness.Response found = auth("getUser" + service + "&token=i11token%3Aada");
        assertEquals(found.toString(), 200, found.code);
        Map<String, Object> user = (Map<String, Object>) result(found).get("user");
        assertEquals("ada@i11.test", user.get("email"));

        // The redirect answers 302 to redirectUri with code added, still percent-encoded.
        HostHarness.Response redirect = auth("redirect&redirectUri=https%3A%2F%2Fclient.i11.test%2Fcb&code=c1%2B%3D");
        assertEquals(302, redirect.code);
        assertEquals("https://client.i11.test/cb?code=c1%2B%3D", redirect.header("Location"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scriptUsersRegisterAndLogIn() throws Exception {
        String name = "i11script" + System.nanoTime();
        // The token ends in the unique name, and that name comes back as userName.
        String credential = "\"authDomain\":\"SCRIPT\",\"scriptAuthService\":\"i11local\",\"token\":\"i11token:" + name + "\",\"secret\":\"i11secret\"";
        HostHarness.Response registered = post("/ff/register", "{" + credential + "}", "X-Forwarded-Protocol", "https");
        assertEquals(registered.toString(), 200, registered.code);
        Map<String, Object> user = (Map<String, Object>) ((Map<String, Object>) json(registered).get("result")).get("loggedInUser");
        assertEquals(name, user.get("userName"));
        // Neither the register answer nor the login answer shows the token.
        assertFalse(registered.text(), registered.text().contains("i11token"));

        HostHarness.Response login = post("/ff/login", "{\"credential\":{" + credential + "}}", "X-Forwarded-Protocol", "https");
        assertEquals(login.toString(), 200, login.code);
        assertEquals(user.get("guid"), ((Map<String, Object>) ((Map<String, Object>) json(login).get("result")).get("loggedInUser")).get("guid"));
        assertFalse(login.text(), login.text().contains("i11token"));

        // Registering the same credential a second time gets 400.
        HostHarness.Response again = post("/ff/register", "{" + credential + "}", "X-Forwarded-Protocol", "https");
        assertEquals(again.toString(), 400, again.code);
        assertTrue(again.text(), again.text().contains("User is already registered"));
    }

    @Test
    public void scriptAuthErrors() throws Exception {
        // An unknown scriptAuthService gets 400, naming the service.
        HostHarness.Response unknown = auth("getUser&scriptAuthService=nosuch&token=t");
        assertEquals(unknown.toString(), 400, unknown.code);
        assertTrue(unknown.text(), unknown.text().contains("Bad scriptAuthService: nosuch"));

        String login = "{\"credential\":{\"authDomain\":\"SCRIPT\",\"scriptAuthService\":\"i11local\",\"token\":\"";
        // A token not in the i11token: form gets 401, and one in that form for a name never
        // registered gets 409.
        assertEquals(401, post("/ff/login", login + "forged\"}}", "X-Forwarded-Protocol", "https").code);
        assertEquals(409, post("/ff/login", login + "i11token:unregistered" + System.nanoTime() + "\"}}", "X-Forwarded-Protocol", "https").code);
        // Naming the service "other" fails validation with 400.
        HostHarness.Response invalid = post("/ff/register", "{\"authDomain\":\"SCRIPT\",\"scriptAuthService\":\"other\",\"token\":\"i11token:x\"}", "X-Forwarded-Protocol", "https");
        assertEquals(invalid.toString(), 400, invalid.code);
        assertEquals("Registration request failed validation", json(invalid).get("statusMessage"));

        // a credential that the script can't sanitize is not stored: registration fails and leaves no user behind
        String unsanitizable = "{\"authDomain\":\"SCRIPT\",\"scriptAuthService\":\"i11local\",\"token\":\"i11token:unsanitizable" + System.nanoTime() + "\"}";
        HostHarness.Response unsanitized = post("/ff/register", unsanitizable, "X-Forwarded-Protocol", "https");
        assertEquals(unsanitized.toString(), 500, unsanitized.code);
        // 500 on register, then 409 on login, shows that no user was stored.
        assertEquals(409, post("/ff/login", "{\"credential\":" + unsanitizable + "}", "X-Forwarded-Protocol", "https").code);
    }

    @Test
    public void consoleAndTwitterSignInGoOnlyToThisMachine() throws Exception {
        // the console is https://system.<fabricDomain> = system.localhost, where nothing answers
        String console = "Basic " + Base64.getEncoder().encodeToString("FFCONSOLE.operator:Pass1word".getBytes(StandardCharsets.UTF_8));
        // A Basic user name prefixed with FFCONSOLE. is checked against the console, which fails
        // here with 401.
        HostHarness.Response consoleLogin = get("/ff/resources/I11Things", "Authorization", console, "X-Forwarded-Protocol", "https");
        assertEquals(consoleLogin.toString(), 401, consoleLogin.code);
        assertTrue(consoleLogin.text(), consoleLogin.text().contains("Failed to verify console credentials"));
        // The same console credential sent to /ff/login is refused with 403.
        assertEquals(403, post("/ff/login", "{\"credential\":{\"userName\":\"operator\",\"password\":\"Pass1word\",\"authDomain\":\"FFCONSOLE\"}}", "X-Forwarded-Protocol", "https").code);

        // Twitter's verify_credentials is the URL the client sends: here the local provider, which names the user it was given
        String name = "i11tweeter" + System.nanoTime();
        // The fragment ends inside the X-Verify-Credentials-Authorization value, so each call
        // appends that value and closes the JSON; the provider echoes it back as screen_name.
        String twitter = "\"userName\":\"" + name + "\",\"authDomain\":\"TWITTER\",\"X-Auth-Service-Provider\":\"" + providerUrl + "verify_credentials.json\",\"X-Verify-Credentials-Authorization\":\"";
        HostHarness.Response registered = post("/ff/register", "{" + twitter + name + "\",\"email\":\"t@i11.test\"}", "X-Forwarded-Protocol", "https");
        assertEquals(registered.toString(), 200, registered.code);
        // Login succeeds when the Authorization value matches the userName, and another value gets
        // 401.
        HostHarness.Response login = post("/ff/login", "{\"credential\":{" + twitter + name + "\"}}", "X-Forwarded-Protocol", "https");
        assertEquals(login.toString(), 200, login.code);
        HostHarness.Response someoneElse = post("/ff/login", "{\"credential\":{" + twitter + "someoneElse\"}}", "X-Forwarded-Protocol", "https");
        assertEquals(someoneElse.toString(), 401, someoneElse.code);
        // A userName with a prefix, while the Authorization still names the plain name, makes
        // registration fail with 401.
        HostHarness.Response impostor = post("/ff/register", "{" + twitter.replace(name, "mallory" + name) + name + "\",\"email\":\"m@i11.test\"}", "X-Forwarded-Protocol", "https");
        assertEquals(impostor.toString(), 401, impostor.code);
    }

    /**
     * Asserts 200 and returns statusMessage, which is where the ADD and REMOVE outcomes are
     * reported.
     */
    private static String manageToken(String[] auth, String action, String idType, String idValue) throws Exception {
        HostHarness.Response response = post("/ff/MngNotif", "{\"action\":\"" + action + "\",\"idType\":\"" + idType + "\",\"idValue\":\"" + idValue + "\"}", auth);
        assertEquals(response.toString(), 200, response.code);
        return (String) json(response).get("statusMessage");
    }

    /**
     * The query begins with the action name, and further parameters follow with "&".
     */
    private static HostHarness.Response auth(String query) throws Exception {
        return get("/ff/auth?action=" + query, "X-Forwarded-Protocol", "https");
    }
}
