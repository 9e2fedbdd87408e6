package com.zenlafen.noserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zenlafen.noserver.HostHarness.json;

import com.zenlafen.core.host.Host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
    public void appThatFailsToLoadAnswersWithTheLoadError() throws Exception {
        // a host of its own: the module keeps one app per JVM
        File appDir = Files.createTempDirectory("badapp").toFile();
        Files.writeString(new File(appDir, "application.ffdl").toPath(), "SET SystemUserPassword short\n");
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                Host.class.getName(), ".", "0", "badapp").directory(appDir).redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = output.readLine();
            while (line != null && !line.contains(" at http://")) {
                line = output.readLine();
            }
            assertNotNull("the host stopped", line);
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(line.substring(line.indexOf("http://")) + "ff/heartbeat")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(500, response.statusCode());
            assertTrue(response.body(), response.body().contains("The application has not initialized correctly") && response.body().contains("SystemUserPassword"));
        } finally {
            process.destroy();
        }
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
