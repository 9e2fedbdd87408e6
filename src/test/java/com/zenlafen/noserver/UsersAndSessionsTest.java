/*
 * Registers users and drives the host's /ff/register, /ff/login, /ff/logout and /ff/AuthList
 * endpoints and its FFUser and FFUserGroup resources over HTTP, checking statuses, JSON bodies and
 * Set-Cookie headers. Static helpers build the header arrays that authenticate a request (GUID and
 * session headers, cookies or a Basic value), and they read the session, the user name and the
 * FFUser record out of JSON replies. UserErrorsTest reuses these helpers. Requests that need HTTPS
 * carry the X-Forwarded-Protocol: https pair. Tests that change a host setting restore it in a
 * finally block, because the setting stays in force for every later request.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.delete;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.put;
import static com.zenlafen.noserver.HostHarness.registerUser;
import static com.zenlafen.noserver.HostHarness.result;
import static com.zenlafen.noserver.HostHarness.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Users, sessions and authentication, as a client calls them over HTTP.
 */
@SuppressWarnings("unchecked")
public class UsersAndSessionsTest {

    /**
     * This is a header name, not a value: passed as HTTPS, "https" it forms one name/value pair
     * that marks the request as arriving over HTTPS.
     */
    static final String HTTPS = "X-Forwarded-Protocol";

    /** The Set-Cookie values of a response joined with "; " so that a test can search them. */
    static String cookies(HostHarness.Response response) {
        // Header names are matched without regard to case, and only the first matching entry's
        // list is used; a reply with no Set-Cookie gives an empty string, which UserErrorsTest
        // checks for.
        List<String> set = response.headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("Set-Cookie")).map(Map.Entry::getValue).findFirst().orElse(List.of());
        return String.join("; ", set);
    }

    /**
     * The array is a flat name, value, name, value list, so index 1 is the GUID and index 3 the
     * session ID; this is the same layout the tests index in the arrays from registerUser.
     */
    static String[] authHeaders(String guid, String sessionId) {
        return new String[] { "X-Ff-Auth-User-Guid", guid, "X-Ff-Auth-Session-Id", sessionId };
    }

    /**
     * The UTF-8 bytes of name:password are Base64-encoded with nothing escaped, so a colon inside
     * the password stays in the pair, as eachRequestIsAuthenticatedByHeadersCookiesOrBasic relies
     * on.
     */
    static String basic(String userName, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The user name of the caller, as /ff/AuthList lists its LOCAL credential. */
    static String whoAmI(String... headers) throws Exception {
        HostHarness.Response list = get("/ff/AuthList", headers);
        assertEquals(list.toString(), 200, list.code);
        // Takes the authKey of the first entry of result; authListListsMyCredentials shows that a
        // local user's list holds exactly that one entry.
        return (String) ((List<Map<String, Object>>) json(list).get("result")).get(0).get("authKey");
    }

    /** The user's FFUser record as the caller GETs it. */
    static Map<String, Object> userRecord(String guid, String... headers) throws Exception {
        HostHarness.Response user = get("/ff/resources/FFUser/" + guid, headers);
        assertEquals(user.toString(), 200, user.code);
        // Returns the first element of result; putUser later changes this map in place, so a
        // caller that keeps it sees those changes.
        return ((List<Map<String, Object>>) json(user).get("result")).get(0);
    }

    /** PUTs the record back with the given members changed. */
    static HostHarness.Response putUser(Map<String, Object> record, Map<String, Object> changes, String... headers) throws Exception {
        // putAll changes the caller's map, so a record passed in twice, as in
        // userUpdatesItsOwnRecord, keeps the earlier changes; the whole record is sent, and its
        // guid member picks the URL.
        record.putAll(changes);
        return put("/ff/resources/FFUser/" + record.get("guid"), new ObjectMapper().writeValueAsString(record), headers);
    }

    static String[] sessionHeaders(HostHarness.Response response) throws Exception {
        // Reads result.authResult.session from a register or login reply; the session's guid is
        // the user's GUID, as registerAnswersUserSessionAndCookies asserts.
        Map<String, Object> session = (Map<String, Object>) ((Map<String, Object>) result(response).get("authResult")).get("session");
        return authHeaders((String) session.get("guid"), (String) session.get("sessionId"));
    }

    static HostHarness.Response login(String userName, String password) throws Exception {
        // The JSON body is built by plain concatenation, so a name or password passed here must
        // not contain quotes or backslashes.
        return post("/ff/login", "{\"credential\":{\"userName\":\"" + userName + "\",\"password\":\"" + password + "\"}}", HTTPS, "https");
    }

    @Test
    public void registerAnswersUserSessionAndCookies() throws Exception {
        // The nanoTime suffix keeps the name unique, because a taken name is refused.
        String name = "i7reg" + System.nanoTime();
        HostHarness.Response registered = post("/ff/register", "{\"userName\":\"" + name + "\",\"password\":\"Test1Password\",\"email\":\"a@example.com\",\"firstName\":\"Ann\",\"nickname\":\"Annie\"}", HTTPS, "https");
        assertEquals(registered.toString(), 200, registered.code);
        assertEquals("New user successfully registered", json(registered).get("statusMessage"));
        Map<String, Object> user = (Map<String, Object>) result(registered).get("loggedInUser");
        assertEquals(name, user.get("userName"));
        assertEquals("Ann", user.get("firstName"));
        assertEquals("Annie", user.get("nickname"));
        // The stored password must never come back in the user object.
        assertNull(user.get("password"));
        assertEquals(Boolean.TRUE, user.get("active"));
        String[] session = sessionHeaders(registered);
        assertEquals(user.get("guid"), session[1]);
        String cookies = cookies(registered);
        // Register also sets userGuid and sessionId cookies that carry the same values as the
        // session headers.
        assertTrue(cookies, cookies.contains("userGuid=" + session[1]) && cookies.contains("sessionId=" + session[3]));
        // The session headers alone now authenticate as the new user.
        assertEquals(name, whoAmI(session));
    }

    @Test
    public void loginWithUserNameAndPasswordAndLoginHandlerRuns() throws Exception {
        String[] auth = registerUser("i7login");
        String name = whoAmI(auth);
        HostHarness.Response loggedIn = login(name, "Test1Password");
        assertEquals(loggedIn.toString(), 200, loggedIn.code);
        assertEquals("Login succeeded - local credentials are valid", json(loggedIn).get("statusMessage"));
        Map<String, Object> credential = (Map<String, Object>) result(loggedIn).get("credential");
        assertEquals(auth[1], credential.get("userGuid"));
        assertNull(credential.get("password"));
        assertEquals(name, ((Map<String, Object>) result(loggedIn).get("loggedInUser")).get("userName"));
        // the login handler put the logged-in user's name and the request URI into the event data, which the response carries back
        assertEquals(name, result(loggedIn).get("i7LoginHandler"));
        assertEquals("/ff/login", result(loggedIn).get("i7LoginUri"));
        String[] session = sessionHeaders(loggedIn);
        assertTrue(cookies(loggedIn), cookies(loggedIn).contains("sessionId=" + session[3]));
        assertEquals(name, whoAmI(session));

        // with AllowAutoRegistration an unknown LOCAL user is registered and logged in
        setting("AllowAutoRegistration", "true");
        try {
            HostHarness.Response auto = login("i7auto" + System.nanoTime(), "Test1Password");
            assertEquals(auto.toString(), 200, auto.code);
            assertEquals("User successfully auto-registered and logged in", ((Map<String, Object>) result(auto).get("authResult")).get("message"));
            assertEquals("NotSupplied@example.com", ((Map<String, Object>) result(auto).get("loggedInUser")).get("email"));
        } finally {
            setting("AllowAutoRegistration", "false");
        }
    }

    @Test
    public void sessionRenewalReissuesTheSession() throws Exception {
        String[] auth = registerUser("i7renew");
        // Logging in with userGuid and sessionId in place of name and password renews the session,
        // and the same session ID comes back in both the body and the cookie.
        HostHarness.Response renewed = post("/ff/login", "{\"credential\":{\"userGuid\":\"" + auth[1] + "\",\"sessionId\":\"" + auth[3] + "\"}}", HTTPS, "https");
        assertEquals(renewed.toString(), 200, renewed.code);
        assertEquals("Login succeeded - Session is valid", json(renewed).get("statusMessage"));
        assertEquals(auth[3], sessionHeaders(renewed)[3]);
        assertTrue(cookies(renewed), cookies(renewed).contains("sessionId=" + auth[3]));
    }

    @Test
    public void eachRequestIsAuthenticatedByHeadersCookiesOrBasic() throws Exception {
        String[] auth = registerUser("i7auth");
        String name = whoAmI(auth);
        // The same GUID and session, sent as cookies rather than headers, authenticate as the same
        // user.
        assertEquals(name, whoAmI("Cookie", "userGuid=" + auth[1] + "; sessionId=" + auth[3]));
        // Basic is accepted only with the HTTPS pair, as the 403 below shows.
        assertEquals(name, whoAmI("Authorization", basic(name, "Test1Password"), HTTPS, "https"));
        // Basic sets the session cookies
        String cookies = cookies(get("/ff/resources/People", "Authorization", basic(name, "Test1Password"), HTTPS, "https"));
        // A Basic request reuses the user's existing session: its cookies carry the very sessionId
        // that registerUser got.
        assertTrue(cookies, cookies.contains("userGuid=" + auth[1]) && cookies.contains("sessionId=" + auth[3]));
        // Basic needs HTTPS
        assertEquals(403, get("/ff/AuthList", "Authorization", basic(name, "Test1Password")).code);
        // the password may contain a colon
        String colonName = "i7colon" + System.nanoTime();
        // The password Test1:Password contains a colon, and the Basic header below must still
        // split it correctly from the name.
        assertEquals(200, post("/ff/register", "{\"userName\":\"" + colonName + "\",\"password\":\"Test1:Password\",\"email\":\"a@example.com\"}", HTTPS, "https").code);
        assertEquals(colonName, whoAmI("Authorization", basic(colonName, "Test1:Password"), HTTPS, "https"));
    }

    @Test
    public void logoutClearsCookiesAndLogoutHandlerRuns() throws Exception {
        String[] auth = registerUser("i7logout");
        String name = whoAmI(auth);
        // Logout with the session headers echoes the body's members back in result and runs the
        // test app's logout handler, which records the caller's name.
        HostHarness.Response loggedOut = post("/ff/logout", "{\"note\":\"bye\"}", auth);
        assertEquals(loggedOut.toString(), 200, loggedOut.code);
        assertEquals("Logout succeeded", json(loggedOut).get("statusMessage"));
        assertEquals("bye", result(loggedOut).get("note"));
        assertEquals(name, result(loggedOut).get("i7LogoutHandler"));
        // Both cookies are cleared by setting them to "deleted" with max-age=0.
        assertTrue(cookies(loggedOut), cookies(loggedOut).contains("userGuid=deleted; max-age=0") && cookies(loggedOut).contains("sessionId=deleted; max-age=0"));
        // a plain GET logout without credentials answers too
        assertEquals(200, get("/ff/logout").code);
        // a logout handler redefined under its name runs as redefined
        for (String run : List.of("first", "second")) {
            // Each pass redefines the same handler name as SYSTEM with a different value, and the
            // following logout must show that pass's value, so the second CREATE replaces the
            // first.
            assertEquals(200, HostHarness.ffdl("CREATE LOGOUT HANDLER I7Redefined AS javascript:FF_JS_API.getThreadLocalObject('FF_EVENT_DATA').i7Redefined = '" + run + "';", SYSTEM).code);
            assertEquals(run, result(post("/ff/logout", "{}", auth)).get("i7Redefined"));
        }
    }

    @Test
    public void anonymousAndInactiveUsersGetWhatTheSettingsAllow() throws Exception {
        String[] auth = registerUser("i7inactive");
        // The member URL is taken from result.ffUrl of the 201 reply and used for the visibility
        // checks below.
        HostHarness.Response member = post("/ff/resources/I7Members", "{\"clazz\":\"I7Member\",\"name\":\"m\"}", auth);
        assertEquals(member.toString(), 201, member.code);
        String memberUrl = (String) result(member).get("ffUrl");
        // anonymous: GETs allowed by default, but PERMIT loggedin hides the object; writes 401
        assertEquals(200, get("/ff/resources/People").code);
        assertEquals(403, get(memberUrl).code);
        assertEquals(200, get(memberUrl, auth).code);
        HostHarness.Response anonymousWrite = post("/ff/resources/People", "{\"clazz\":\"Person\",\"name\":\"Anon\"}");
        assertEquals(anonymousWrite.toString(), 401, anonymousWrite.code);

        // inactive: GETs allowed by default, writes 403, secured extensions 401
        HostHarness.Response deactivated = putUser(userRecord(auth[1], SYSTEM), Map.of("active", false), SYSTEM);
        assertEquals(deactivated.toString(), 200, deactivated.code);
        assertEquals(200, get("/ff/resources/People", auth).code);
        HostHarness.Response inactiveWrite = post("/ff/resources/People", "{\"clazz\":\"Person\",\"name\":\"Idle\"}", auth);
        assertEquals(inactiveWrite.toString(), 403, inactiveWrite.code);
        assertEquals("User account is not active - cannot modify data", json(inactiveWrite).get("statusMessage"));
        assertEquals(401, get("/ff/ext/I7Ping", auth).code);

        // with AllowAnonymousGets and AllowInactiveGets off, their GETs are refused
        setting("AllowAnonymousGets", "false");
        setting("AllowInactiveGets", "false");
        try {
            HostHarness.Response anonymousGet = get("/ff/resources/People");
            assertEquals(anonymousGet.toString(), 403, anonymousGet.code);
            assertEquals("Anonymous GETs are not permitted", json(anonymousGet).get("statusMessage"));
            // An inactive user's GET is refused with 403 as well, though its message is not pinned
            // here.
            assertEquals(403, get("/ff/resources/People", auth).code);
        } finally {
            setting("AllowAnonymousGets", "true");
            setting("AllowInactiveGets", "true");
        }
    }

    @Test
    public void systemUserHasItsPasswordAndPrivileges() throws Exception {
        assertEquals("system", whoAmI(SYSTEM));
        String[] auth = registerUser("i7other");
        // system edits another user's record; the user may not edit system's, nobody deletes system
        HostHarness.Response edited = putUser(userRecord(auth[1], SYSTEM), Map.of("lastName", "Edited"), SYSTEM);
        assertEquals(edited.toString(), 200, edited.code);
        assertEquals("Edited", ((Map<String, Object>) json(edited).get("result")).get("lastName"));
        // The user may read system's record with its own headers, but the PUT back is refused with
        // 403.
        HostHarness.Response notYours = putUser(userRecord("system", auth), Map.of("lastName", "Hacked"), auth);
        assertEquals(notYours.toString(), 403, notYours.code);
        HostHarness.Response undeletable = delete("/ff/resources/FFUser/system", SYSTEM);
        // Deleting system answers 400, even when system itself asks.
        assertEquals(undeletable.toString(), 400, undeletable.code);
        // system does not log in through /ff/login unless AllowSystemUserToLogin
        assertEquals(403, login("system", "Test1Password").code);
    }

    @Test
    public void userUpdatesItsOwnRecord() throws Exception {
        String[] auth = registerUser("i7self");
        String name = whoAmI(auth);
        String renamed = name + "x";
        // Renaming also renames the LOCAL credential: the new name logs in and the old one gets
        // 401.
        HostHarness.Response updated = putUser(userRecord(auth[1], auth), Map.of("userName", renamed, "firstName", "Self"), auth);
        assertEquals(updated.toString(), 200, updated.code);
        Map<String, Object> record = userRecord(auth[1], auth);
        assertEquals("Self", record.get("firstName"));
        assertEquals(renamed, record.get("userName"));
        // the new name logs in, the old one no longer
        assertEquals(200, login(renamed, "Test1Password").code);
        assertEquals(401, login(name, "Test1Password").code);
        // record already holds the new userName and firstName from the earlier putUser, so only
        // userName changes here; a name held by another user gives 400.
        HostHarness.Response taken = putUser(record, Map.of("userName", whoAmI(registerUser("i7taken"))), auth);
        assertEquals(taken.toString(), 400, taken.code);
        HostHarness.Response blank = putUser(record, Map.of("userName", " "), auth);
        assertEquals(blank.toString(), 400, blank.code);
        // Users are created only through /ff/register, so a plain POST to the FFUser collection
        // gives 403.
        HostHarness.Response created = post("/ff/resources/FFUser", "{\"clazz\":\"FFUser\",\"userName\":\"i7sneak" + System.nanoTime() + "\"}", auth);
        assertEquals(created.toString(), 403, created.code);
    }

    @Test
    public void deletedUserLosesSessionsAndCredentials() throws Exception {
        String[] auth = registerUser("i7gone");
        String name = whoAmI(auth);
        // A user may delete its own record using its own session headers.
        HostHarness.Response deleted = delete("/ff/resources/FFUser/" + auth[1], auth);
        assertEquals(deleted.toString(), 200, deleted.code);
        assertEquals(404, get("/ff/resources/FFUser/" + auth[1], SYSTEM).code);
        // Once the record is deleted, its session no longer authenticates and its name and
        // password give 401.
        assertEquals(401, get("/ff/AuthList", auth).code);
        HostHarness.Response relogin = login(name, "Test1Password");
        assertEquals(relogin.toString(), 401, relogin.code);
        // the name is free again
        assertEquals(200, post("/ff/register", "{\"userName\":\"" + name + "\",\"password\":\"Test1Password\",\"email\":\"a@example.com\"}", HTTPS, "https").code);
    }

    @Test
    public void userGroupsAndTheirMembers() throws Exception {
        String[] owner = registerUser("i7owner");
        String[] member = registerUser("i7member");
        HostHarness.Response group = post("/ff/resources/FFUserGroup", "{\"clazz\":\"FFUserGroup\",\"groupName\":\"i7friends\"}", owner);
        assertEquals(group.toString(), 201, group.code);
        String groupUrl = (String) result(group).get("ffUrl");
        // Grab bag membership changes by POSTing an ffUrl with AddOrRemove ADD to the bag path
        // under the owning object's URL.
        HostHarness.Response added = post(groupUrl + "/users", "{\"ffUrl\":\"/ff/resources/FFUser/" + member[1] + "\",\"AddOrRemove\":\"ADD\"}", owner);
        assertEquals(added.toString(), 200, added.code);
        HostHarness.Response users = get(groupUrl + "/users", owner);
        assertEquals(users.toString(), 200, users.code);
        assertEquals(member[1], ((List<Map<String, Object>>) json(users).get("result")).get(0).get("guid"));
        // This goes the other way: the same group is added to the owner's groups bag by its URL.
        HostHarness.Response named = post("/ff/resources/FFUser/" + owner[1] + "/groups", "{\"ffUrl\":\"" + groupUrl + "\",\"AddOrRemove\":\"ADD\"}", owner);
        assertEquals(named.toString(), 200, named.code);
        HostHarness.Response groups = get("/ff/resources/FFUser/" + owner[1] + "/groups", owner);
        assertEquals("i7friends", ((List<Map<String, Object>>) json(groups).get("result")).get(0).get("groupName"));
        // a group needs a name without spaces, unique among the owner's groups
        assertEquals(400, post("/ff/resources/FFUserGroup", "{\"clazz\":\"FFUserGroup\"}", owner).code);
        assertEquals(400, post("/ff/resources/FFUserGroup", "{\"clazz\":\"FFUserGroup\",\"groupName\":\"i7 friends\"}", owner).code);
        // A second group with the same name can still be created, but adding it to the owner's
        // groups bag is refused with 400.
        String twin = (String) result(post("/ff/resources/FFUserGroup", "{\"clazz\":\"FFUserGroup\",\"groupName\":\"i7friends\"}", owner)).get("ffUrl");
        HostHarness.Response duplicate = post("/ff/resources/FFUser/" + owner[1] + "/groups", "{\"ffUrl\":\"" + twin + "\",\"AddOrRemove\":\"ADD\"}", owner);
        assertEquals(duplicate.toString(), 400, duplicate.code);
    }

    @Test
    public void authListListsMyCredentials() throws Exception {
        String[] auth = registerUser("i7list");
        String name = whoAmI(auth);
        HostHarness.Response list = get("/ff/AuthList", auth);
        assertEquals(list.toString(), 200, list.code);
        // A local user's list holds exactly one entry with only an authKey, and its statusMessage
        // is empty; without credentials the call gives 401.
        assertEquals(List.of(Map.of("authKey", name)), json(list).get("result"));
        assertEquals("", json(list).get("statusMessage"));
        assertEquals(401, get("/ff/AuthList").code);
    }
}
