/*
 * Drives the test app's extensions, handlers and intercepts over HTTP through HostHarness and
 * checks what they return or record. The scripts' side effects are read back from the I10Log
 * collection with logged(), which polls because some entries are written asynchronously. The Java
 * hooks are checked through the static I10Hooks.EVENTS collection. Where a test reads the log, its
 * ref is made unique with System.nanoTime(), so only that test's entries match.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.put;
import static com.zenlafen.noserver.HostHarness.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlafen.noserver.hooks.I10Hooks;

import com.zenlafen.core.common.serializer.SerializerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * JavaScript and Java extensions, event and Retrieve handlers in JavaScript and Java, and
 * intercepts, as the test app's FFDL defines them (/i10..., /I10...).
 */
public class ExtensionsAndHandlersTest {

    /** The events the test app's scripts logged in /I10Log for ref, waiting up to 10 s for at least the expected number. */
    @SuppressWarnings("unchecked")
    static List<String> logged(String ref, int expected) throws Exception {
        List<String> events = new ArrayList<String>();
        // At most 100 passes, stopping as soon as the expected count is reached. If the count is
        // never reached, whatever the last pass found is returned and the caller's assertion then
        // fails.
        for (int i = 0; i < 100 && events.size() < expected; i++) {
            // There is no wait before the first query, then 100 ms between queries, so about 10 s
            // in all.
            Thread.sleep(i == 0 ? 0 : 100);
            // The list is rebuilt on each pass, so the result reflects the latest query rather
            // than an accumulation of earlier polls.
            events.clear();
            // The query uses the system credentials and filters on ref.
            HostHarness.Response response = get("/ff/resources/I10Log/(ref%20eq%20'" + ref + "')", SYSTEM);
            // A non-200 answer counts as no entries yet, so the loop keeps polling.
            for (Map<String, Object> entry : response.code == 200 ? (List<Map<String, Object>>) json(response).get("result") : new ArrayList<Map<String, Object>>()) {
                events.add((String) entry.get("event"));
            }
        }
        return events;
    }

    @Test
    public void javascriptExtensionGetsTheRequestAndSetsTheResponse() throws Exception {
        // Sent without auth, so the script reports the anonymous user. The query string must not
        // appear in the uri it reports.
        HostHarness.Response response = post("/ff/ext/i10echo/more?x=1", "{\"name\":\"Ada\",\"n\":[1,2]}");
        Map<String, Object> result = result(response);
        assertEquals("echoed", json(response).get("statusMessage"));
        assertEquals("POST", result.get("method"));
        assertEquals("/ff/ext/i10echo/more", result.get("uri"));
        assertEquals("Ada", result.get("name"));
        assertEquals("anonymous", result.get("user"));
        // The regex accepts either key order, because the script's JSON text of the body need not
        // keep the order of the input.
        assertTrue(result.get("json").toString(), result.get("json").toString().matches("\\{\"(name\":\"Ada\",\"n\":\\[1,2]|n\":\\[1,2],\"name\":\"Ada\")}"));

        // With fail=1 the script answers 409 with its own status message instead of the echo.
        HostHarness.Response refused = post("/ff/ext/i10echo?fail=1", "{}");
        assertEquals(refused.toString(), 409, refused.code);
        assertEquals("i10 refused", json(refused).get("statusMessage"));
    }

    @Test
    public void extensionsThatAreMissingOrSecuredAreRefused() throws Exception {
        // An unknown extension gives 404 and a secured one without a user gives 401. With a
        // registered user the secured extension runs and reports that user.
        assertEquals(404, get("/ff/ext/i10nothing").code);
        assertEquals(401, get("/ff/ext/i10secured").code);
        String[] user = HostHarness.registerUser("i10secured");
        // Only the prefix given to registerUser is checked, because the reported name merely has
        // to start with it.
        assertTrue(result(get("/ff/ext/i10secured", user)).get("user").toString().startsWith("i10secured"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void javaExtensionGetsTheRequestAndSetsTheResponse() throws Exception {
        String[] user = HostHarness.registerUser("i10java");
        HostHarness.Response response = post("/ff/ext/i10java", "{\"a\":1}", user);
        Map<String, Object> result = result(response);
        assertEquals("i10 java", json(response).get("statusMessage"));
        assertEquals("POST", result.get("method"));
        // The Java extension receives the body parsed, so the member comes back as the number 1.
        assertEquals(1, ((Map<String, Object>) result.get("content")).get("a"));
        assertTrue(result.get("user").toString().startsWith("i10java"));
        // The code query parameter sets the response status.
        assertEquals(409, post("/ff/ext/i10java?code=409", "{}", user).code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eventHandlersRunBeforeAfterAndAsynchronously() throws Exception {
        String[] user = HostHarness.registerUser("i10events");
        String name = "thing" + System.nanoTime();
        HostHarness.Response created = post("/ff/resources/I10Things", "{\"clazz\":\"I10Thing\",\"name\":\"" + name + "\"}", user);
        assertEquals(created.toString(), 201, created.code);
        Map<String, Object> thing = (Map<String, Object>) json(created).get("result");
        // The PRE Create handler changed the object before it was stored, so the created result
        // already carries its note.
        assertEquals("set by PRE Create", thing.get("note"));
        thing.put("name", name + "-renamed");
        // The returned map, with the new name, is serialised back to JSON and PUT to the object's
        // own URL.
        assertEquals(200, put((String) thing.get("ffUrl"), SerializerFactory.get("application/json").serialize(thing), user).code);
        // When polling stops, the log under the original name must hold exactly the POST Update
        // entry.
        assertEquals(List.of("POST Update"), logged(name, 1));

        HostHarness.Response item = post("/ff/resources/I10Items", "{\"clazz\":\"I10Item\",\"name\":\"" + name + "-item\"}", user);
        String itemUrl = (String) ((Map<String, Object>) json(item).get("result")).get("ffUrl");
        String itemGuid = (String) ((Map<String, Object>) json(item).get("result")).get("guid");
        // The Java hook has already recorded the item's POST when the create returns, so it is
        // checked without waiting.
        assertTrue(I10Hooks.EVENTS.toString(), I10Hooks.EVENTS.contains("object " + itemGuid + " POST"));
        String bag = thing.get("ffUrl") + "/items";
        // The item is added to and then removed from the thing's items grab bag.
        assertEquals(200, post(bag, "{\"ffUrl\":\"" + itemUrl + "\",\"AddOrRemove\":\"ADD\"}", user).code);
        assertEquals(200, post(bag, "{\"ffUrl\":\"" + itemUrl + "\",\"AddOrRemove\":\"REMOVE\"}", user).code);
        // The PRE GrabBag_Add entry is logged under the thing's new name, and the POST
        // GrabBag_Remove entry under the item's name.
        assertEquals(List.of("PRE GrabBag_Add"), logged(name + "-renamed", 1));
        assertEquals(List.of("POST GrabBag_Remove"), logged(name + "-item", 1));
        // The Java grab-bag hook may record the add later, so this waits up to 100 × 100 ms for it
        // before asserting.
        for (int i = 0; i < 100 && !I10Hooks.EVENTS.contains("grabbag GRABBAG_ADD items " + itemGuid); i++) {
            Thread.sleep(100);
        }
        assertTrue(I10Hooks.EVENTS.toString(), I10Hooks.EVENTS.contains("grabbag GRABBAG_ADD items " + itemGuid));

        HostHarness.Response deleted = HostHarness.delete((String) thing.get("ffUrl"), user);
        assertEquals(deleted.toString(), 200, deleted.code);
        // Compared as a set because the query does not fix the order of the two entries. logged()
        // waits until both are present.
        assertEquals(Set.of("PRE GrabBag_Add", "ASYNC Delete"), new HashSet<String>(logged(name + "-renamed", 2)));
    }

    @Test
    public void handlersThatThrowRejectTheRequest() throws Exception {
        String[] user = HostHarness.registerUser("i10reject");
        HostHarness.Response rejected = post("/ff/resources/I10Things", "{\"clazz\":\"I10Thing\",\"name\":\"reject\"}", user);
        // A throwing handler turns the create into a 400 carrying its message, and the query
        // afterwards shows that nothing named reject was stored.
        assertEquals(rejected.toString(), 400, rejected.code);
        assertEquals("i10 rejected", json(rejected).get("statusMessage"));
        assertEquals("[]", json(get("/ff/resources/I10Things/(name%20eq%20'reject')", user)).get("result").toString());
    }

    @Test
    public void interceptsRunBeforeAndAfterEachRequest() throws Exception {
        // With i10block=1 the before-intercept answers 403 with its own status message.
        HostHarness.Response intercepted = get("/ff/resources/I10Things?i10block=1");
        assertEquals(intercepted.toString(), 403, intercepted.code);
        assertEquals("i10 intercepted", json(intercepted).get("statusMessage"));

        String mark = "mark" + System.nanoTime();
        get("/ff/heartbeat?i10mark=" + mark);
        // The heartbeat's answer is not checked; only the after-intercept's log entry under the
        // unique mark is.
        assertEquals(List.of("INTERCEPT_POST"), logged(mark, 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void retrieveHandlerHidesObjects() throws Exception {
        String[] user = HostHarness.registerUser("i10retrieve");
        for (String name : new String[] { "hidden", "shown" }) {
            // Both creates succeed, so the object missing from the list below is hidden when read
            // rather than refused when created.
            assertEquals(201, post("/ff/resources/I10Things", "{\"clazz\":\"I10Thing\",\"name\":\"" + name + "\"}", user).code);
        }
        // Filtering on this new user's createdBy value limits the list to the two objects just
        // created.
        List<Map<String, Object>> things = (List<Map<String, Object>>) json(get("/ff/resources/I10Things/(createdBy%20eq%20'" + user[1] + "')", user)).get("result");
        assertEquals(1, things.size());
        assertEquals("shown", things.get(0).get("name"));
    }
}
