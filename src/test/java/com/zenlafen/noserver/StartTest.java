package com.zenlafen.noserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlafen.core.common.serializer.json.JSONDeserializer;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The host starts the test app (src/test/resources/testapp) and serves it.
 */
public class StartTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(HostHarness.Response response) throws Exception {
        return (Map<String, Object>) new JSONDeserializer().deserialize(response.text());
    }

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
        // only a logged-in user may create; the host serves http, so the client says it came through https
        HostHarness.Response registered = HostHarness.post("/ff/register", "{\"userName\":\"starter" + System.nanoTime() + "\",\"password\":\"Start1Password\",\"email\":\"starter@example.com\"}",
                "X-Forwarded-Protocol", "https");
        assertEquals(registered.toString(), 200, registered.code);
        Map<String, Object> session = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) json(registered).get("result")).get("authResult")).get("session");
        String[] auth = { "X-Ff-Auth-User-Guid", (String) session.get("guid"), "X-Ff-Auth-Session-Id", (String) session.get("sessionId") };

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
