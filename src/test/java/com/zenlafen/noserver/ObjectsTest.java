/*
 * Drives the object endpoints end to end through HostHarness's static HTTP helpers. Each test
 * registers its own user and passes the returned header array with every call. Most tests post to
 * a collection path ending in System.nanoTime(), so lists and counts see only the objects that
 * test created. Assertions parse the body with json(...) and read "result": one object after a
 * create, and a list even when a single object URL is read.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.create;
import static com.zenlafen.noserver.HostHarness.delete;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.list;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.put;
import static com.zenlafen.noserver.HostHarness.request;
import static com.zenlafen.noserver.HostHarness.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Objects over /ff/resources: create, read, update, delete with JSON, form-encoded and text/plain bodies, lists,
 * delete by query, learned metadata and type coercion.
 */
@SuppressWarnings("unchecked")
public class ObjectsTest {

    @Test
    public void createReadUpdateDeleteWithJson() throws Exception {
        // auth holds two header name-value pairs, entries 0/1 and 2/3, as the form array below
        // shows by splicing them after Content-Type.
        String[] auth = HostHarness.registerUser("i8crud");
        // The guid is left to the server, so the object's URL is only known from the create
        // answer.
        HostHarness.Response created = post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"lamp\",\"price\":12}", auth);
        assertEquals(created.toString(), 201, created.code);
        Map<String, Object> object = (Map<String, Object>) json(created).get("result");
        String url = "/ff/resources/I8Items/" + object.get("guid");
        assertEquals(url, object.get("ffUrl"));
        assertEquals(true, object.get("ffUserCanEdit"));
        // Location is absolute and carries the "/testapp" app prefix before ffUrl, so only its
        // tail is compared.
        assertTrue(created.header("Location"), created.header("Location").endsWith("/testapp" + url));

        // A read by object URL still answers with a list, hence get(0); createdBy carries the
        // value of auth[1].
        Map<String, Object> read = list(url, auth).get(0);
        assertEquals("lamp", read.get("name"));
        assertEquals(auth[1], read.get("createdBy"));

        // PUT sends the whole object again, clazz included, and the read that follows shows both
        // name and price replaced.
        HostHarness.Response updated = put(url, "{\"clazz\":\"I8Item\",\"name\":\"desk lamp\",\"price\":15}", auth);
        assertEquals(updated.toString(), 200, updated.code);
        read = list(url, auth).get(0);
        assertEquals("desk lamp", read.get("name"));
        // The JSON number's Java type is not fixed, so it is cast to Number and compared through
        // intValue.
        assertEquals(15, ((Number) read.get("price")).intValue());

        HostHarness.Response deleted = delete(url, auth);
        assertEquals(deleted.toString(), 200, deleted.code);
        // Once deleted, a GET of the same URL answers 404 rather than an empty list.
        assertEquals(404, get(url, auth).code);
    }

    @Test
    public void createFromFormEncodedAndTextPlainBodies() throws Exception {
        String[] auth = HostHarness.registerUser("i8bodies");
        // Headers go in as name, value pairs: the form Content-Type first, then the user's two
        // auth pairs.
        String[] form = { "Content-Type", "application/x-www-form-urlencoded", auth[0], auth[1], auth[2], auth[3] };
        // In a form body "+" decodes to a space, and price=7 arrives as text.
        HostHarness.Response created = request("POST", "/ff/resources/I8Items", "clazz=I8Item&name=tea+pot&price=7".getBytes(StandardCharsets.UTF_8), form);
        assertEquals(created.toString(), 201, created.code);
        Map<String, Object> object = (Map<String, Object>) json(created).get("result");
        assertEquals("tea pot", object.get("name"));
        assertEquals(7, ((Number) object.get("price")).intValue()); // the form's string coerced to NUMERIC

        String[] text = { "Content-Type", "text/plain", auth[0], auth[1], auth[2], auth[3] };
        // A text/plain body that holds JSON is still read as JSON.
        created = request("POST", "/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"cup\"}".getBytes(StandardCharsets.UTF_8), text);
        assertEquals(created.toString(), 201, created.code);
        assertEquals("cup", ((Map<String, Object>) json(created).get("result")).get("name"));
    }

    @Test
    public void listSortsPagesAndProjects() throws Exception {
        String[] auth = HostHarness.registerUser("i8list");
        String coll = "/ff/resources/I8List" + System.nanoTime();
        for (int i = 1; i <= 5; i++) {
            // rank is i % 3, so for n = 1..5 the ranks are 1, 2, 0, 1, 2.
            create(coll, "{\"clazz\":\"I8Listed\",\"name\":\"n" + i + "\",\"rank\":" + (i % 3) + ",\"n\":" + i + "}", auth);
        }
        assertEquals(List.of(1, 2, 3, 4, 5), values(list(coll, auth), "n")); // createdAt ascending by default
        // rank desc, then n ascending: rank 2 gives n 2 and 5, rank 1 gives n 1 and 4, rank 0
        // gives n 3, hence 2, 5, 1, 4, 3.
        assertEquals(List.of(2, 5, 1, 4, 3), values(list(coll + "?sort=rank%20desc,n", auth), "n"));
        // n desc orders 5, 4, 3, 2, 1; start=1 skips 5, count=2 keeps n4 and n3, and fields=name
        // leaves out every other member, rank included.
        List<Map<String, Object>> page = list(coll + "?sort=n%20desc&start=1&count=2&fields=name", auth);
        assertEquals(List.of("n4", "n3"), values(page, "name"));
        assertFalse(page.get(0).containsKey("rank"));
    }

    @Test
    public void deleteByQueryNeedsTheSystemUserByDefault() throws Exception {
        String[] auth = HostHarness.registerUser("i8delq");
        String coll = "/ff/resources/I8DelQ" + System.nanoTime();
        for (int i = 1; i <= 4; i++) {
            create(coll, "{\"clazz\":\"I8Doomed\",\"n\":" + i + "}", auth);
        }
        // A query in parentheses after the collection deletes what it matches; an ordinary user
        // gets 403.
        assertEquals(403, delete(coll + "/(n%20gt%202)", auth).code);
        // As SYSTEM the query n gt 2 matches n 3 and 4, so the answer reports 2 and the list keeps
        // 1 and 2.
        HostHarness.Response deleted = delete(coll + "/(n%20gt%202)", SYSTEM);
        assertEquals(deleted.toString(), 200, deleted.code);
        assertTrue(deleted.text(), deleted.text().contains("deleted 2 objects"));
        assertEquals(List.of(1, 2), values(list(coll, auth), "n"));
    }

    @Test
    public void learnsNewMembersCoercesValuesAndRejectsWrongShapes() throws Exception {
        String[] auth = HostHarness.registerUser("i8learn");
        String coll = "/ff/resources/I8Learned" + System.nanoTime();
        // The clazz name is new on each run, so the server must take the class and collection from
        // this first create.
        String guid = (String) create(coll, "{\"clazz\":\"I8Novel" + System.nanoTime() + "\",\"size\":3,\"when\":\"2012-10-15T00:00:00Z\"}", auth).get("guid");
        HostHarness.Response metadata = get("/ff/metadata/text", SYSTEM);
        // The metadata text names the collection by its path without the /ff/resources prefix.
        assertTrue(metadata.text(), metadata.text().contains("CREATE COLLECTION " + coll.substring("/ff/resources".length())));
        assertEquals(1, list(coll + "/" + guid, auth).size());
        // A null inside a list is kept, in its place.
        assertEquals(Arrays.asList(null, "a"), create(coll, "{\"clazz\":\"I8Tagged" + System.nanoTime() + "\",\"tags\":[null,\"a\"]}", auth).get("tags"));

        // I8Item's members have fixed types: the string "42" becomes a number, "true" a boolean,
        // the time string epoch milliseconds, and the number 5 the string "5".
        Map<String, Object> item = (Map<String, Object>) json(post("/ff/resources/I8Items",
                "{\"clazz\":\"I8Item\",\"price\":\"42\",\"flag\":\"true\",\"due\":\"2012-10-15T00:00:00Z\",\"name\":5}", auth)).get("result");
        assertEquals(42, ((Number) item.get("price")).intValue());
        assertEquals(true, item.get("flag"));
        assertEquals(1350259200000L, ((Number) item.get("due")).longValue());
        assertEquals("5", item.get("name"));

        // A nested object where price takes a number, and a number for place, are each refused
        // with 400.
        assertEquals(400, post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"price\":{\"a\":1}}", auth).code);
        assertEquals(400, post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"place\":7}", auth).code);
    }

    @Test
    public void errorPaths() throws Exception {
        String[] auth = HostHarness.registerUser("i8errors");
        // A body without clazz, and a truncated JSON body, both get 400.
        assertEquals(400, post("/ff/resources/I8Items", "{\"name\":\"no clazz\"}", auth).code);
        assertEquals(400, post("/ff/resources/I8Items", "{\"clazz\":", auth).code);
        // A client may choose the guid; posting the same guid again gets 409.
        String guid = (String) create("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"guid\":\"i8dup" + System.nanoTime() + "\"}", auth).get("guid");
        assertEquals(409, post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"guid\":\"" + guid + "\"}", auth).code);
        // A "$" (%24) in the guid makes the URL invalid (400), while a well-formed unknown guid
        // gets 404 for GET, PUT and DELETE.
        assertEquals(400, get("/ff/resources/I8Items/bad%24guid", auth).code);
        assertEquals(404, get("/ff/resources/I8Items/i8missing", auth).code);
        assertEquals(404, put("/ff/resources/I8Items/i8missing", "{\"clazz\":\"I8Item\"}", auth).code);
        assertEquals(404, delete("/ff/resources/I8Items/i8missing", auth).code);
        // DELETE on a bare collection, without a query, is refused with 400.
        assertEquals(400, delete("/ff/resources/I8Items", auth).code);
        // count without start gets 400, and so does a count that is not a number.
        assertEquals(400, get("/ff/resources/I8Items?count=2", auth).code);
        assertEquals(400, get("/ff/resources/I8Items?start=0&count=x", auth).code);
        // A query quoting its string in double quotes gets 400; the AppLog queries in the other
        // tests use single quotes.
        assertEquals(400, get("/ff/resources/I8Items/(name%20eq%20%22x%22)", auth).code);
    }
}
