/*
 * Drives scheduled tasks by handing the host's runSchedules a fixed calendar time instead of
 * waiting for the clock, then reads what the tasks wrote through ExtensionsAndHandlersTest.logged.
 * Schedules are added, checked and dropped as FFDL run as SYSTEM; an empty "result" list means
 * every statement was accepted. The other tests post to the /ff/ext/i10api and /ff/ext/i10java
 * extensions as a fresh user and compare the map under result, so the checking logic of each
 * operation lives in those extensions and the test pins only its summary. Some tests reach into
 * host state directly: the real-time service for a subscription, and the deploy-directory system
 * property to make a blob write fail.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.ExtensionsAndHandlersTest.logged;
import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.ffdl;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.host.Host;
import com.zenlafen.noserver.actions.AppLoader;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Scheduled tasks fired by the host's batch service, and the server-side data API and
 * utilities as scripts (/i10api, scripts/i10api.js) and Java (/i10java) call them.
 */
public class ServerApiTest {

    /** Has the host's batch service run the schedules due on 31 December at 04:minute. */
    private static void runSchedulesAt(int minute) throws Exception {
        // Only the fields set below are fixed; the milliseconds keep whatever getInstance read
        // from the clock.
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 31, 4, minute, 1);
        HostHarness.host().runSchedules(time);
    }

    @Test
    public void scheduledTasksFireThroughTheBatchServiceUntilDropped() throws Exception {
        runSchedulesAt(59);
        runSchedulesAt(58);
        // After the two runs, the logs show a SCHEDULE entry from the script task and the Java
        // task's message.
        assertTrue(logged("i10Task", 1).contains("SCHEDULE"));
        assertEquals(List.of("scheduled 13"), logged("i10JavaTask", 1));

        // The nanoTime suffix gives the task a name that no earlier run has defined.
        String task = "i10Dyn" + System.nanoTime();
        // The cron fields minute 57, hour 4, day 31, month 12 match the time runSchedulesAt(57)
        // builds.
        assertEquals("[]", json(ffdl("SCHEDULE ALL_INSTANCES " + task + " 57 4 31 12 * AS javascript:require('scripts/i10api').log('SCHEDULE', '" + task + "')", SYSTEM)).get("result").toString());
        runSchedulesAt(56);
        runSchedulesAt(57);
        // A single entry shows that the run at minute 56 fired nothing and the run at 57 fired
        // once.
        assertEquals(List.of("SCHEDULE"), logged(task, 1));
        assertEquals("[]", json(ffdl("DROP SCHEDULE " + task, SYSTEM)).get("result").toString());
        runSchedulesAt(57);
        // The pause leaves time for a run that still fired to reach the log before the check.
        Thread.sleep(500);
        assertEquals(List.of("SCHEDULE"), logged(task, 1));
        // Once dropped, the task is gone from the metadata listing as well.
        assertFalse(json(HostHarness.get("/ff/metadata", SYSTEM)).get("result").toString().contains(task));
    }

    @Test
    public void invalidSchedulesAreRefused() throws Exception {
        // Each statement is invalid in a different way: minute 61 is out of range, i10Task is
        // already defined, and python is not an accepted script type.
        String errors = json(ffdl("SCHEDULE i10Bad 61 * * * * AS javascript:print(1)\nSCHEDULE i10Task 1 * * * * AS javascript:print(1)\n"
                + "SCHEDULE i10BadType 1 * * * * AS python:print(1)", SYSTEM)).get("result").toString();
        // All three errors come back from one script, so one bad statement does not hide the later
        // ones.
        assertTrue(errors, errors.contains("Invalid cron pattern 61 * * * *") && errors.contains("task with name i10Task has already been defined")
                && errors.contains("Invalid script type python"));
    }

    @Test
    public void scriptCreatesAnObjectWithTheGuidItGives() throws Exception {
        String guid = "i10made" + System.nanoTime();
        Map<String, Object> made = result(post("/ff/ext/i10api?op=createWithGuid", "{\"guid\":\"" + guid + "\"}", HostHarness.registerUser("i10made")));
        // The test chooses the guid itself. The returned URL shows that the object was filed under
        // it before the create handler ran.
        assertEquals("/ff/resources/I10Made/" + guid, made.get("seenUrl")); // the ffUrl that the PRE Create handler saw
    }

    @Test
    public void scriptsReadAndWriteObjectsAndQueries() throws Exception {
        Map<String, Object> result = result(post("/ff/ext/i10api?op=objects", "{\"name\":\"objects" + System.nanoTime() + "\"}", HostHarness.registerUser("i10objects")));
        // Copying into a TreeMap sorts the keys, so the string comparison does not depend on the
        // order of the returned map.
        assertEquals("{afterDelete=0, count=1, filtered=1, found=1, note=updated, viaCursor=1}", new TreeMap<String, Object>(result).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scriptsUseGrabBagsBlobsAndPermissions() throws Exception {
        String[] user = HostHarness.registerUser("i10bags");
        Map<String, Object> result = result(post("/ff/ext/i10api?op=grabBagsBlobsPermissions", "{\"name\":\"bags" + System.nanoTime() + "\"}", user));
        assertEquals(1, result.get("items"));
        assertEquals(1, result.get("counted"));
        assertEquals(0, result.get("afterRemove"));
        assertEquals("i10 blob", result.get("blob"));
        // The extension left the object readable by its creator alone, which the 403 for another
        // user below confirms.
        assertEquals(List.of(user[1]), ((Map<String, Object>) result.get("permission")).get("readUsers"));
        assertEquals(403, HostHarness.get(result.get("ffUrl").toString(), HostHarness.registerUser("i10other")).code);
    }

    @Test
    public void aBlobIsKeptWhenItsReplacementCannotBeStored() throws Exception {
        String[] user = HostHarness.registerUser("i10blob");
        // Runs the same check through the script extension and the Java extension.
        for (String extension : List.of("/ff/ext/i10api?op=saveBlob", "/ff/ext/i10java?op=blob")) {
            String ffUrl = (String) result(post(extension, "{\"text\":\"first picture\"}", user)).get("ffUrl");
            String deployDirectory = System.getProperty(Host.DEPLOY_DIRECTORY);
            // Points the deploy directory at a path that does not exist, so storing the
            // replacement fails with 500.
            System.setProperty(Host.DEPLOY_DIRECTORY, deployDirectory + "-missing"); // no store folder to write the replacement to
            try {
                assertEquals(extension, 500, post(extension, "{\"ffUrl\":\"" + ffUrl + "\",\"text\":\"second picture\"}", user).code);
            } finally {
                // Restoring the property in finally keeps the next loop pass and later tests on
                // the real directory, even when the assertion fails.
                System.setProperty(Host.DEPLOY_DIRECTORY, deployDirectory);
            }
            // The blob still returns the first picture, so the failed replacement left it
            // untouched.
            assertEquals(extension, "first picture", HostHarness.get(ffUrl + "/pic", user).text());
        }
    }

    @Test
    public void javaHooksUseTheServerApi() throws Exception {
        Map<String, Object> result = result(post("/ff/ext/i10java?op=api", "{\"name\":\"java" + System.nanoTime() + "\"}", HostHarness.registerUser("i10javaapi")));
        assertEquals("{cursor=updated by Java, deleted=0, fetched=updated by Java, items=1, locked=true, queried=1, setting=1000, xml={\"a\":{\"b\":\"1\"}}}", new TreeMap<String, Object>(result).toString());
    }

    @Test
    public void scriptResetsAPassword() throws Exception {
        String name = "i10reset" + System.nanoTime();
        String[] user = HostHarness.registerUser(name);
        // Pulls the userName value out of the printed result map. The pattern stops at the next
        // comma or closing brace.
        String userName = json(HostHarness.get("/ff/resources/FFUser/" + user[1], user)).get("result").toString().replaceAll(".*userName=([^,}]*).*", "$1");
        assertEquals(200, post("/ff/ext/i10api?op=resetPassword", "{\"password\":\"New1Password\"}", user).code);
        assertEquals(401, HostHarness.get("/ff/AuthList", user).code); // the session from before the reset has ended
        // Both logins send the same forwarded-protocol header, so they differ only in the
        // password: the old one is refused and the new one accepted.
        assertEquals(401, post("/ff/login", "{\"credential\":{\"userName\":\"" + userName + "\",\"password\":\"Test1Password\"}}", "X-Forwarded-Protocol", "https").code);
        assertEquals(200, post("/ff/login", "{\"credential\":{\"userName\":\"" + userName + "\",\"password\":\"New1Password\"}}", "X-Forwarded-Protocol", "https").code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scriptUtilitiesWork() throws Exception {
        // Signs the same text later sent as data, and sends the public key and the signature in
        // Base64, so the extension can check the signature.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("i10 data".getBytes(StandardCharsets.UTF_8));
        String topic = "i10topic" + System.nanoTime();
        // Capacity 1 is enough for the one expected message.
        BlockingQueue<String> published = new ArrayBlockingQueue<String>(1);
        HostHarness.host();
        AppLoader.getRealTimeService().subscribe(topic, new IPubSub.Callback() {
            // Each message's payload is queued as UTF-8 text for the check at the end.
            public void handleMessage(String t, String contentType, byte[] message) { published.add(new String(message, StandardCharsets.UTF_8)); }
            public void handleDisconnect() { }
            public void handleConnect() { }
        });

        // The mutex name is unique to this run, so the lock cannot already be held from an earlier
        // one.
        Map<String, Object> result = result(post("/ff/ext/i10api?op=utilities", "{\"mutex\":\"i10mutex" + System.nanoTime() + "\",\"topic\":\"" + topic
                + "\",\"data\":\"i10 data\",\"key\":\"" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}", HostHarness.registerUser("i10utilities")));
        assertEquals("{b=1}", ((Map<String, Object>) result.get("xml")).get("a").toString());
        assertTrue(((Number) result.get("metadata")).intValue() > 3);
        assertEquals("1000", result.get("setting"));
        assertEquals(true, result.get("locked"));
        assertEquals(false, result.get("lockedAgain"));
        assertEquals(true, result.get("signed"));
        assertEquals(false, result.get("forged"));
        // poll waits at most five seconds and returns null on timeout, so a missing publish fails
        // the test instead of hanging it.
        assertEquals("i10 published", published.poll(5, TimeUnit.SECONDS));
    }
}
