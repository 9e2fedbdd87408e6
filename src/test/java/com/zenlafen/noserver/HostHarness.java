package com.zenlafen.noserver;

import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.common.serializer.json.JSONDeserializer;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Starts the stand-in host once per JVM on a free port with the test app (src/test/resources/testapp), shared by all
 * test classes, and sends it HTTP requests. The tests run with the test app folder as working directory (surefire
 * workingDirectory), because the script engine resolves scripts from ".".
 */
public final class HostHarness {

    public static final String APP_NAME = "testapp";

    private static Host host;
    /**
     * HTTP/1.1 is pinned, so the client never attempts an HTTP/2 upgrade on plain http.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private HostHarness() {
    }

    /**
     * Synchronized, so concurrent callers start only one host. The host stays up for the rest of
     * the JVM.
     */
    public static synchronized Host host() throws Exception {
        if (host == null) {
            File appDir = new File(".").getCanonicalFile();
            // Scripts resolve from ".", so any other working directory is refused up front.
            if (!new File(appDir, "application.ffdl").exists()) {
                throw new IllegalStateException("Tests must run in src/test/resources/testapp (surefire workingDirectory), not in " + appDir);
            }
            // Port 0 lets the host pick a free port. request() reads the actual one through
            // getPort().
            host = Host.start(appDir, APP_NAME, 0);
        }
        return host;
    }

    /**
     * A host of its own in another JVM, for an app that the shared host can't be (the module keeps one app per JVM): it
     * serves a new app folder whose application.ffdl is the given FFDL.
     */
    public static final class OwnHost implements AutoCloseable {
        private final Process process;
        /** http://localhost:&lt;port&gt;/&lt;appName&gt; */
        public final String url;

        public OwnHost(String appName, String ffdl) throws Exception {
            File appDir = Files.createTempDirectory(appName).toFile();
            Files.writeString(new File(appDir, "application.ffdl").toPath(), ffdl);
            // Runs the same java binary and class path with arguments ".", "0" and the app name.
            // The working directory is the new folder, so "." is that folder. stderr is merged so
            // only one stream has to be read.
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                    Host.class.getName(), ".", "0", appName).directory(appDir).redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = output.readLine();
            // Reads until the line announcing the URL. readLine returns null if the process ends
            // first.
            while (line != null && !line.contains(" at http://")) {
                line = output.readLine();
            }
            if (line == null) {
                throw new IllegalStateException("the host of " + appName + " stopped before it served");
            }
            url = line.substring(line.indexOf("http://"), line.length() - 1);
            // Without a reader the host could block once the pipe buffer fills.
            new Thread(() -> output.lines().count()).start(); // reads the host's console so that it never blocks on it
        }

        public Response request(String method, String path, byte[] body, String... headers) throws Exception {
            return send(URI.create(url + path), method, body, headers);
        }

        @Override
        public void close() {
            // destroy() only requests termination and does not wait for the process to exit.
            process.destroy();
        }
    }

    public static final class Response {
        public final int code;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Response(HttpResponse<byte[]> response) {
            this.code = response.statusCode();
            this.headers = response.headers().map();
            this.body = response.body();
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            // Header names match case-insensitively. Only the first value is returned, or null if
            // the header is absent.
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name)).map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }

        @Override
        public String toString() {
            return code + " " + text();
        }
    }

    /** The system user's Basic authorization headers (the password is the test app's SystemUserPassword). */
    public static final String[] SYSTEM = { "Authorization", "Basic " + Base64.getEncoder().encodeToString("system:Test1Password".getBytes(StandardCharsets.UTF_8)),
            "X-Forwarded-Protocol", "https" };

    /** The response body as a JSON object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> json(Response response) throws Exception {
        return (Map<String, Object>) new JSONDeserializer().deserialize(response.text());
    }

    /** Registers a new user (name made unique) with password Test1Password and returns its X-Ff-Auth-* headers. */
    @SuppressWarnings("unchecked")
    public static String[] registerUser(String namePrefix) throws Exception {
        // The nanoTime suffix keeps names unique across tests and runs. The request is sent as if
        // it came over HTTPS.
        Response registered = post("/ff/register", "{\"userName\":\"" + namePrefix + System.nanoTime() + "\",\"password\":\"Test1Password\",\"email\":\"user@example.com\"}",
                "X-Forwarded-Protocol", "https");
        if (registered.code != 200) {
            throw new IllegalStateException("register: " + registered);
        }
        Map<String, Object> session = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) json(registered).get("result")).get("authResult")).get("session");
        // Returned as flat name, value pairs. auth[1] is the user guid, which tests use in filters
        // and ACLs.
        return new String[] { "X-Ff-Auth-User-Guid", (String) session.get("guid"), "X-Ff-Auth-Session-Id", (String) session.get("sessionId") };
    }

    /** POSTs FFDL to /ff/metadata as {"ffdl": ...}; headers are name, value pairs (e.g. SYSTEM). */
    public static Response ffdl(String ffdl, String... headers) throws Exception {
        // The FFDL is serialized as a JSON string, so its quotes and line breaks are escaped.
        return post("/ff/metadata", "{\"ffdl\":" + SerializerFactory.get("application/json").serialize(ffdl) + "}", headers);
    }

    /** The system user runs "SET name value"; fails unless it answers 200 with no FFDL errors (an empty result list). */
    public static void setting(String name, String value) throws Exception {
        Response set = ffdl("SET " + name + " " + value, SYSTEM);
        // Passes only on an empty list: a null or missing result fails too.
        if (set.code != 200 || !List.of().equals(json(set).get("result"))) {
            throw new AssertionError("SET " + name + " " + value + ": " + set);
        }
    }

    /** The first result object: the result list's first element, or the result map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> result(Response response) throws Exception {
        Object result = json(response).get("result");
        // An empty result list throws rather than returning null.
        return result instanceof List ? ((List<Map<String, Object>>) result).get(0) : (Map<String, Object>) result;
    }

    /** POSTs body to path as auth; fails unless 201, and returns the created object's result map. */
    public static Map<String, Object> create(String path, String body, String... auth) throws Exception {
        Response created = post(path, body, auth);
        if (created.code != 201) {
            throw new AssertionError("create in " + path + ": expected 201, got " + created);
        }
        return result(created);
    }

    /** GETs path as auth; fails unless 200, and returns the result list. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(String path, String... auth) throws Exception {
        Response got = get(path, auth);
        if (got.code != 200) {
            throw new AssertionError("list " + path + ": expected 200, got " + got);
        }
        return (List<Map<String, Object>>) json(got).get("result");
    }

    /** The member's value in each object, numbers as int. */
    public static List<Object> values(List<Map<String, Object>> objects, String member) {
        List<Object> values = new ArrayList<Object>();
        for (Map<String, Object> object : objects) {
            // Numbers become int so they compare equal to Integer literals. A larger long would be
            // truncated.
            values.add(object.get(member) instanceof Number ? ((Number) object.get(member)).intValue() : object.get(member));
        }
        return values;
    }

    /** The names of the objects that path lists (spaces and brackets in the path are encoded). */
    public static Set<Object> names(String path, String... auth) throws Exception {
        // A TreeSet collapses duplicates and equals any Set with the same names, whatever its
        // order.
        return new TreeSet<Object>(values(list(path.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D"), auth), "name"));
    }

    /** Sends a request to /&lt;app&gt;&lt;path&gt;; headers are name, value pairs; body may be null. */
    public static Response request(String method, String path, byte[] body, String... headers) throws Exception {
        // The first request starts the shared host.
        return send(URI.create("http://localhost:" + host().getPort() + "/" + APP_NAME + path), method, body, headers);
    }

    private static Response send(URI uri, String method, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // headers must alternate name and value. An odd count throws.
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return new Response(CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray()));
    }

    public static Response get(String path, String... headers) throws Exception {
        return request("GET", path, null, headers);
    }

    public static Response delete(String path, String... headers) throws Exception {
        return request("DELETE", path, null, headers);
    }

    /** POSTs a JSON body. */
    public static Response post(String path, String json, String... headers) throws Exception {
        // Content-Type comes first, followed by the caller's headers.
        return request("POST", path, json.getBytes(StandardCharsets.UTF_8), withJson(headers));
    }

    /** PUTs a JSON body. */
    public static Response put(String path, String json, String... headers) throws Exception {
        return request("PUT", path, json.getBytes(StandardCharsets.UTF_8), withJson(headers));
    }

    private static String[] withJson(String... headers) {
        String[] all = new String[headers.length + 2];
        all[0] = "Content-Type";
        all[1] = "application/json";
        System.arraycopy(headers, 0, all, 2, headers.length);
        return all;
    }
}
