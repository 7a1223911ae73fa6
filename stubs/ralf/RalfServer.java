package ralf;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the event's REST server ("Ralf"), which can't be had here: serves the event of
 * seed.json under /api/v2/event/{slug}/ on 127.0.0.1, keeping changes in memory. It checks
 * passwords and each signed request's Authorization header, pages lists (404 past the end) of the
 * items changed after last_update (owned ones only to their owner), edits persons (409 for another
 * person's e-mail) and teams, and stores and serves photos.
 */
public class RalfServer {

    private static final String ROOT = "/api/v2/event/";
    private static final int PAGE_SIZE = 2;

    private final HttpServer mServer;
    private final JsonObject mSeed;
    private final JsonObject mTables;
    private final Map<String, String> mSecrets = new HashMap<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    // When each changed item changed; seed items date from 1.
    private final Map<JsonObject, Long> mChanges = new IdentityHashMap<>();
    private long mClock = 1;

    public RalfServer(int port) throws IOException {
        mSeed = new JsonParser().parse(new FileReader("stubs/ralf/seed.json")).getAsJsonObject();
        mTables = mSeed.getAsJsonObject("tables");
        for (File photo : new File("stubs/ralf/photos").listFiles()) {
            mPhotos.put(photo.getName(), Files.readAllBytes(photo.toPath()));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(ROOT, this::handle);
        mServer.start();
    }

    /**
     * The base URL for the app's "ralf.url" setting.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + ROOT;
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().substring(ROOT.length()).split("/");
        String route = exchange.getRequestMethod() + " " + (path.length > 1 ? path[1] : "") + " " + path.length;
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + ROOT + path[0] + "/";
        JsonObject request = route.startsWith("PUT") || route.equals("POST login 2") || route.equals("POST person 2")
                ? new JsonParser().parse(text).getAsJsonObject() : null;
        JsonObject answer = new JsonObject();
        answer.addProperty("last_update", mClock);
        String signature = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject me = signature == null ? null : signer(signature, exchange.getRequestMethod() + "\n"
                + base.substring(0, base.indexOf(ROOT)) + exchange.getRequestURI() + "\n" + text);
        JsonObject person = route.matches("\\w+ person [34]") ? find("person", "id", new JsonPrimitive(Long.parseLong(path[2]))) : null;

        if (!path[0].equals(mSeed.get("event").getAsString())) {
            send(exchange, 404, null);
        } else if (route.equals("GET photo 3")) {
            send(exchange, mPhotos.containsKey(path[2]) ? 200 : 404, mPhotos.get(path[2]));
        } else if (route.equals("POST login 2")) {
            person = find("person", "mail", request.get("email"));
            if (person == null || !request.get("password").equals(mSeed.getAsJsonObject("passwords").get(request.get("email").getAsString()))
                    || !person.get("type").equals(request.get("type"))) {
                send(exchange, 401, null);
                return;
            }
            String secret = Long.toHexString(Double.doubleToLongBits(Math.random()));
            mSecrets.put(person.get("mail").getAsString(), secret);
            answer.add("username", person.get("mail"));
            answer.addProperty("authorization", secret);
            answer.add("person", person);
            send(exchange, 200, answer);
        } else if (me == null && (signature != null || !route.equals("GET subevent 2"))) {
            send(exchange, 401, null);
        } else if (route.equals("GET person 4")) {
            answer.add("content", list("hyperlink", "person_id", person, 0));
            send(exchange, 200, answer);
        } else if (route.equals("PUT person 3")) {
            JsonObject owner = find("person", "mail", request.get("email"));
            if (owner != null && owner != person) {
                send(exchange, 409, null);
                return;
            }
            for (String key : new String[]{"name", "info", "job_title", "phone", "is_available_for_meeting", "type"}) {
                person.add(key, request.get(key));
            }
            person.add("mail", request.get("email"));
            person.add("company_name", request.getAsJsonObject("meta").get("company_name"));
            mChanges.put(person, ++mClock);
            send(exchange, 200, new JsonParser().parse("[" + person.get("id") + "]"));
        } else if (route.equals("POST person 2")) {
            person = find("person", "id", request.get("id"));
            person.add("team", request.get("team"));
            mChanges.put(person, ++mClock);
            send(exchange, 200, new JsonParser().parse("[" + person.get("id") + "]"));
        } else if (route.equals("POST person 4") && path[3].equals("image")) {
            String name = "person-" + path[2] + "-" + mPhotos.size() + ".jpg";
            mPhotos.put(name, body);
            person.addProperty("photo", base + "photo/" + name);
            mChanges.put(person, ++mClock);
            answer.add("photo", person.get("photo"));
            send(exchange, 200, answer);
        } else if (route.startsWith("GET ") && route.endsWith(" 2") && mTables.has(path[1]) && !path[1].equals("person")) {
            Map<String, String> query = new HashMap<>();
            for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
                query.put(parameter.split("=")[0], parameter.split("=")[1]);
            }
            int page = Integer.parseInt(query.get("page"));
            String owner = path[1].equals("lead") ? "from_person" : "person_id";
            JsonArray items = list(path[1], owner, me, Long.parseLong(query.get("last_update")));
            if (page > 1 && (page - 1) * PAGE_SIZE >= items.size()) {
                send(exchange, 404, null);
                return;
            }
            JsonArray content = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, items.size()); i++) {
                content.add(items.get(i));
            }
            answer.add("content", new JsonParser().parse(content.toString().replace("\"photo/", "\"" + base + "photo/")));
            send(exchange, 200, answer);
        } else {
            JsonArray errors = new JsonArray();
            errors.add(new JsonPrimitive("no such call: " + route));
            answer.add("errors", errors);
            send(exchange, 200, answer);
        }
    }

    /**
     * The items of the type that have no owner or this one, changed after lastUpdate.
     */
    private JsonArray list(String type, String ownerKey, JsonObject owner, long lastUpdate) {
        JsonArray items = new JsonArray();
        for (JsonElement element : mTables.getAsJsonArray(type)) {
            JsonObject item = element.getAsJsonObject();
            boolean mine = !item.has(ownerKey) || owner != null && item.get(ownerKey).equals(owner.get("id"));
            if (mine && mChanges.getOrDefault(item, 1L) > lastUpdate) {
                items.add(item);
            }
        }
        return items;
    }

    private JsonObject find(String type, String key, JsonElement value) {
        for (JsonElement item : mTables.getAsJsonArray(type)) {
            if (item.getAsJsonObject().get(key).equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The person whose secret made this signature of the request's method, URL and body, or null.
     */
    private JsonObject signer(String signature, String request) {
        String username = signature.substring(0, Math.max(0, signature.lastIndexOf(':')));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecrets.get(username).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String hash = Base64.getEncoder().encodeToString(mac.doFinal(request.getBytes(StandardCharsets.UTF_8)));
            return signature.equals(username + ":" + hash) ? find("person", "mail", new JsonPrimitive(username)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                : answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
