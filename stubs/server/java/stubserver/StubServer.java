package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in (stubs/) for the app's web service: answers the JSON POST operations under /apiBe/ and serves
 * the media files under /media/, on 127.0.0.1. The data (data/data.json, one GeoJSON per path in
 * data/paths/, media in data/media/) is read at start and only changed in memory.
 */
public class StubServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final HttpServer server;
    private final File dataDir;
    private final JsonObject data;
    private final JsonArray joinRequests = new JsonArray();
    private final JsonArray extensionRequests = new JsonArray();
    private int nextMessageId;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        try (Reader r = Files.newBufferedReader(new File(this.dataDir, "data.json").toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (String pathId : data.getAsJsonObject("wallMessages").keySet())
            for (JsonElement m : data.getAsJsonObject("wallMessages").getAsJsonArray(pathId))
                nextMessageId = Math.max(nextMessageId, Integer.parseInt(str(m.getAsJsonObject(), "idWallMessage")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(port, dataDir);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        System.out.println(start(port, dir).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/apiBe/")) {
                JsonObject req;
                try (InputStream in = ex.getRequestBody()) {
                    req = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    send(ex, 200, "application/json", ko("KO", "Bad request"));
                    return;
                }
                String op = path.substring("/apiBe/".length());
                if (op.equals("getZip")) {
                    getZip(ex, req);
                    return;
                }
                JsonObject reply = operation(op, req);
                if (reply == null)
                    send(ex, 404, "application/json", ko("KO", "Unknown operation " + op));
                else
                    send(ex, 200, "application/json", reply);
            } else if ("GET".equals(ex.getRequestMethod())) {
                File media = new File(dataDir, "media").getCanonicalFile();
                File f = new File(dataDir, path).getCanonicalFile();
                if (f.isFile() && f.getPath().startsWith(media.getPath() + File.separator))
                    send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
                else
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", ko("KO", "Server error"));
        } finally {
            ex.close();
        }
    }

    private JsonObject operation(String op, JsonObject req) {
        JsonObject user = userByToken(str(req, "api_token"));
        switch (op) {
            case "userLogin":
            case "userLoginFast": {
                JsonObject u = userByEmail(str(req, "account"));
                if (u == null || !str(u, "password").equals(str(req, "password")))
                    return ko("KO", "Wrong e-mail or password");
                return login(u);
            }
            case "userLoginFB": {
                String fbtoken = str(req, "fbtoken");
                if (fbtoken == null || fbtoken.isEmpty())
                    return ko("KO", "Social token missing");
                for (JsonElement e : data.getAsJsonArray("users"))
                    if (fbtoken.equals(str(e.getAsJsonObject(), "socialToken")))
                        return login(e.getAsJsonObject());
                JsonObject code = freeCode("membershipCodes", str(req, "code"));
                if (code == null)
                    return ko("KO", "A valid membership code is needed to sign up");
                JsonObject u = newUser(code, "", "", "Social runner", "it-IT");
                u.addProperty("socialToken", fbtoken);
                return login(u);
            }
            case "userRegister": {
                String account = str(req, "account");
                String password = str(req, "password");
                JsonObject code = freeCode("membershipCodes", str(req, "code"));
                if (code == null)
                    return ko("KO", "Membership code not valid");
                if (!isEmail(account) || password == null || password.isEmpty())
                    return ko("KO", "E-mail and password are required");
                if (userByEmail(account) != null)
                    return ko("KO", "E-mail already registered");
                String language = str(req, "language");
                newUser(code, account, password, str(req, "nickname"), language == null ? "it-IT" : language);
                return ok();
            }
            case "checkCodeAvailable":
                return freeCode("membershipCodes", str(req, "code")) != null ? ok() : ko("KO", "Code not available");
            case "requestJoin":
                if (!isEmail(str(req, "email")))
                    return ko("KO", "E-mail not valid");
                joinRequests.add(str(req, "email"));
                return ok();
            case "requestExtension": {
                JsonObject u = userByEmail(str(req, "account"));
                if (u == null || !str(u, "password").equals(str(req, "password")))
                    return ko("KO", "Wrong e-mail or password");
                extensionRequests.add(str(u, "userId"));
                return ok();
            }
            case "activateBoostCode": {
                if (user == null)
                    return ko("KO", "Not logged in");
                JsonObject code = freeCode("boostCodes", str(req, "code"));
                if (code == null)
                    return ko("KO", "Boost code not valid");
                JsonObject profile = user.getAsJsonObject("profile");
                LocalDate from = LocalDate.parse(str(profile, "dateTo"), DATE);
                if (from.isBefore(LocalDate.now()))
                    from = LocalDate.now();
                profile.addProperty("dateTo", from.plusDays(code.get("days").getAsInt()).format(DATE));
                code.addProperty("used", true);
                return ok();
            }
            case "saveProfileQuestions":
                if (user == null || !str(user, "userId").equals(str(req, "userId")))
                    return ko("KO", "Not logged in");
                JsonObject answers = req.deepCopy();
                answers.remove("api_token");
                user.add("questions", answers);
                return ok();
            case "socialShare":
                if (user == null)
                    return ko("KO", "Not logged in");
                user.addProperty("shares", user.has("shares") ? user.get("shares").getAsInt() + 1 : 1);
                return ok();
            case "pathCompleted":
                if (user == null)
                    return ko("KO", "Not logged in");
                if (path(str(req, "path_id")) == null)
                    return ko("KO", "Unknown path");
                records(user, "completedPaths").add(str(req, "path_id"));
                return ok();
            case "setPurchased":
                if (user == null || !str(user, "userId").equals(str(req, "userId")))
                    return ko("KO", "Not logged in");
                if (!req.has("purchase") || !req.get("purchase").isJsonArray())
                    return ko("KO", "Purchase list missing");
                records(user, "purchases").addAll(req.getAsJsonArray("purchase"));
                return ok();
            case "getProfile":
                if (user == null || !str(user, "userId").equals(str(req, "userId")))
                    return ko("KO", "Not logged in");
                return profileReply(user);
            case "saveProfile": {
                if (user == null || !str(user, "userId").equals(str(req, "userId")))
                    return ko("KO", "Not logged in");
                String email = str(req, "email");
                JsonObject other = userByEmail(email);
                if (!isEmail(email) || (other != null && other != user))
                    return ko("KO", "E-mail not valid or already used");
                JsonObject profile = user.getAsJsonObject("profile");
                for (String k : new String[]{"nickName", "email", "gender", "language", "um", "city", "codePromotion"})
                    if (req.has(k))
                        profile.addProperty(k, str(req, k));
                for (String k : new String[]{"level", "flagTester"})
                    if (req.has(k))
                        profile.addProperty(k, req.get(k).getAsInt());
                return ok();
            }
            case "getCategories": {
                JsonArray list = new JsonArray();
                String type = str(req, "type");
                for (JsonElement e : data.getAsJsonArray("categories"))
                    if (type == null || type.equals(str(e.getAsJsonObject(), "type")))
                        list.add(pick(e.getAsJsonObject(), "idCategory", "categoryName", "categoryDescription"));
                JsonObject reply = ok();
                reply.add("Categories", list);
                return reply;
            }
            case "getCities": {
                String categoryId = str(req, "categoryId");
                List<JsonObject> cities = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("cities"))
                    if (categoryId == null || has(e.getAsJsonObject().getAsJsonArray("categoryIds"), categoryId))
                        cities.add(e.getAsJsonObject());
                return citiesReply(cities, allPaths(), false);
            }
            case "getCity": {
                JsonObject city = city(str(req, "idCity"));
                if (city == null)
                    return ko("KO", "Unknown city");
                return citiesReply(List.of(city), allPaths(), true);
            }
            case "getCityNearest": {
                Double lat = num(req, "lat"), lon = num(req, "lon");
                if (lat == null || lon == null)
                    return ko("KO", "Position missing");
                JsonObject best = null;
                for (JsonElement e : data.getAsJsonArray("cities")) {
                    JsonObject c = e.getAsJsonObject();
                    if (best == null || km(lat, lon, c, "lat", "lon") < km(lat, lon, best, "lat", "lon"))
                        best = c;
                }
                return citiesReply(List.of(best), allPaths(), true);
            }
            case "getPaths": {
                String cityId = str(req, "cityId");
                List<String> tags = new ArrayList<>();
                if (req.has("tags") && req.get("tags").isJsonArray())
                    for (JsonElement t : req.getAsJsonArray("tags"))
                        tags.add(str(t.getAsJsonObject(), "tagId"));
                JsonArray list = new JsonArray();
                for (JsonObject p : allPaths()) {
                    boolean tagged = tags.isEmpty();
                    for (String t : tags)
                        tagged |= has(p.getAsJsonArray("tags"), t);
                    if (str(p, "cityId").equals(cityId) && tagged)
                        list.add(pathReply(p, num(req, "lat"), num(req, "lon")));
                }
                JsonObject reply = ok();
                reply.add("Paths", list);
                return reply;
            }
            case "getPath": {
                JsonObject p = path(str(req, "pathId"));
                if (p == null)
                    return ko("KO", "Unknown path");
                JsonObject reply = ok();
                reply.add("Paths", new JsonArray());
                reply.getAsJsonArray("Paths").add(pathReply(p, num(req, "lat"), num(req, "lon")));
                return reply;
            }
            case "getPathNearest": {
                Double lat = num(req, "lat"), lon = num(req, "lon");
                if (lat == null || lon == null)
                    return ko("KO", "Position missing");
                JsonObject best = null;
                for (JsonObject p : allPaths())
                    if (best == null || km(lat, lon, p, "pathLat", "pathLng") < km(lat, lon, best, "pathLat", "pathLng"))
                        best = p;
                JsonObject reply = ok();
                reply.add("Paths", new JsonArray());
                reply.getAsJsonArray("Paths").add(pathReply(best, lat, lon));
                return reply;
            }
            case "getWallMessages": {
                String pathId = str(req, "pathId");
                if (path(pathId) == null)
                    return ko("KO", "Unknown path");
                JsonObject reply = ok();
                reply.add("WallMessages", messages(pathId).deepCopy());
                return reply;
            }
            case "sendWallMessage": {
                if (user == null || !str(user, "userId").equals(str(req, "userId")))
                    return ko("KO", "Not logged in");
                String pathId = str(req, "pathId");
                String text = str(req, "text");
                if (path(pathId) == null)
                    return ko("KO", "Unknown path");
                if (text == null || text.trim().isEmpty())
                    return ko("KO", "Empty message");
                JsonObject m = new JsonObject();
                m.addProperty("idWallMessage", String.valueOf(++nextMessageId));
                m.addProperty("wallMessageText", text);
                m.addProperty("wallMessageUserName", str(user.getAsJsonObject("profile"), "nickName"));
                m.addProperty("wallMessageUserId", str(user, "userId"));
                m.addProperty("wallMessageUserBanned", "0");
                m.addProperty("wallMessageBanned", "0");
                m.addProperty("wallMessageApproved", "1");
                messages(pathId).add(m);
                return ok();
            }
            case "getOffline": {
                if (user == null)
                    return ko("KO", "Not logged in");
                List<JsonObject> paths = new ArrayList<>();
                try {
                    for (JsonElement id : JsonParser.parseString(str(req, "pathList")).getAsJsonArray())
                        if (path(id.getAsString()) != null)
                            paths.add(path(id.getAsString()));
                } catch (RuntimeException e) {
                    return ko("KO", "pathList not valid");
                }
                List<JsonObject> cities = new ArrayList<>();
                for (JsonObject p : paths)
                    if (!cities.contains(city(str(p, "cityId"))))
                        cities.add(city(str(p, "cityId")));
                JsonObject reply = citiesReply(cities, paths, true);
                reply.add("Paths", new JsonArray());
                for (JsonObject p : paths)
                    reply.getAsJsonArray("Paths").add(pathReply(p, null, null));
                return reply;
            }
            default:
                return null;
        }
    }

    /** Answers the path's package: <id>/<id>.json and <id>/<each media file the GeoJSON names>. */
    private void getZip(HttpExchange ex, JsonObject req) throws IOException {
        JsonObject user = userByToken(str(req, "api_token"));
        String pathId = str(req, "pathId");
        if (user == null || !active(user)) {
            send(ex, 403, "application/json", ko("KO", "No active membership"));
            return;
        }
        if (path(pathId) == null) {
            send(ex, 404, "application/json", ko("KO", "Unknown path"));
            return;
        }
        byte[] json = Files.readAllBytes(new File(dataDir, "paths/" + pathId + ".json").toPath());
        JsonObject geo = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> files = new ArrayList<>();
        List<JsonArray> mediaLists = new ArrayList<>();
        mediaLists.add(geo.getAsJsonObject("properties").getAsJsonArray("media"));
        for (JsonElement f : geo.getAsJsonArray("features")) {
            JsonObject props = f.getAsJsonObject().getAsJsonObject("properties");
            if (props != null && props.has("media"))
                mediaLists.add(props.getAsJsonArray("media"));
        }
        for (JsonArray list : mediaLists)
            for (JsonElement m : list) {
                String name = str(m.getAsJsonObject(), "filename").replaceFirst("^/", "");
                if (!files.contains(name))
                    files.add(name);
            }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(pathId + "/" + pathId + ".json"));
            zip.write(json);
            for (String name : files) {
                zip.putNextEntry(new ZipEntry(pathId + "/" + name));
                zip.write(Files.readAllBytes(new File(dataDir, "media/" + name).toPath()));
            }
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private JsonObject login(JsonObject u) {
        if (!active(u))
            return ko("S1", "Your membership expired on " + str(u.getAsJsonObject("profile"), "dateTo"));
        return profileReply(u);
    }

    private JsonObject profileReply(JsonObject u) {
        JsonObject reply = ok();
        reply.addProperty("userId", str(u, "userId"));
        reply.addProperty("token", str(u, "token"));
        reply.add("profile", u.getAsJsonObject("profile").deepCopy());
        reply.add("labels", new JsonObject());
        return reply;
    }

    /** Creates a user whose membership runs for the code's days from today, and uses the code up. */
    private JsonObject newUser(JsonObject code, String email, String password, String nickName, String language) {
        JsonArray users = data.getAsJsonArray("users");
        int id = 0;
        for (JsonElement e : users)
            id = Math.max(id, Integer.parseInt(str(e.getAsJsonObject(), "userId")));
        JsonObject u = new JsonObject();
        u.addProperty("userId", String.valueOf(id + 1));
        u.addProperty("token", "tok-" + (id + 1) + "-" + UUID.randomUUID().toString().substring(0, 8));
        u.addProperty("password", password);
        JsonObject p = new JsonObject();
        p.addProperty("nickName", nickName == null ? "" : nickName);
        p.addProperty("email", email);
        p.addProperty("gender", "");
        p.addProperty("language", language);
        p.addProperty("um", "km");
        p.addProperty("level", 1);
        p.addProperty("city", "");
        p.addProperty("flagTester", 0);
        p.addProperty("profileStatus", "0");
        p.addProperty("activeOrderId", "");
        p.addProperty("codePromotion", "");
        p.addProperty("dateTo", LocalDate.now().plusDays(code.get("days").getAsInt()).format(DATE));
        u.add("profile", p);
        users.add(u);
        code.addProperty("used", true);
        return u;
    }

    /** City replies with cityRoutes counted over the given paths, and the Tags of those paths when asked. */
    private JsonObject citiesReply(List<JsonObject> cities, List<JsonObject> paths, boolean withTags) {
        JsonArray list = new JsonArray();
        List<String> tagIds = new ArrayList<>();
        for (JsonObject c : cities) {
            JsonObject city = pick(c, "idCity", "cityName", "cityDescription");
            int routes = 0;
            for (JsonObject p : paths)
                if (str(p, "cityId").equals(str(c, "idCity"))) {
                    routes++;
                    for (JsonElement t : p.getAsJsonArray("tags"))
                        if (!tagIds.contains(t.getAsString()))
                            tagIds.add(t.getAsString());
                }
            city.addProperty("cityRoutes", routes);
            city.add("images", c.get("images").deepCopy());
            list.add(city);
        }
        JsonObject reply = ok();
        reply.add("Cities", list);
        if (withTags) {
            JsonArray tags = new JsonArray();
            for (JsonElement t : data.getAsJsonArray("tags"))
                if (tagIds.contains(str(t.getAsJsonObject(), "ID_TAG")))
                    tags.add(t.deepCopy());
            reply.add("Tags", tags);
        }
        return reply;
    }

    /** The path's PathFull keys and images, with pathDistance in km from lat/lon to its start ("0" without a position). */
    private JsonObject pathReply(JsonObject p, Double lat, Double lon) {
        JsonObject reply = p.deepCopy();
        reply.remove("tags");
        reply.addProperty("pathDistance", lat == null || lon == null ? "0"
                : String.format(Locale.US, "%.3f", km(lat, lon, p, "pathLat", "pathLng")));
        return reply;
    }

    private JsonArray messages(String pathId) {
        JsonObject all = data.getAsJsonObject("wallMessages");
        if (!all.has(pathId))
            all.add(pathId, new JsonArray());
        return all.getAsJsonArray(pathId);
    }

    private static JsonArray records(JsonObject user, String key) {
        if (!user.has(key))
            user.add(key, new JsonArray());
        return user.getAsJsonArray(key);
    }

    private JsonObject freeCode(String list, String code) {
        for (JsonElement e : data.getAsJsonArray(list))
            if (str(e.getAsJsonObject(), "code").equals(code) && !e.getAsJsonObject().get("used").getAsBoolean())
                return e.getAsJsonObject();
        return null;
    }

    private boolean active(JsonObject user) {
        return !LocalDate.parse(str(user.getAsJsonObject("profile"), "dateTo"), DATE).isBefore(LocalDate.now());
    }

    private JsonObject userByToken(String token) {
        for (JsonElement e : data.getAsJsonArray("users"))
            if (str(e.getAsJsonObject(), "token").equals(token))
                return e.getAsJsonObject();
        return null;
    }

    private JsonObject userByEmail(String email) {
        if (email == null || email.isEmpty())
            return null;
        for (JsonElement e : data.getAsJsonArray("users"))
            if (str(e.getAsJsonObject().getAsJsonObject("profile"), "email").equalsIgnoreCase(email))
                return e.getAsJsonObject();
        return null;
    }

    private List<JsonObject> allPaths() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("paths"))
            list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject path(String id) {
        for (JsonObject p : allPaths())
            if (str(p, "idPath").equals(id))
                return p;
        return null;
    }

    private JsonObject city(String id) {
        for (JsonElement e : data.getAsJsonArray("cities"))
            if (str(e.getAsJsonObject(), "idCity").equals(id))
                return e.getAsJsonObject();
        return null;
    }

    private static boolean has(JsonArray list, String value) {
        for (JsonElement e : list)
            if (e.getAsString().equals(value))
                return true;
        return false;
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Great-circle distance in km from lat/lon to the point held in o under the two keys. */
    private static double km(double lat, double lon, JsonObject o, String latKey, String lonKey) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(o.get(latKey).getAsDouble());
        double dLa = la2 - la1, dLo = Math.toRadians(o.get(lonKey).getAsDouble() - lon);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys)
            r.add(k, o.get(k).deepCopy());
        return r;
    }

    /** A primitive value as a string (numbers included); null when absent or JSON null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Double num(JsonObject o, String key) {
        try {
            String s = str(o, key);
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        return o;
    }

    private static JsonObject ko(String status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        return o;
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, JsonObject body) throws IOException {
        send(ex, code, type + "; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
