/*
 * Runs FFQL queries written into resource URIs and compares the names of the matched objects as
 * sets. The operator tests fill a collection whose name ends in System.nanoTime(), so objects from
 * other runs cannot show up in the results. The reference test links objects through an ffRefs
 * entry and a grab bag, then walks those links forwards, backwards and after a query. It ends with
 * depth parameters on a plain GET, including the 400 for a non-numeric depth.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.create;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.list;
import static com.zenlafen.noserver.HostHarness.names;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * FFQL queries in the URI, traversal URIs, references and back-references, depth queries.
 */
@SuppressWarnings("unchecked")
public class QueriesTest {

    @Test
    public void queriesAcrossTheOperators() throws Exception {
        String[] auth = HostHarness.registerUser("i8query");
        String coll = "/ff/resources/I8Query" + System.nanoTime();
        // The three objects have n of 1, 5 and 10. Ann and Bob have dates months apart in one year
        // and points 0.05 degrees of latitude apart, while Cid is years later and 5 degrees away.
        create(coll, "{\"clazz\":\"I8Queried\",\"name\":\"Ann\",\"n\":1,\"tags\":\"red green\",\"when\":\"2012-10-15T00:00:00Z\",\"loc\":{\"latitude\":45.0,\"longitude\":1.0}}", auth);
        create(coll, "{\"clazz\":\"I8Queried\",\"name\":\"Bob\",\"n\":5,\"tags\":\"blue\",\"when\":\"2012-12-01T00:00:00Z\",\"loc\":{\"latitude\":45.05,\"longitude\":1.0}}", auth);
        create(coll, "{\"clazz\":\"I8Queried\",\"name\":\"Cid\",\"n\":10,\"tags\":\"red\",\"when\":\"2014-01-01T00:00:00Z\",\"loc\":{\"latitude\":50.0,\"longitude\":1.0}}", auth);

        assertEquals(Set.of("Ann", "Bob", "Cid"), names(coll + "/()", auth));
        // n gt 1 drops Ann at 1, and n lte 10 keeps Cid at exactly 10.
        assertEquals(Set.of("Bob", "Cid"), names(coll + "/(n gt 1 and n lte 10)", auth));
        // not (n lt 10) keeps only Cid, and the or adds Ann by name.
        assertEquals(Set.of("Ann", "Cid"), names(coll + "/(name eq 'Ann' or not (n lt 10))", auth));
        // Cid at 10 is included, so the upper bound of between is inclusive.
        assertEquals(Set.of("Bob", "Cid"), names(coll + "/(n between 2 and 10)", auth));
        assertEquals(Set.of("Bob", "Cid"), names(coll + "/(name matches 'B.*' or n eq 10)", auth));
        // The quoted value is split at the space: Ann has green, Bob has blue, and Cid has only
        // red.
        assertEquals(Set.of("Ann", "Bob"), names(coll + "/(tags contains_any 'green blue')", auth));
        assertEquals(Set.of("Cid"), names(coll + "/(name starts_with 'Ci')", auth));
        // The doubled values are 2, 10 and 20, so gt 5 drops Ann; n + 1 ne 2 also drops Ann, whose
        // n + 1 is 2.
        assertEquals(Set.of("Bob", "Cid"), names(coll + "/(n * 2 gt 5 and n + 1 ne 2)", auth));
        // Three months on from 15 October is 15 January of the next year. Ann, dated on the start
        // itself, and Bob, in December, fall before it, while Cid falls years later.
        assertEquals(Set.of("Ann", "Bob"), names(coll + "/(when lt date_add('2012-10-15T00:00:00Z', month, 3))", auth));
        // The query point is Ann's own location and Bob is 0.05 degrees north of it. Cid is 5
        // degrees away, outside the bound of 10.
        assertEquals(Set.of("Ann", "Bob"), names(coll + "/(distance(loc, [45.0, 1.0]) lte 10)", auth));
        // The spaces are written as %20, and random(guid) picks one guid, so exactly one object
        // matches.
        assertEquals(1, list(coll + "/(guid%20eq%20random(guid))", auth).size());
        // Only Ann has both n under 6 and a name starting with A, so the not removes just her.
        assertEquals(Set.of("Bob", "Cid"), names(coll + "/(not (n lt 6 and name matches 'A.*'))", auth));
    }

    @Test
    public void containsAllOverAListMember() throws Exception {
        String[] auth = HostHarness.registerUser("listquery");
        String coll = "/ff/resources/ListQuery" + System.nanoTime();
        create(coll, "{\"clazz\":\"ListQueried\",\"name\":\"Ann\",\"colours\":[\"red\",\"green\"]}", auth);
        create(coll, "{\"clazz\":\"ListQueried\",\"name\":\"Bob\",\"colours\":[\"red\"]}", auth);
        // Over a list member, contains_all needs every listed word: Ann has red and green, Bob
        // only red.
        assertEquals(Set.of("Ann"), names(coll + "/(colours contains_all 'red green')", auth));
    }

    @Test
    public void referencesBackReferencesTraversalsAndDepth() throws Exception {
        String[] auth = HostHarness.registerUser("i8refs");
        String owner = (String) create("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"owner\"}", auth).get("ffUrl");
        String friend = (String) create("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"friend\"}", auth).get("ffUrl");
        // item points at owner through a reference named owner and holds friend in its friends
        // grab bag.
        String item = (String) create("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"item\",\"ffRefs\":[{\"name\":\"owner\",\"type\":\"FFO\",\"url\":\"" + owner
                + "\"}],\"ffGbItems\":{\"friends\":[\"" + friend + "\"]}}", auth).get("ffUrl");

        List<Map<String, Object>> refs = (List<Map<String, Object>>) list(item, auth).get(0).get("ffRefs");
        assertTrue(String.valueOf(refs), refs.stream().anyMatch(r -> "owner".equals(r.get("name")) && owner.equals(r.get("url"))));
        // Appending a reference name or a grab bag name to an object URL walks to the linked
        // objects.
        assertEquals(Set.of("owner"), names(item + "/owner", auth));
        assertEquals(Set.of("friend"), names(item + "/friends", auth));
        assertEquals(Set.of("friend"), names(item + "/friends(name eq 'friend')", auth));
        // A query after the bag name filters only the bag's contents, so owner, who is not in the
        // bag, stays out despite the or.
        assertEquals(Set.of("friend"), names(item + "/friends(name eq 'friend' or name eq 'owner')", auth));
        assertEquals(Set.of("item"), names(owner + "/BackReferences", auth));
        // BackReferences on a target finds the objects pointing at it. The dotted form narrows by
        // collection and by reference or bag name.
        assertEquals(Set.of("item"), names(owner + "/BackReferences.I8Items.owner", auth));
        assertEquals(Set.of("item"), names(friend + "/BackReferences.I8Items.friends", auth));
        // The query picks the item made by this test's user, then the owner path walks its
        // reference.
        assertEquals(Set.of("owner"), names("/ff/resources/I8Items/(name eq 'item' and createdBy eq '" + auth[1] + "')/owner", auth));
        List<Map<String, Object>> creator = list(item + "/createdBy", auth);
        // createdBy walks to the creating user, whose guid is the one registerUser returned.
        assertEquals(auth[1], creator.get(0).get("guid"));

        String person = (String) create("/ff/resources/People", "{\"clazz\":\"Person\",\"name\":\"p\"}", auth).get("ffUrl");
        // An owner reference to an object from People is refused, and so is a reference named
        // after the plain member name.
        assertEquals(400, post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"ffRefs\":[{\"name\":\"owner\",\"type\":\"FFO\",\"url\":\"" + person + "\"}]}", auth).code);
        assertEquals(400, post("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"ffRefs\":[{\"name\":\"name\",\"type\":\"FFO\",\"url\":\"" + owner + "\"}]}", auth).code);

        // depth queries
        assertEquals(null, json(get(item, auth)).get("references"));
        Map<String, Object> deep = json(get(item + "?depthRef=1&depthGb=1", auth));
        assertEquals(Set.of("owner", "friend"), new TreeSet<Object>(values((List<Map<String, Object>>) deep.get("references"), "name")));
        // grabBagItems is keyed by the holder's URL, then by bag name, and lists the member URLs.
        assertEquals(List.of(friend), ((Map<String, Object>) ((Map<String, Object>) deep.get("grabBagItems")).get(item)).get("friends"));
        assertEquals(400, get(item + "?depthRef=one", auth).code);
    }
}
