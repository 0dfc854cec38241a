package schoolserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the school's servers: the eClass school-list service (http://schoolapi.example/ and
 * https://app-server.example/, the addresses the app names) and the school's own eclassappapi (the
 * IntranetURL of the school list). Its data (stubs/server/data/*.json, one object per file, under
 * the file's name) is kept in memory, and each reply is computed from it and from what earlier
 * calls changed. One dispatch serves every address: the body's RequestMethod (inside
 * eClassRequest, inside eClassRequestEncrypted, or flat; "PublicKey" for the key exchange) picks
 * the handler that a module's class registered (LoginCalls, ...): a new module's calls go in a class
 * of its own with a static register(SchoolServer) putting its handlers in calls, called by one line
 * in the constructor; its data in stubs/server/data/MODULE.json (data.getJSONObject("MODULE")).
 * Anything else is answered 404 (logged on stderr).
 * Names reach it through the hosts file stubs/hosts; https uses the certificate the build makes
 * into the trust store named by javax.net.ssl.trustStore (see pom.xml).
 */
public class SchoolServer {

    /** Answers one RequestMethod; Req holds the call and the shared toolbox. */
    /** The file at this path of the school's address, or null when the data names none there. */
    public interface Media {
        byte[] at(SchoolServer server, String path) throws JSONException;
    }

    public interface Call {
        JSONObject answer(Req r) throws JSONException;
    }

    static SchoolServer running;

    public final Map<String, Call> calls = new HashMap<>();
    /** Where a GET of a path of the school's address is answered from: the media the data names. */
    public final List<Media> files = new ArrayList<>();
    /** The RequestMethods received, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The data files' objects, by file name (school, ...). */
    public JSONObject data;
    /** SessionID -> UserLogin, opened by Login. */
    public final Map<String, String> sessions = new HashMap<>();
    /** AES passphrases encrypted calls may use -> the SessionID a Login with it opened (null before). */
    public final Map<String, String> keys = new HashMap<>();
    final List<HttpServer> listeners = new ArrayList<>();
    int localPort;

    SchoolServer() throws IOException, JSONException {
        LoginCalls.register(this);
        GroupMessageCalls.register(this);
        MainCalls.register(this);
        PushCalls.register(this);
        PhotoCalls.register(this);
        LeaveCalls.register(this);
        ValriVoCalls.register(this);
        PowerLessonCalls.register(this);
        CalendarCalls.register(this);
        NoticeCalls.register(this);
        reset();
    }

    /** Listens on 127.0.0.1:80 and :443 (TLS): the school-list addresses and http://school.example/. */
    public static synchronized SchoolServer start() throws Exception {
        SchoolServer s = running != null ? running : new SchoolServer();
        if (s.listeners.stream().noneMatch(l -> l.getAddress().getPort() == 80)) {
            s.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            s.listen(https);
        }
        return running = s;
    }

    /**
     * Listens on a free port of 127.0.0.1 only (several test JVMs at once): the school is then at
     * http://school.example:port/, the school-list addresses are not served.
     */
    public static synchronized SchoolServer startLocal() throws Exception {
        SchoolServer s = running != null ? running : new SchoolServer();
        if (s.listeners.isEmpty()) {
            s.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
            s.localPort = s.listeners.get(0).getAddress().getPort();
        }
        return running = s;
    }

    public static synchronized void stop() {
        if (running != null) {
            for (HttpServer l : running.listeners) {
                l.stop(0);
            }
            running = null;
        }
    }

    /** Back to the data files, with no session, key or logged call. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of("stubs/server/data"), "*.json")) {
            for (Path f : files) {
                data.put(f.getFileName().toString().replace(".json", ""), new JSONObject(Files.readString(f)));
            }
        }
        sessions.clear();
        keys.clear();
        log.clear();
    }

    public JSONObject school() throws JSONException {
        return data.getJSONObject("school");
    }

    /** The teacher with this UserLogin, or null. */
    public JSONObject teacher(String login) throws JSONException {
        JSONArray teachers = school().getJSONArray("Teachers");
        for (int i = 0; i < teachers.length(); i++) {
            if (teachers.getJSONObject(i).getString("UserLogin").equals(login)) {
                return teachers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The school's address as this server serves it. */
    public String schoolUrl() throws JSONException {
        URI url = URI.create(school().getJSONObject("School").getString("IntranetURL"));
        return localPort == 0 || listeners.size() > 1 ? url.toString()
                : url.getScheme() + "://" + url.getHost() + ":" + localPort + url.getPath();
    }

    /** Lets encrypted calls use this AES passphrase (what the key exchange would have given). */
    public synchronized void acceptKey(String passphrase) {
        keys.putIfAbsent(passphrase, null);
    }

    synchronized String openSession(String passphrase, String login) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, login);
        if (passphrase != null) {
            keys.put(passphrase, id);
        }
        return id;
    }

    /** The reply to one request body, or null when no handler or key fits it. */
    public synchronized JSONObject answer(JSONObject body) throws JSONException {
        Req r = new Req(this, body);
        log.add(r.method);
        Call call = calls.get(r.method);
        if (call == null) {
            System.err.println("schoolserver: no handler for " + r.method);
            return null;
        }
        JSONObject reply = call.answer(r);
        return r.passphrase == null ? reply
                : new JSONObject().put("eClassResponseEncrypted", Req.encrypt(r.passphrase, reply.toString()));
    }

    void listen(HttpServer server) {
        server.createContext("/", this::exchange);
        server.start();
        listeners.add(server);
    }

    void exchange(HttpExchange x) throws IOException {
        if (x.getRequestMethod().equals("GET")) {
            byte[] file = file(x.getRequestURI().getPath());
            x.sendResponseHeaders(file != null ? 200 : 404, file != null ? file.length : -1);
            try (OutputStream o = x.getResponseBody()) {
                if (file != null) {
                    o.write(file);
                }
            }
            return;
        }
        JSONObject reply;
        try (InputStream in = x.getRequestBody()) {
            reply = answer(new JSONObject(new String(in.readAllBytes(), UTF_8)));
        } catch (JSONException e) {
            e.printStackTrace(); // a body, or data, the call cannot read
            reply = null;
        }
        byte[] body = (reply != null ? reply : new JSONObject()).toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(reply != null ? 200 : 404, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    synchronized byte[] file(String path) {
        try {
            for (Media f : files) {
                byte[] found = f.at(this, path);
                if (found != null) {
                    return found;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** TLS with the key pair the build made; the test JVM trusts the same store. */
    static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }
}
