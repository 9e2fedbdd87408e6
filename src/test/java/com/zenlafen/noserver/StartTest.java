package com.zenlafen.noserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenlafen.noserver.HostHarness.json;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The host starts the test app (src/test/resources/testapp) and serves it.
 */
public class StartTest {

    @Test
    public void heartbeatAnswersOK() throws Exception {
        HostHarness.Response response = HostHarness.get("/ff/heartbeat");
        assertEquals(200, response.code);
        assertEquals("OK", response.text());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void metadataShowsWhatApplicationFfdlDefines() throws Exception {
        HostHarness.Response response = HostHarness.get("/ff/metadata");
        assertEquals(response.toString(), 200, response.code);
        Map<String, Object> metadata = (Map<String, Object>) json(response).get("result");
        boolean people = false;
        for (Map<String, Object> collection : (List<Map<String, Object>>) metadata.get("collections")) {
            people |= "/People".equals(collection.get("collectionName")) && ((List<String>) collection.get("objectTypeNames")).contains("Person");
        }
        assertTrue("collection /People of Person in " + metadata, people);
        boolean person = false;
        for (Map<String, Object> objectType : (List<Map<String, Object>>) metadata.get("objectTypes")) {
            person |= "Person".equals(objectType.get("objectTypeName"));
        }
        assertTrue("object type Person in " + metadata, person);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void postedObjectComesBackFromGet() throws Exception {
        // only a logged-in user may create
        String[] auth = HostHarness.registerUser("starter");

        HostHarness.Response created = HostHarness.post("/ff/resources/People", "{\"clazz\":\"Person\",\"name\":\"Ada\",\"age\":36}", auth);
        assertEquals(created.toString(), 201, created.code);
        String guid = (String) ((Map<String, Object>) json(created).get("result")).get("guid");

        HostHarness.Response fetched = HostHarness.get("/ff/resources/People/" + guid, auth);
        assertEquals(fetched.toString(), 200, fetched.code);
        Map<String, Object> person = ((List<Map<String, Object>>) json(fetched).get("result")).get(0);
        assertEquals("Ada", person.get("name"));
        assertEquals(36, ((Number) person.get("age")).intValue());
        assertEquals(guid, person.get("guid"));
    }
}
