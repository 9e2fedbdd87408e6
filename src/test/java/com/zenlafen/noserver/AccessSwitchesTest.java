/*
 * Each test registers its own user through HostHarness, creates I8Item objects with it, then turns
 * on one global setting with setting() and checks how requests are answered while it is on. The
 * settings that need restoring are reset in a finally block, so a failing assertion still turns
 * them off. Some tests assert again after the finally block to show that the reset took effect.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.create;
import static com.zenlafen.noserver.HostHarness.delete;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.list;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.put;
import static com.zenlafen.noserver.HostHarness.request;
import static com.zenlafen.noserver.HostHarness.setting;
import static com.zenlafen.noserver.HostHarness.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Global switches, set at runtime by the system user and restored (all in this one class, so that no other class runs
 * while they are on): ETags and 304, GET allow/deny patterns, RewriteGetRequests and the read-only state.
 */
public class AccessSwitchesTest {

    @Test
    public void eTagsAnswer304WhenUnchanged() throws Exception {
        String[] auth = HostHarness.registerUser("i8etag");
        String item = (String) create("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"tagged\"}", auth).get("ffUrl");
        // Gives the item a photo blob, so that ETags are checked on both the object and its blob
        // below. The Content-Type pair comes before the four auth strings.
        assertEquals(200, request("PUT", item + "/photo", new byte[] { 1, 2, 3 }, "Content-Type", "image/png", auth[0], auth[1], auth[2], auth[3]).code);
        setting("ETaggingEnabled", "true");
        try {
            for (String path : new String[] { item, item + "/photo" }) {
                HostHarness.Response first = get(path, auth);
                String eTag = first.header("ETag");
                assertNotNull(path, eTag);
                // The expected format is a quote, then the value at auth[1], then an underscore,
                // then the rest of the tag.
                assertTrue(eTag, eTag.startsWith("\"" + auth[1] + "_"));
                HostHarness.Response again = get(path, "If-None-Match", eTag, auth[0], auth[1], auth[2], auth[3]);
                // Sending the same ETag back as If-None-Match must give 304 with an empty body and
                // no Content-Type header.
                assertEquals(again.toString(), 304, again.code);
                assertEquals(0, again.body.length);
                assertNull(again.header("Content-Type"));
            }
            // Once the item has changed, the ETag taken before the change no longer matches, so
            // the same conditional GET gets a full 200.
            String eTag = get(item, auth).header("ETag");
            put(item, "{\"clazz\":\"I8Item\",\"name\":\"changed\"}", auth);
            assertEquals(200, get(item, "If-None-Match", eTag, auth[0], auth[1], auth[2], auth[3]).code);
        } finally {
            setting("ETaggingEnabled", "false");
        }
    }

    @Test
    public void getPatternsAndRewrites() throws Exception {
        String[] auth = HostHarness.registerUser("i8patterns");
        String mine = (String) create("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"mine\"}", auth).get("guid");

        // these two stay set: they only touch URIs of this test
        setting("DisallowedGetPatterns", "/ff/resources/I8Hidden.*");
        // Any GET whose URI matches the disallowed regex is refused with 403.
        assertEquals(403, get("/ff/resources/I8Hidden", auth).code);
        // The rule maps the first URI to the second, a createdBy query using {LoggedInUserGuid},
        // and the assertion below expects it to list only this user's item.
        setting("RewriteGetRequests", "/ff/resources/I8Items/mine /ff/resources/I8Items/(createdBy%20eq%20'{LoggedInUserGuid}')");
        List<Object> guids = values(list("/ff/resources/I8Items/mine", auth), "guid");
        // Comparing with a one-element list checks both that the created item is listed and that
        // nothing else is.
        assertEquals(List.of(mine), guids);

        // With only I8Items allowed, a GET of another collection is refused while the user's own
        // item can still be read.
        setting("AllowedGetPatterns", "/ff/resources/I8Items.*");
        try {
            assertEquals(403, get("/ff/resources/People", auth).code);
            assertEquals(200, get("/ff/resources/I8Items/" + mine, auth).code);
        } finally {
            setting("AllowedGetPatterns", ".*"); // the patterns add up: this one lets every GET through again
        }
        // Shows that the ".*" pattern restored access to the collection the restrictive pattern
        // had blocked.
        assertEquals(200, get("/ff/resources/People", auth).code);
    }

    @Test
    public void readOnlyStateRefusesWrites() throws Exception {
        String[] auth = HostHarness.registerUser("i8readonly");
        String item = (String) create("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"frozen\"}", auth).get("ffUrl");
        setting("ReadOnly", "true");
        try {
            // While ReadOnly is on, every write below must get 403: create, update, delete, blob
            // upload, grab-bag add and registration. A GET still succeeds.
            HostHarness.Response created = post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\"}", auth);
            assertEquals(created.toString(), 403, created.code);
            // The refusal text must name the read-only state, which ties this 403 to the switch.
            assertTrue(created.text(), created.text().contains("read-only state"));
            assertEquals(403, put(item, "{\"clazz\":\"I8Item\",\"name\":\"thawed\"}", auth).code);
            assertEquals(403, delete(item, auth).code);
            assertEquals(403, request("PUT", item + "/photo", new byte[] { 1 }, "Content-Type", "image/png", auth[0], auth[1], auth[2], auth[3]).code);
            assertEquals(403, post(item + "/friends", "{\"ffUrl\":\"" + item + "\",\"AddOrRemove\":\"ADD\"}", auth).code);
            // Registration is sent without auth, with a name made unique by nanoTime and with
            // X-Forwarded-Protocol set to https, and it is still refused.
            assertEquals(403, post("/ff/register", "{\"userName\":\"i8frozen" + System.nanoTime() + "\",\"password\":\"Test1Password\"}", "X-Forwarded-Protocol", "https").code);
            assertEquals(200, get(item, auth).code);
        } finally {
            setting("ReadOnly", "false");
        }
        // After the switch is cleared the same item can be deleted again, which also removes this
        // test's data.
        assertEquals(200, delete(item, auth).code);
    }

    @Test
    public void strictValidationRefusesNumbersInStrings() throws Exception {
        String[] auth = HostHarness.registerUser("i8strict");
        setting("UseStrictValidation", "true");
        try {
            // Under strict validation a price sent as the string "42" is refused with 400, while
            // the same value sent as a JSON number is stored with 201.
            HostHarness.Response refused = post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"price\":\"42\"}", auth);
            assertEquals(refused.toString(), 400, refused.code);
            assertEquals(201, post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"price\":42}", auth).code);
        } finally {
            setting("UseStrictValidation", "false");
        }
    }
}
