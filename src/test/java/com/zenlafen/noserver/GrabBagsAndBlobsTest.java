/*
 * Exercises grab-bag and blob members of I8Item objects over HTTP on the shared host, with each
 * test registering its own user. The grab-bag test changes the friends bag by ADD/REMOVE posts and
 * by a whole-object PUT, checking the bag, its pals alias and the targets' BackReferences after
 * each step, then sends malformed and forbidden requests. The blob test round-trips raw bytes,
 * deletes them, and lets a second user upload once the ACL grants write.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.create;
import static com.zenlafen.noserver.HostHarness.delete;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.list;
import static com.zenlafen.noserver.HostHarness.names;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.put;
import static com.zenlafen.noserver.HostHarness.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Grab bags and blob members.
 */
public class GrabBagsAndBlobsTest {

    /**
     * Returns the new item's ffUrl, which later requests use as a path; create fails the test
     * unless the host answers 201.
     */
    private static String item(String name, String... auth) throws Exception {
        return (String) create("/ff/resources/I8Items", "{\"clazz\":\"I8Item\",\"name\":\"" + name + "\"}", auth).get("ffUrl");
    }

    @Test
    public void grabBagsAddRemoveListBulkAndAlias() throws Exception {
        String[] auth = HostHarness.registerUser("i8gb");
        String owner = item("owner", auth), a = item("a", auth), b = item("b", auth), c = item("c", auth);

        // The command body names the target by ffUrl and the action in AddOrRemove; the response
        // text goes into the assertion message so a failure shows the host's answer.
        HostHarness.Response added = post(owner + "/friends", "{\"ffUrl\":\"" + a + "\",\"AddOrRemove\":\"ADD\"}", auth);
        assertEquals(added.toString(), 200, added.code);
        assertEquals(200, post(owner + "/friends", "{\"ffUrl\":\"" + b + "\",\"AddOrRemove\":\"ADD\"}", auth).code);
        // The repeated ADD still answers 200; names collects into a set, so the next check cannot
        // tell whether b is stored once or twice.
        assertEquals(200, post(owner + "/friends", "{\"ffUrl\":\"" + b + "\",\"AddOrRemove\":\"ADD\"}", auth).code); // no-op
        assertEquals(Set.of("a", "b"), names(owner + "/friends", auth));
        assertEquals(Set.of("a", "b"), names(owner + "/pals", auth));
        // Adding to owner's bag makes owner appear among the target's back references.
        assertEquals(Set.of("owner"), names(a + "/BackReferences", auth));

        assertEquals(200, post(owner + "/friends", "{\"ffUrl\":\"" + a + "\",\"AddOrRemove\":\"REMOVE\"}", auth).code);
        assertEquals(Set.of("b"), names(owner + "/friends", auth));
        // list is used here instead of names so that an exactly empty result is asserted: the
        // REMOVE also dropped a's back reference.
        assertEquals(List.of(), list(a + "/BackReferences", auth));

        // A PUT carrying ffGbItems replaces the whole bag, taking friends from {b} to {a, c}, so b
        // loses its back reference to owner.
        HostHarness.Response replaced = put(owner, "{\"clazz\":\"I8Item\",\"name\":\"owner\",\"ffGbItems\":{\"friends\":[\"" + a + "\",\"" + c + "\"]}}", auth);
        assertEquals(replaced.toString(), 200, replaced.code);
        assertEquals(Set.of("a", "c"), names(owner + "/friends", auth));
        assertEquals(List.of(), list(b + "/BackReferences", auth));

        // Each refused with 400: no AddOrRemove, an empty ffUrl, an extra member x, and a command
        // on BackReferences.
        assertEquals(400, post(owner + "/friends", "{\"ffUrl\":\"" + a + "\"}", auth).code);
        assertEquals(400, post(owner + "/friends", "{\"ffUrl\":\"\",\"AddOrRemove\":\"ADD\"}", auth).code);
        assertEquals(400, post(owner + "/friends", "{\"ffUrl\":\"" + a + "\",\"AddOrRemove\":\"ADD\",\"x\":1}", auth).code);
        assertEquals(400, post(owner + "/BackReferences", "{\"ffUrl\":\"" + a + "\",\"AddOrRemove\":\"ADD\"}", auth).code);
        // A well-formed URL to an object that isn't stored gives 404, not 400.
        assertEquals(404, post(owner + "/friends", "{\"ffUrl\":\"/ff/resources/I8Items/i8missing\",\"AddOrRemove\":\"ADD\"}", auth).code);
        String person = (String) create("/ff/resources/People", "{\"clazz\":\"Person\",\"name\":\"p\"}", auth).get("ffUrl");
        // A target that exists but is a Person is refused with 400, so the host checks the
        // target's type as well as its existence.
        assertEquals(400, post(owner + "/friends", "{\"ffUrl\":\"" + person + "\",\"AddOrRemove\":\"ADD\"}", auth).code);
        // The same command that succeeded for auth gives 403 for a newly registered user.
        assertEquals(403, post(owner + "/friends", "{\"ffUrl\":\"" + b + "\",\"AddOrRemove\":\"ADD\"}", HostHarness.registerUser("i8gbother")).code);
    }

    @Test
    public void blobUploadDownloadAndDelete() throws Exception {
        String[] auth = HostHarness.registerUser("i8blob");
        String owner = item("pictured", auth);
        // Because the bytes include non-printable values, the byte-for-byte comparison below
        // passes only if the host stores and returns the body unchanged.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
        // Content-Type comes first and the four auth strings follow as name, value pairs; put
        // would force application/json instead.
        String[] asPng = { "Content-Type", "image/png", auth[0], auth[1], auth[2], auth[3] };

        HostHarness.Response uploaded = request("PUT", owner + "/photo", png, asPng);
        assertEquals(uploaded.toString(), 200, uploaded.code);
        HostHarness.Response downloaded = get(owner + "/photo", auth);
        assertEquals(downloaded.toString(), 200, downloaded.code);
        assertEquals("image/png", downloaded.header("Content-Type"));
        assertEquals(Integer.toString(png.length), downloaded.header("Content-Length"));
        assertArrayEquals(png, downloaded.body);

        // name is a plain member, so a blob upload or delete on it gives 400, while an unknown
        // member gives 404.
        assertEquals(400, request("PUT", owner + "/name", png, asPng).code);
        assertEquals(400, delete(owner + "/name", auth).code);
        assertEquals(404, delete(owner + "/nosuchmember", auth).code);
        assertEquals(200, delete(owner + "/photo", auth).code);
        // A second delete gives 404, showing that the first one removed the blob.
        assertEquals(404, delete(owner + "/photo", auth).code);

        // a user that the object's ACL lets write may upload too
        String[] writer = HostHarness.registerUser("i8blobwriter");
        // The ACL is replaced as a whole, with writeUsers holding writer[1], the value of writer's
        // X-Ff-Auth-User-Guid pair.
        assertEquals(200, put(owner + "/ffACL", "{\"readUsers\":[],\"readGroups\":[],\"writeUsers\":[\"" + writer[1] + "\"],\"writeGroups\":[]}", auth).code);
        HostHarness.Response written = request("PUT", owner + "/photo", png, "Content-Type", "image/png", writer[0], writer[1], writer[2], writer[3]);
        assertEquals(written.toString(), 200, written.code);
    }
}
