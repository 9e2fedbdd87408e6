/*
 * Checks /ff/metadata: how much of the app's settings, extensions and scheduled tasks it shows to
 * anonymous, ordinary and system users, in map and FFDL text form, and how FFDL posted by the
 * system user or run from a script changes the app. Collection and type names carry
 * System.nanoTime so repeated runs on the shared host don't collide, and a test that changes a
 * setting restores it in finally. The last test restarts the shared host, so test classes that run
 * after it see the app as reloaded.
 */
package com.zenlafen.noserver;

import static com.zenlafen.noserver.HostHarness.SYSTEM;
import static com.zenlafen.noserver.HostHarness.ffdl;
import static com.zenlafen.noserver.HostHarness.get;
import static com.zenlafen.noserver.HostHarness.json;
import static com.zenlafen.noserver.HostHarness.post;
import static com.zenlafen.noserver.HostHarness.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The app's metadata read by clients, FFDL executed at run time, the schema commands, and learned or
 * executed metadata kept over a restart of the app.
 */
public class MetadataTest {

    /**
     * Fetches the FFDL text form with the given headers, anonymously when none are given, and
     * fails unless the answer is 200.
     */
    static String text(String... headers) throws Exception {
        HostHarness.Response response = get("/ff/metadata/text", headers);
        assertEquals(response.toString(), 200, response.code);
        return response.text();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void metadataAsMapAndTextHidesProtectedPartsFromClients() throws Exception {
        // An anonymous caller sees the collections but none of the settings, extensionResources or
        // scheduledTasks keys.
        Map<String, Object> anonymous = (Map<String, Object>) json(get("/ff/metadata")).get("result");
        assertTrue(anonymous.toString(), anonymous.toString().contains("/I10Things"));
        assertFalse(anonymous.containsKey("settings") || anonymous.containsKey("extensionResources") || anonymous.containsKey("scheduledTasks"));
        // The system user gets the full map, with MaxResultsCount as the string "1000".
        Map<String, Object> system = (Map<String, Object>) json(get("/ff/metadata", SYSTEM)).get("result");
        assertEquals("1000", ((Map<String, Object>) system.get("settings")).get("MaxResultsCount"));
        assertTrue(system.get("extensionResources").toString(), system.get("extensionResources").toString().contains("/i10echo"));
        assertTrue(system.get("scheduledTasks").toString(), system.get("scheduledTasks").toString().contains("i10Task"));

        String clientText = text();
        assertTrue(clientText, clientText.contains("CREATE COLLECTION /I10Things OBJECTTYPE I10Thing\n"));
        // Client text carries no SET, extension, schedule or extension request data lines.
        assertFalse(clientText, clientText.contains("SET ") || clientText.contains("CREATE EXTENSION") || clientText.contains("SCHEDULE") || clientText.contains("FF_EXTENSION_REQUEST_DATA"));
        // Accept: text/plain on /ff/metadata also gives the text form; for the system user it
        // includes SET lines and the extension's script body.
        HostHarness.Response systemText = get("/ff/metadata", SYSTEM[0], SYSTEM[1], SYSTEM[2], SYSTEM[3], "Accept", "text/plain");
        assertTrue(systemText.text(), systemText.text().contains("SET SystemUserPassword Test1Password\n"));
        assertTrue(systemText.text(), systemText.text().contains("CREATE EXTENSION /i10echo UNSECURED AS javascript:\nvar req"));

        // /ff/metadata refuses PUT with 405, even for the system user.
        assertEquals(405, HostHarness.put("/ff/metadata", "{}", SYSTEM).code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unprotectedMetadataLeavesOutSecretSettingsForClients() throws Exception {
        // Turning ProtectMetaData off shows settings to clients; finally turns it back on so other
        // tests on the shared host see the protected form.
        setting("ProtectMetaData", "false");
        try {
            Map<String, Object> settings = (Map<String, Object>) ((Map<String, Object>) json(get("/ff/metadata")).get("result")).get("settings");
            assertEquals("1000", settings.get("MaxResultsCount"));
            // Even unprotected, secret settings stay out of both the map and the text.
            assertFalse(settings.toString(), settings.containsKey("SystemUserPassword") || settings.containsKey("OpaqueSecret"));
            String clientText = text();
            assertTrue(clientText, clientText.contains("SET MaxResultsCount 1000\n"));
            assertFalse(clientText, clientText.contains("Test1Password") || clientText.contains("I11OpaqueSecret"));
        } finally {
            setting("ProtectMetaData", "true");
        }
    }

    @Test
    public void systemUserAndScriptsExecuteFfdl() throws Exception {
        String name = "I10Run" + System.nanoTime();
        HostHarness.Response response = ffdl("CREATE COLLECTION /" + name + "\nCREATE COLLECTION /" + name + "Bad OBJECTTYPE I10NoSuchType", SYSTEM);
        assertEquals(response.toString(), 200, response.code);
        assertEquals("FFDL executed with 1 errors", json(response).get("statusMessage"));
        assertTrue(json(response).get("result").toString(), json(response).get("result").toString().contains("line 2: CREATE COLLECTION /" + name + "Bad"));

        // An ordinary user's request to the i10api extension with op=ffdl runs FFDL from the
        // script; an empty result list means no errors.
        HostHarness.Response script = post("/ff/ext/i10api?op=ffdl", "{\"ffdl\":\"CREATE COLLECTION /" + name + "Script\"}", HostHarness.registerUser("i10ffdl"));
        assertEquals(script.toString(), 200, script.code);
        assertEquals(Arrays.asList(), json(script).get("result"));
        String metadata = text();
        assertTrue(metadata, metadata.contains("CREATE COLLECTION /" + name + "\n") && metadata.contains("CREATE COLLECTION /" + name + "Script\n"));
        assertFalse(metadata, metadata.contains(name + "Bad"));
    }

    @Test
    public void onlyTheSystemUserMayPostFfdl() throws Exception {
        // A non-system user gets 403, and an ffdl value that is an array gets 400 even for the
        // system user; neither request creates the collection.
        assertEquals(403, ffdl("CREATE COLLECTION /I10Never", HostHarness.registerUser("i10notsystem")).code);
        assertEquals(400, post("/ff/metadata", "{\"ffdl\":[\"CREATE COLLECTION /I10Never\"]}", SYSTEM).code);
        assertFalse(text().contains("/I10Never"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void schemaCommandsCreateAliasAndDropTypesAndCollections() throws Exception {
        String type = "I10Part" + System.nanoTime(), coll = "/" + type + "s";
        // One post creates the type with string, numeric, grab-bag and string-array members, its
        // collection and an alias of its bag; an empty result means that no line failed.
        HostHarness.Response created = ffdl("CREATE OBJECTTYPE " + type + " (label STRING, size NUMERIC, parts GRABBAG " + coll + ", tags STRING[])\n"
                + "CREATE COLLECTION " + coll + " OBJECTTYPE " + type + "\nCREATE ALIAS ON OBJECTTYPE " + type + " GRABBAG parts AS bits", SYSTEM);
        assertEquals(created.toString(), Arrays.asList(), json(created).get("result"));
        String metadata = text();
        assertTrue(metadata, metadata.contains("CREATE OBJECTTYPE " + type + " (label STRING, size NUMERIC, parts GRABBAG " + coll + ", tags STRING[])\n"));
        assertTrue(metadata, metadata.contains("CREATE ALIAS ON OBJECTTYPE " + type + " GRABBAG parts AS bits\n"));
        String[] user = HostHarness.registerUser("i10schema");
        HostHarness.Response stored = post("/ff/resources" + coll, "{\"clazz\":\"" + type + "\",\"label\":\"a\",\"size\":\"7\"}", user);
        assertEquals(stored.toString(), 201, stored.code);
        // size was sent as the string "7" and comes back as the number 7 because the type declares
        // it NUMERIC.
        assertEquals(7, ((Number) ((Map<String, Object>) json(stored).get("result")).get("size")).intValue());

        // Each of the four malformed lines yields one error: no leading slash, an undefined type,
        // no parentheses, and a member followed by a path.
        List<String> errors = (List<String>) json(ffdl("CREATE COLLECTION I10NoSlash\nCREATE COLLECTION /I10Typo OBJECTTYPE I10Undefined\n"
                + "CREATE OBJECTTYPE I10NoParens label STRING\nCREATE OBJECTTYPE I10Qualified (label STRING /X)", SYSTEM)).get("result");
        assertEquals(errors.toString(), 4, errors.size());
        errors = (List<String>) json(ffdl("CREATE WIDGET /I10Widget\nCREATE EXTENSION /i10python AS python:print(1)", SYSTEM)).get("result");
        // Errors come back in line order, naming the unknown command and the unknown script type.
        assertTrue(errors.toString(), errors.get(0).endsWith("Unknown command CREATE WIDGET") && errors.get(1).endsWith("Invalid script type python"));

        // Dropping the collection and then the type removes both from the text, and the collection
        // path then answers 404.
        HostHarness.Response dropped = ffdl("DROP COLLECTION " + coll + "\nDROP OBJECTTYPE " + type, SYSTEM);
        assertEquals(dropped.toString(), Arrays.asList(), json(dropped).get("result"));
        assertFalse(text().contains(type));
        assertEquals(404, get("/ff/resources" + coll, user).code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void learnedAndExecutedMetadataSurviveARestart() throws Exception {
        String name = "I10Learned" + System.nanoTime();
        String[] user = HostHarness.registerUser("i10restart");
        // Posting to an unknown collection with an unknown clazz has the host learn both; the
        // string colour becomes a STRING member, as the text after the restart shows.
        HostHarness.Response learned = post("/ff/resources/" + name, "{\"clazz\":\"" + name + "\",\"colour\":\"red\"}", user);
        assertEquals(learned.toString(), 201, learned.code);
        String guid = (String) ((Map<String, Object>) json(learned).get("result")).get("guid");
        assertEquals(Arrays.asList(), json(ffdl("CREATE COLLECTION /" + name + "Kept", SYSTEM)).get("result"));

        // Restarts the shared host in place, so the checks below read the metadata as reloaded.
        HostHarness.host().restart();

        String metadata = text();
        assertTrue(metadata, metadata.contains("CREATE OBJECTTYPE " + name + " (colour STRING)\n") && metadata.contains("CREATE COLLECTION /" + name + "\n"));
        assertTrue(metadata, metadata.contains("CREATE COLLECTION /" + name + "Kept\n"));
        HostHarness.Response fetched = get("/ff/resources/" + name + "/" + guid, user);
        // The object stored before the restart is still found by its guid, with its colour.
        assertEquals(fetched.toString(), "red", ((List<Map<String, Object>>) json(fetched).get("result")).get(0).get("colour"));
        // The collection defined in the app's own FFDL is still there alongside the learned ones.
        assertTrue(metadata.contains("CREATE COLLECTION /I10Things OBJECTTYPE I10Thing\n"));
    }
}
