/*
 * Checks live queries, cache invalidation and non-plain collections over HTTP on the shared host.
 * The first two tests subscribe a Listener directly on AppLoader's real-time or pub/sub service,
 * drive writes through HTTP and compare the payloads received; each unsubscribes in finally, so a
 * failed assertion does not leave a listener attached for other tests. The virtual and relational
 * tests depend on the test app's scripts and FFDL and check results, script errors and refusals as
 * the client sees them.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.create;
import static com.zenlafen.noserver.HostHarness.delete;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.put;
import static com.zenlafen.noserver.HostHarness.registerUser;
import static com.zenlafen.noserver.HostHarness.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.noserver.actions.AppLoader;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Live queries, cache invalidation over the app pub/sub, virtual and relational collections, over HTTP.
 */
public class LiveAndVirtualTest {

    /** Collects what the host's pub/sub delivers on a topic. */
    private static final class Listener implements IPubSub.Callback {
        /**
         * A copy-on-write list lets the service append while the test thread reads and compares
         * the list.
         */
        final List<String> messages = new CopyOnWriteArrayList<String>();

        /**
         * Only the payload is kept, decoded as UTF-8, so each Listener should serve a single
         * subscription.
         */
        public void handleMessage(String topic, String contentType, byte[] message) {
            messages.add(new String(message, StandardCharsets.UTF_8));
        }

        public void handleDisconnect() {
        }

        public void handleConnect() {
        }
    }

    @Test
    public void liveQueryPublishesMatchingCreatesUpdatesAndDeletes() throws Exception {
        String[] user = registerUser("i9live");
        String text = "live" + System.nanoTime();
        // The fragment (text eq '<text>') with lq=1 asks for a live query; nanoTime makes text
        // unique so notes from other tests never match it.
        HostHarness.Response answered = get("/ff/resources/I9Notes/(text%20eq%20'" + text + "')?lq=1", user);
        assertEquals(answered.toString(), 200, answered.code);
        String topic = (String) json(answered).get("liveQueryTopic");
        assertNotNull(answered.text(), topic);
        // Only the prefix is pinned; the rest of the topic is whatever the host answered.
        assertTrue(topic, topic.startsWith("testapp_testapp/"));
        Listener listener = new Listener();
        AppLoader.getRealTimeService().subscribe(topic, listener);
        try {
            // This note's text is "not" followed by text, so it never matches the query and must
            // publish nothing.
            create("/ff/resources/I9Notes", "{\"clazz\":\"I9Note\",\"text\":\"not" + text + "\"}", user);
            String url = (String) create("/ff/resources/I9Notes", "{\"clazz\":\"I9Note\",\"text\":\"" + text + "\"}", user).get("ffUrl");
            assertEquals(200, put(url, "{\"clazz\":\"I9Note\",\"text\":\"" + text + "\"}", user).code);
            assertEquals(200, put(url, "{\"clazz\":\"I9Note\",\"text\":\"gone\"}", user).code);
            assertEquals(200, put(url, "{\"clazz\":\"I9Note\",\"text\":\"" + text + "\"}", user).code);
            assertEquals(200, delete(url, user).code);
            // Trace of the writes: the matching create gives C, the PUT keeping text gives U, the
            // change to gone leaves the query and gives D, the change back enters it again and
            // gives C, and the delete gives D.
            assertEquals(List.of("{\"C\":\"" + url + "\"}", "{\"U\":\"" + url + "\"}", "{\"D\":\"" + url + "\"}", "{\"C\":\"" + url + "\"}", "{\"D\":\"" + url + "\"}"),
                    listener.messages);
        } finally {
            AppLoader.getRealTimeService().unSubscribe(topic, listener);
        }
        // without a query fragment there is no topic
        assertFalse(get("/ff/resources/I9Notes?lq=1", user).text().contains("liveQueryTopic\":\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cacheInvalidationsTravelOnTheAppPubSub() throws Exception {
        String[] user = registerUser("i9cache");
        String url = (String) create("/ff/resources/I9Notes", "{\"clazz\":\"I9Note\",\"text\":\"first\"}", user).get("ffUrl");
        // The guid is the last path segment of the ffUrl; for example /ff/resources/I9Notes/abc
        // gives abc.
        String guid = url.substring(url.lastIndexOf('/') + 1);
        // Messages on this topic take the form action#collection#guid, as the expected U# and D#
        // strings show.
        String topic = "apps.cache.testapp.testapp";
        Listener listener = new Listener();
        AppLoader.getPubSubService().subscribe(topic, listener);
        try {
            // this node's writes publish invalidations (module property distributedCachingEnabled, set in the pom)
            assertEquals(200, put(url, "{\"clazz\":\"I9Note\",\"text\":\"second\"}", user).code);
            // contains is used instead of equality, so other messages on the topic don't fail the
            // test.
            assertTrue(listener.messages.toString(), listener.messages.contains("U#I9Notes#" + guid));
            assertEquals("second", result(get(url, user)).get("text"));

            // another node writes to the shared database: this node serves its cached copy until told
            ICollection database = AppLoader.getDatabase().findCollection("I9Notes");
            // The stored map is changed in the database directly, bypassing HTTP, so no
            // invalidation is published, as with another node's write.
            Map<String, Object> stored = (Map<String, Object>) database.find(guid);
            stored.put("text", "third");
            database.merge(guid, stored, Map.class);
            // Still second, because the host answers from its cache until it is told the stored
            // copy changed.
            assertEquals("second", result(get(url, user)).get("text"));
            // Publishing the same U#I9Notes#guid message this node emits makes it drop its cached
            // copy, so the next GET reads third.
            AppLoader.getPubSubService().publish(topic, null, ("U#I9Notes#" + guid).getBytes(StandardCharsets.UTF_8));
            assertEquals("third", result(get(url, user)).get("text"));

            assertEquals(200, delete(url, user).code);
            assertTrue(listener.messages.toString(), listener.messages.contains("D#I9Notes#" + guid));
        } finally {
            AppLoader.getPubSubService().unSubscribe(topic, listener);
        }
    }

    @Test
    public void virtualCollectionRunsTheScriptsFunctions() throws Exception {
        String[] user = registerUser("i9virtual");
        // The object goes to the virtual collection, and the reads after each write show that the
        // script's functions keep what they were given.
        String url = (String) create("/ff/resources/I9Virtual", "{\"clazz\":\"I9Note\",\"text\":\"v1\"}", user).get("ffUrl");
        assertEquals("v1", result(get(url, user)).get("text"));
        assertEquals(200, put(url, "{\"clazz\":\"I9Note\",\"text\":\"v2\"}", user).code);
        assertEquals("v2", result(get(url, user)).get("text"));
        assertTrue(get("/ff/resources/I9Virtual", user).text().contains(url));
        assertEquals(200, delete(url, user).code);
        // After the delete the script returns nothing for the URL, so the host answers 404.
        assertEquals(404, get(url, user).code);

        // the script's retrieve returns an object without a guid
        HostHarness.Response noGuid = get("/ff/resources/I9NoGuid", user);
        // A retrieve result without a guid is reported as a 500 whose message states the guid
        // rule.
        assertEquals(noGuid.toString(), 500, noGuid.code);
        assertTrue(noGuid.text(), noGuid.text().contains("must return objects with a 'guid' field"));
    }

    @Test
    public void relationalCollectionStaysClosedOnThisHost() throws Exception {
        // The rest of the test depends on relational support being off on this host.
        assertFalse(AppLoader.isRelationalEnabled());
        String[] user = registerUser("i9rel");
        // CREATE RELATIONAL COLLECTION /I9Rel was refused (logged) and made a plain collection
        String url = (String) create("/ff/resources/I9Rel", "{\"clazz\":\"I9Note\",\"text\":\"plain\"}", user).get("ffUrl");
        // I9Rel acts as a plain collection: create, read and update all work.
        assertEquals("plain", result(get(url, user)).get("text"));
        assertEquals(200, put(url, "{\"clazz\":\"I9Note\",\"text\":\"still plain\"}", user).code);

        // Running the I9Sql extension as the system user fails with 500 and says relational
        // collections are not enabled.
        HostHarness.Response sql = post("/ff/ext/I9Sql", "{}", SYSTEM);
        assertEquals(sql.toString(), 500, sql.code);
        assertTrue(sql.text(), sql.text().contains("not enabled for relational collections"));
    }
}
