/*
 * Tests access control end to end through HTTP calls made with the harness helpers. Each test
 * registers fresh users, creates objects as one of them, then checks status codes or returned
 * members when other users read or write. The tests cover a per-object ACL set through the ffACL
 * sub-URL, collection rules that reach users through the creator's groups, PERMIT statements the
 * server refuses, and a member whose stored form differs from what its owner sent. A user is
 * passed as the String array from registerUser, whose element 1 is the user's guid.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.create;
import static com.zenlafen.noserver.HostHarness.ffdl;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.put;
import static com.zenlafen.noserver.HostHarness.registerUser;
import static com.zenlafen.noserver.HostHarness.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenlafen.noserver.actions.AppLoader;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Object ACLs, collection permissions with groups and ENCRYPTED members, over HTTP.
 */
public class PermissionsTest {

    /**
     * Posts an ADD body naming itemUrl to parentUrl/grabBag, which puts the item into that grab
     * bag of the parent object. The test fails unless the reply is 200, and the reply's text
     * becomes the failure message.
     */
    private static void addToGrabBag(String parentUrl, String grabBag, String itemUrl, String[] auth) throws Exception {
        HostHarness.Response added = post(parentUrl + "/" + grabBag, "{\"ffUrl\":\"" + itemUrl + "\",\"AddOrRemove\":\"ADD\"}", auth);
        assertEquals(added.toString(), 200, added.code);
    }

    @Test
    public void objectAclDecidesWhoReadsAndWrites() throws Exception {
        String[] owner = registerUser("i9owner");
        String[] reader = registerUser("i9reader");
        String[] stranger = registerUser("i9stranger");
        // The note's guid from the create reply forms its URL. The owner is the note's creator,
        // and the first checks rely on that.
        String url = "/ff/resources/I9Notes/" + create("/ff/resources/I9Notes", "{\"clazz\":\"I9Note\",\"text\":\"acl\"}", owner).get("guid");

        // no ACL, no PERMIT: everybody reads, only the creator writes
        assertEquals(200, get(url, stranger).code);
        // Before any ACL exists, a stranger's write is refused even though the read above
        // succeeded.
        assertEquals(403, put(url, "{\"clazz\":\"I9Note\",\"text\":\"stranger\"}", stranger).code);

        // Lists the reader by bare guid in readUsers and leaves every other list empty. The reply
        // must say "Updated ACL for".
        HostHarness.Response acl = put(url + "/ffACL", "{\"readUsers\":[\"" + reader[1] + "\"],\"readGroups\":[],\"writeUsers\":[],\"writeGroups\":[]}", owner);
        assertEquals(acl.toString(), 200, acl.code);
        assertTrue(acl.text(), acl.text().contains("Updated ACL for"));
        assertEquals(200, get(url, reader).code);
        // Once an ACL names readers, a user left out of it loses the read access everyone had
        // before.
        assertEquals(403, get(url, stranger).code);
        // Being in readUsers alone gives no write access.
        assertEquals(403, put(url, "{\"clazz\":\"I9Note\",\"text\":\"reader\"}", reader).code);
        // A user with no rights on the object cannot replace its ACL either.
        assertEquals(403, put(url + "/ffACL", "{\"readUsers\":[],\"readGroups\":[],\"writeUsers\":[],\"writeGroups\":[]}", stranger).code);

        // a user may also be named by its ffUrl
        acl = put(url + "/ffACL", "{\"readUsers\":[],\"readGroups\":[],\"writeUsers\":[\"/ff/resources/FFUser/" + reader[1] + "\"],\"writeGroups\":[]}", owner);
        // This ACL replaces the earlier one: the reader now sits only in writeUsers, named by
        // ffUrl instead of guid.
        assertEquals(acl.toString(), 200, acl.code);
        HostHarness.Response written = put(url, "{\"clazz\":\"I9Note\",\"text\":\"reader\"}", reader);
        assertEquals(written.toString(), 200, written.code);
        // The owner reads back the reader's text, which shows the write was stored and not just
        // accepted.
        assertEquals("reader", result(get(url, owner)).get("text"));
    }

    @Test
    public void collectionPermitFollowsTheCreatorsGroups() throws Exception {
        String[] creator = registerUser("i9creator");
        String[] friend = registerUser("i9friend");
        String[] editor = registerUser("i9editor");
        String[] stranger = registerUser("i9outsider");
        // The creator's own user object holds the groups grab bag that the collection rule
        // follows.
        String creatorUrl = "/ff/resources/FFUser/" + creator[1];
        String friends = "/ff/resources/FFUserGroup/" + create("/ff/resources/FFUserGroup", "{\"clazz\":\"FFUserGroup\",\"groupName\":\"friends\"}", creator).get("guid");
        String editors = "/ff/resources/FFUserGroup/" + create("/ff/resources/FFUserGroup", "{\"clazz\":\"FFUserGroup\",\"groupName\":\"editors\"}", creator).get("guid");
        // The creator is linked to both groups and each group holds one user, so friend and editor
        // reach the document only through group membership.
        addToGrabBag(creatorUrl, "groups", friends, creator);
        addToGrabBag(creatorUrl, "groups", editors, creator);
        addToGrabBag(friends, "users", "/ff/resources/FFUser/" + friend[1], creator);
        addToGrabBag(editors, "users", "/ff/resources/FFUser/" + editor[1], creator);

        // PERMIT read:creator.friends write:creator.editors ON /I9Docs
        String url = "/ff/resources/I9Docs/" + create("/ff/resources/I9Docs", "{\"clazz\":\"I9Note\",\"text\":\"doc\"}", creator).get("guid");
        assertEquals(200, get(url, friend).code);
        // The editor is in the write group only, yet gets read access as well.
        assertEquals(200, get(url, editor).code); // writers can read
        assertEquals(403, get(url, stranger).code);
        // SYSTEM reads even though it is in neither group.
        assertEquals(200, get(url, SYSTEM).code);
        // Membership in the read group gives no write access.
        assertEquals(403, put(url, "{\"clazz\":\"I9Note\",\"text\":\"friend\"}", friend).code);
        assertEquals(200, put(url, "{\"clazz\":\"I9Note\",\"text\":\"editor\"}", editor).code);

        // list reads silently leave out what the reader may not read
        HostHarness.Response listed = get("/ff/resources/I9Docs", stranger);
        // The listing succeeds for the stranger instead of being refused as a whole, and the
        // document's URL must be absent from it.
        assertEquals(listed.toString(), 200, listed.code);
        assertTrue(listed.text(), !listed.text().contains(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void permitOnUnknownOrVirtualCollectionIsRefused() throws Exception {
        // Sends two PERMIT statements in one FFDL script, separated by a newline. The call itself
        // answers 200, and the failures come back as a list of messages under "result".
        HostHarness.Response executed = ffdl("PERMIT read:loggedin ON /I9Nowhere\nPERMIT read:loggedin ON /I9Virtual", SYSTEM);
        assertEquals(executed.toString(), 200, executed.code);
        List<String> errors = (List<String>) json(executed).get("result");
        // Exactly two messages, in statement order, mean neither PERMIT was accepted.
        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("PERMIT command: No collection at /I9Nowhere"));
        assertTrue(errors.get(1), errors.get(1).contains("not supported for VIRTUAL_COLLECTION"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void encryptedMemberIsStoredEncryptedAndObscuredForOthers() throws Exception {
        String[] owner = registerUser("i9keeper");
        String[] other = registerUser("i9peeker");
        HostHarness.Response created = post("/ff/resources/I9Secrets", "{\"clazz\":\"I9Secret\",\"label\":\"door\",\"pin\":\"1234\"}", owner);
        // The object is created with 201, and the create reply shows the pin as sent.
        assertEquals(created.toString(), 201, created.code);
        assertEquals("1234", result(created).get("pin"));
        String guid = (String) result(created).get("guid");
        String url = "/ff/resources/I9Secrets/" + guid;

        // Reads the raw record straight from the database collection, bypassing HTTP, so the
        // stored form of the pin can be checked.
        Map<String, Object> stored = (Map<String, Object>) AppLoader.getDatabase().findCollection("I9Secrets").find(guid);
        assertNotEquals("1234", stored.get("pin"));
        // The label is stored unchanged, so only pin is transformed.
        assertEquals("door", stored.get("label"));

        assertEquals("1234", result(get(url, owner)).get("pin"));
        // The owner and SYSTEM both get the clear pin back.
        assertEquals("1234", result(get(url, SYSTEM)).get("pin"));
        Map<String, Object> seenByOther = result(get(url, other));
        // Another user gets eight asterisks in place of the pin but the real label.
        assertEquals("********", seenByOther.get("pin"));
        assertEquals("door", seenByOther.get("label"));

        HostHarness.Response updated = put(url, "{\"clazz\":\"I9Secret\",\"label\":\"door\",\"pin\":\"5678\"}", owner);
        assertEquals(updated.toString(), 200, updated.code);
        assertEquals("5678", result(get(url, owner)).get("pin"));
        // The owner's list read of the whole collection shows the new clear pin as well.
        assertTrue(get("/ff/resources/I9Secrets", owner).text().contains("5678"));
        stored = (Map<String, Object>) AppLoader.getDatabase().findCollection("I9Secrets").find(guid);
        // After the update, the stored pin again differs from the clear value.
        assertNotEquals("5678", stored.get("pin"));
    }
}
