/*
 * Back-end replacement server: a small working stand-in, written from the app's own calls, for the
 * back-end that can't be had here (hosts backend.example, api.example, health-sync.example,
 * server.example, app.example, and the place suggestions of maps.googleapis.com). JDK only.
 *
 *   java stubs/server/BackendServer.java [port] [keystore.p12] [storepass] [seed-file]
 *   (defaults: 443 target/backend.p12 changeit stubs/server/seed.json)
 *
 * Serves every host from one HTTPS server on 127.0.0.1 (by path). A missing keystore is made with
 * keytool (self-signed, SAN = the host names). The data lives in memory, loaded from the seed file.
 * The installation-key (licence) check, /secretkey/app-key/, always refuses.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class BackendServer {

    static final String HOSTS = "dns:backend.example,dns:api.example,dns:health-sync.example,"
            + "dns:server.example,dns:app.example,dns:maps.googleapis.com";
    static final int PLACE_PAGE = 10, LIST_PAGE = 10, SYNC_PAGE = 50;

    final Map<String, Object> seed;
    final List<Map<String, Object>> users, nations, districts, hospitals, teams, projects, places;
    final Map<String, String> tokens = new HashMap<>(); // token -> username
    final Map<Long, Map<String, Object>> records = new LinkedHashMap<>();
    final Map<Long, Long> updated = new HashMap<>(); // record id -> server time of its last change
    final List<Map<String, Object>> inputs = new ArrayList<>();
    final Map<Long, byte[]> consentImages = new HashMap<>();
    final Map<Long, Long> consentOutbreak = new HashMap<>();
    final long loadedAt = System.currentTimeMillis();
    long nextRecordId = 1, nextInputId = 1, nextConsentId = 1;
    final SecureRandom random = new SecureRandom();

    BackendServer(Map<String, Object> seed) {
        this.seed = seed;
        users = list(seed, "users");
        nations = list(seed, "nations");
        districts = list(seed, "districts");
        hospitals = list(seed, "hospitals");
        teams = list(seed, "teams");
        projects = list(seed, "projects");
        places = list(seed, "places");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File keystore = new File(args.length > 1 ? args[1] : "target/backend.p12");
        char[] pass = (args.length > 2 ? args[2] : "changeit").toCharArray();
        Path seedFile = Path.of(args.length > 3 ? args[3] : "stubs/server/seed.json");

        if (!keystore.exists()) {
            makeKeystore(keystore, new String(pass));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        BackendServer backend = new BackendServer((Map<String, Object>) Json.parse(Files.readString(seedFile)));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + port);
        System.out.flush();
    }

    static void makeKeystore(File keystore, String pass) throws Exception {
        File dir = keystore.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
                "-storetype", "PKCS12", "-validity", "3650", "-storepass", pass, "-keypass", pass,
                "-dname", "CN=backend.example", "-ext", "SAN=" + HOSTS, "-keystore", keystore.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    // ---- HTTP ----

    static final class Req {
        String method, path, host;
        String[] seg;
        Map<String, String> query;
        byte[] body;
        HttpExchange ex;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String contentType() {
            String ct = header("Content-Type");
            return ct == null ? "" : ct;
        }

        Charset charset() {
            Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(contentType());
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        }

        Object json() {
            return Json.parse(new String(body, charset()));
        }

        Map<String, String> form() {
            return decode(new String(body, StandardCharsets.ISO_8859_1), charset());
        }
    }

    record Reply(int code, Object body) {
    }

    static Reply reply(int code, Object body) {
        return new Reply(code, body);
    }

    static Reply detail(int code, String text) {
        return reply(code, obj("detail", text));
    }

    void handle(HttpExchange ex) {
        Reply r;
        try {
            Req q = new Req();
            q.ex = ex;
            q.method = ex.getRequestMethod();
            q.host = ex.getRequestHeaders().getFirst("Host");
            q.path = ex.getRequestURI().getRawPath();
            q.seg = q.path.replaceAll("^/+|/+$", "").split("/+");
            q.query = decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            q.body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(q);
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            r = detail(400, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = detail(500, "Server error");
        }
        System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code());
        try (OutputStream os = ex.getResponseBody()) {
            byte[] out = Json.write(r.body()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.code(), out.length);
            os.write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    Reply route(Req q) {
        String[] s = q.seg;
        String m = q.method;
        String a = s[0], b = s.length > 1 ? s[1] : "", c = s.length > 2 ? s[2] : null;
        boolean get = m.equals("GET"), post = m.equals("POST"), put = m.equals("PUT");
        if (a.equals("secretkey") && b.equals("app-key")) {
            return detail(403, "This installation is not licensed.");
        }
        if (a.equals("api-token-auth") && b.equals("login") && post) {
            return login(q.form());
        }
        // Google's Places web service picks its output format from the last path segment (json or
        // xml). This stub matches any five-segment path under maps by its fourth segment alone and
        // always answers JSON.
        if (a.equals("maps") && s.length == 5 && get) {
            return s[3].equals("autocomplete") ? autocomplete(q.query) : s[3].equals("details") ? placeDetails(q.query)
                    : detail(404, "Not found.");
        }
        if (!a.equals("reports")) {
            return detail(404, "Not found.");
        }
        if ((post || put) && q.contentType().startsWith("multipart/form-data")) {
            return consentImage(q);
        }
        switch (b) {
            case "checkUsername":
                return post ? reply(200, obj("exists", user(q.form().get("username")) != null)) : notAllowed();
            case "myuser":
                return post ? signUp((Map<String, Object>) q.json()) : notAllowed();
            case "antibiotics":
                return get ? antibiotics() : notAllowed();
            case "getNations":
                return get ? places(q, nations, null, 0) : notAllowed();
            case "getDistricts":
                return get ? places(q, districts, "nation", id(c)) : notAllowed();
            case "getHospitals":
                return get ? places(q, hospitals, "district", id(c)) : notAllowed();
            case "getTeams":
                return get ? places(q, teams, "hospital", id(c)) : notAllowed();
            default:
        }
        Map<String, Object> user = authUser(q);
        if (user == null && "input".equals(b) && q.header("Authorization") == null) {
            // the calculator is used without a login too: its inputs come in anonymously
            return post ? saveInput(null, (Map<String, Object>) q.json()) : notAllowed();
        }
        if (user == null) {
            return detail(401, q.header("Authorization") == null ? "Authentication credentials were not provided."
                    : "Invalid token.");
        }
        switch (b) {
            case "getcurrentuserrole":
                return get ? role(user) : notAllowed();
            case "getcurrentuserrecord":
                return get ? userRecord(user) : notAllowed();
            case "getNation":
                return get ? nation(id(c)) : notAllowed();
            case "outbreak":
                if (get && c != null) {
                    Map<String, Object> rec = records.get(id(c));
                    return rec != null && inScope(user, rec) ? reply(200, rec) : detail(404, "Not found.");
                }
                return post || put ? saveFromQueue(user, c, (Map<String, Object>) q.json()) : notAllowed();
            case "v2":
                return post && "updates".equals(c) ? pushVersions(user, (List<Object>) q.json()) : notAllowed();
            case "outbreakbyuser":
                return get ? changedSince(q, user) : notAllowed();
            case "outbreaks":
                return get ? listPage(q.query, user) : notAllowed();
            case "input":
                return post ? saveInput(user, (Map<String, Object>) q.json()) : notAllowed();
            default:
                return detail(404, "Not found.");
        }
    }

    static Reply notAllowed() {
        return detail(405, "Method not allowed.");
    }

    // ---- accounts ----

    Map<String, Object> user(String username) {
        for (Map<String, Object> u : users) {
            if (u.get("username").equals(username)) {
                return u;
            }
        }
        return null;
    }

    Map<String, Object> authUser(Req q) {
        String h = q.header("Authorization");
        return h != null && h.startsWith("Token ") ? user(tokens.get(h.substring(6).trim())) : null;
    }

    Reply login(Map<String, String> form) {
        Map<String, Object> u = user(form.get("username"));
        if (u == null || !Objects.equals(u.get("password"), form.get("password"))) {
            return reply(400, obj("non_field_errors", List.of("Unable to log in with provided credentials.")));
        }
        String token = null;
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(u.get("username"))) {
                token = e.getKey();
            }
        }
        if (token == null) {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            StringBuilder t = new StringBuilder();
            for (byte x : bytes) {
                t.append(String.format("%02x", x));
            }
            token = t.toString();
            tokens.put(token, (String) u.get("username"));
        }
        return reply(200, obj("token", token));
    }

    Reply signUp(Map<String, Object> body) {
        String username = (String) body.get("username"), password = (String) body.get("password");
        if (username == null || username.isBlank() || password == null || password.isEmpty()) {
            return reply(400, obj("detail", "A username and a password are required."));
        }
        Map<String, Object> errors = new LinkedHashMap<>();
        if (user(username) != null) {
            errors.put("username", List.of("Username already exists"));
        }
        if (!list(seed, "signup_keys").contains(body.get("secretKey"))) {
            errors.put("secretKey", List.of("Invalid Secret Key"));
        }
        if (!errors.isEmpty()) {
            return reply(400, errors);
        }
        long id = 1;
        for (Map<String, Object> u : users) {
            id = Math.max(id, n(u.get("id")) + 1);
        }
        Map<String, Object> u = obj("id", id, "username", username, "password", password,
                "name", body.get("name"), "email", body.get("email"), "projects", new ArrayList<>());
        users.add(u);
        return reply(201, obj("id", id, "username", username, "name", u.get("name"), "email", u.get("email")));
    }

    /** The user's permission, with the nation, district and hospital its place lies in. */
    Map<String, Object> permission(Map<String, Object> u) {
        Map<String, Object> role = (Map<String, Object>) u.get("role");
        if (role == null) {
            return null;
        }
        long type = n(role.get("type")), typeId = n(role.get("type_id"));
        long[] place = placeOf(type == 5 ? typeId : 0, type == 4 ? typeId : 0, type == 3 ? typeId : 0,
                type == 2 ? typeId : 0);
        return obj("user_id", u.get("id"), "type", type, "type_id", typeId, "read", n(role.get("read")),
                "write", n(role.get("write")), "role_management", n(role.get("role_management")),
                "research", n(role.get("research")), "modified_date", loadedAt / 1000,
                "hospital", place[1], "district", place[2], "nation", place[3]);
    }

    /** Fills the higher levels {team, hospital, district, nation} from the lowest one given. */
    long[] placeOf(long team, long hospital, long district, long nation) {
        Map<String, Object> t = byId(teams, team);
        if (hospital == 0 && t != null) {
            hospital = n(t.get("hospital"));
        }
        Map<String, Object> h = byId(hospitals, hospital);
        if (district == 0 && h != null) {
            district = n(h.get("district"));
        }
        Map<String, Object> d = byId(districts, district);
        if (nation == 0 && d != null) {
            nation = n(d.get("nation"));
        }
        return new long[]{team, hospital, district, nation};
    }

    Reply role(Map<String, Object> u) {
        Map<String, Object> p = permission(u);
        return p == null ? detail(500, "No role is assigned to this user.") : reply(200, p);
    }

    Reply userRecord(Map<String, Object> u) {
        Map<String, Object> p = permission(u);
        long nation = p == null ? 0 : n(p.get("nation"));
        List<Object> own = (List<Object>) u.get("projects");
        List<Object> projectData = new ArrayList<>();
        for (Map<String, Object> project : projects) {
            if (own.contains(project.get("id"))) {
                projectData.add(project);
            }
        }
        Map<String, Object> record = obj("id", u.get("id"), "username", u.get("username"), "name", u.get("name"),
                "email", u.get("email"), "nation", nation == 0 ? null : nation);
        return reply(200, obj("record_data", record, "project_data", projectData));
    }

    Reply nation(long id) {
        Map<String, Object> n = byId(nations, id);
        return n == null ? detail(404, "Not found.") : reply(200, n);
    }

    // ---- places and guidelines ----

    Reply places(Req q, List<Map<String, Object>> all, String parentKey, long parent) {
        List<Object> children = new ArrayList<>();
        for (Map<String, Object> p : all) {
            if (parentKey == null || n(p.get(parentKey)) == parent) {
                children.add(p);
            }
        }
        return page(q, children, PLACE_PAGE, true);
    }

    /** One page (from 1) of items, with "next" the absolute url of the following page or null. */
    static Reply page(Req q, List<Object> items, int size, boolean withNext) {
        int page = Integer.parseInt(q.query.getOrDefault("page", "1"));
        int from = Math.min(Math.max(page - 1, 0) * size, items.size()), to = Math.min(from + size, items.size());
        Map<String, Object> body = new LinkedHashMap<>();
        if (withNext) {
            String next = null;
            if (to < items.size()) {
                Map<String, String> query = new LinkedHashMap<>(q.query);
                query.put("page", String.valueOf(page + 1));
                StringBuilder url = new StringBuilder("https://" + q.host + q.path);
                char sep = '?';
                for (Map.Entry<String, String> e : query.entrySet()) {
                    url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                            .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
                    sep = '&';
                }
                next = url.toString();
            }
            body.put("count", items.size());
            body.put("next", next);
        }
        body.put("results", new ArrayList<>(items.subList(from, to)));
        return reply(200, body);
    }

    Reply antibiotics() {
        Map<String, Object> a = (Map<String, Object>) seed.get("antibiotics");
        return reply(200, obj("condition", a.get("condition"), "meta_data", a.get("meta_data"),
                "nationMapping", a.get("nationMapping"), "manyToManyMapping", a.get("manyToManyMapping"),
                "lastSyncTime", loadedAt));
    }

    /**
     * Google's autocomplete needs a valid API key, searches all places when no components are
     * given, and answers INVALID_REQUEST without an input. This stub ignores the key and reads
     * components only as a single country:xx filter; without one it matches no seed place and
     * answers ZERO_RESULTS. An empty input matches every place of the country, and each prediction
     * holds only description and place_id.
     */
    Reply autocomplete(Map<String, String> query) {
        String country = query.getOrDefault("components", "").replaceFirst("^country:", "");
        String input = query.getOrDefault("input", "").toLowerCase();
        List<Object> predictions = new ArrayList<>();
        for (Map<String, Object> p : places) {
            if (((String) p.get("country")).equalsIgnoreCase(country)
                    && ((String) p.get("description")).toLowerCase().contains(input)) {
                predictions.add(obj("description", p.get("description"), "place_id", p.get("place_id")));
            }
        }
        return reply(200, obj("predictions", predictions, "status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /**
     * Google's details reply needs an API key and carries many more fields. This stub ignores the
     * key and any fields parameter, and for a known id it returns only geometry.location with the
     * seed's lat and lng, reading the id from place_id or else from placeid.
     */
    Reply placeDetails(Map<String, String> query) {
        String id = query.containsKey("place_id") ? query.get("place_id") : query.get("placeid");
        for (Map<String, Object> p : places) {
            if (p.get("place_id").equals(id)) {
                Map<String, Object> location = obj("lat", p.get("lat"), "lng", p.get("lng"));
                return reply(200, obj("result", obj("geometry", obj("location", location)), "status", "OK"));
            }
        }
        // A request with no id also lands here as NOT_FOUND, where Google answers INVALID_REQUEST
        // for a details request without place_id.
        return reply(200, obj("status", "NOT_FOUND"));
    }

    // ---- patient records ----

    boolean inScope(Map<String, Object> user, Map<String, Object> rec) {
        Map<String, Object> p = permission(user);
        if (p == null || !((List<Object>) user.get("projects")).contains(n(rec.get("projectId")))) {
            return false;
        }
        long id = n(p.get("type_id"));
        switch ((int) n(p.get("type"))) {
            case 1:
                return true;
            case 2:
                return n(rec.get("nationId")) == id;
            case 3:
                return n(rec.get("districtId")) == id;
            case 4:
                return n(rec.get("hospitalId")) == id;
            case 5:
                return n(rec.get("teamId")) == id;
            default:
                return false;
        }
    }

    boolean canWrite(Map<String, Object> user) {
        Map<String, Object> p = permission(user);
        return p != null && n(p.get("write")) == 1;
    }

    /** Stores a record under its id (a new one when id is 0), its places filled from its team. */
    Map<String, Object> store(long id, Map<String, Object> rec) {
        if (id <= 0) {
            id = nextRecordId++;
        }
        long[] place = placeOf(n(rec.get("teamId")), n(rec.get("hospitalId")), n(rec.get("districtId")),
                n(rec.get("nationId")));
        String[] keys = {"teamId", "hospitalId", "districtId", "nationId"};
        for (int i = 1; i < keys.length; i++) {
            if (n(rec.get(keys[i])) == 0 && place[i] != 0) {
                rec.put(keys[i], place[i]);
            }
        }
        rec.put("outbreakId", id);
        records.put(id, rec);
        updated.put(id, System.currentTimeMillis());
        return rec;
    }

    /** A record already created from the same new record (its creation reply was lost), or null. */
    Map<String, Object> sameCreation(Map<String, Object> rec) {
        for (Map<String, Object> r : records.values()) {
            if (rec.get("createdDate") != null && Objects.equals(r.get("createdBy"), rec.get("createdBy"))
                    && Objects.equals(r.get("createdDate"), rec.get("createdDate"))
                    && Objects.equals(r.get("patientId"), rec.get("patientId"))
                    && Objects.equals(r.get("name"), rec.get("name"))) {
                return r;
            }
        }
        return null;
    }

    /** E2: every local version of one record, each a JSON string; the highest serverVersion is kept. */
    Reply pushVersions(Map<String, Object> user, List<Object> versions) {
        if (!canWrite(user)) {
            return detail(403, "You do not have permission to change records.");
        }
        Map<String, Object> newest = null;
        for (Object v : versions) {
            Map<String, Object> rec = (Map<String, Object>) (v instanceof String ? Json.parse((String) v) : v);
            if (newest == null || n(rec.get("serverVersion")) > n(newest.get("serverVersion"))) {
                newest = rec;
            }
        }
        if (newest == null) {
            return detail(400, "No record versions were sent.");
        }
        long id = n(newest.get("outbreakId"));
        if (id > 0) {
            Map<String, Object> old = records.get(id);
            if (old == null) {
                return detail(404, "Not found.");
            }
            if (!inScope(user, old)) {
                return detail(403, "This record is outside your area.");
            }
        } else {
            Map<String, Object> same = sameCreation(newest);
            id = same == null ? 0 : n(same.get("outbreakId"));
        }
        Map<String, Object> saved = store(id, newest);
        return reply(200, obj("outbreakId", saved.get("outbreakId"), "serverVersion", saved.get("serverVersion")));
    }

    /** The offline queue: POST .../outbreak/ creates a record, PUT or POST .../outbreak/<id>/ replaces it. */
    Reply saveFromQueue(Map<String, Object> user, String idText, Map<String, Object> rec) {
        if (!canWrite(user)) {
            return detail(403, "You do not have permission to change records.");
        }
        if (idText == null) {
            Map<String, Object> same = sameCreation(rec);
            if (same != null) {
                return reply(200, same);
            }
            rec.put("serverVersion", Math.max(1, n(rec.get("serverVersion"))));
            return reply(201, store(0, rec));
        }
        long id = id(idText);
        Map<String, Object> old = records.get(id);
        if (old == null) {
            return detail(404, "Not found.");
        }
        if (!inScope(user, old)) {
            return detail(403, "This record is outside your area.");
        }
        rec.put("serverVersion", n(old.get("serverVersion")) + 1);
        return reply(200, store(id, rec));
    }

    /** E3: the records in the user's area and project changed on this server since from_date. */
    Reply changedSince(Req q, Map<String, Object> user) {
        long from = Long.parseLong(q.query.getOrDefault("from_date", "0"));
        long project = Long.parseLong(q.query.getOrDefault("projectId", "0"));
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> rec : records.values()) {
            long id = n(rec.get("outbreakId"));
            if (updated.get(id) >= from && inScope(user, rec) && (project == 0 || n(rec.get("projectId")) == project)) {
                ids.add(id);
            }
        }
        ids.sort(Comparator.comparing((Long id) -> updated.get(id)).thenComparing(id -> id));
        List<Object> found = new ArrayList<>();
        for (Long id : ids) {
            found.add(records.get(id));
        }
        return page(q, found, SYNC_PAGE, true);
    }

    /** E4: a page of the list screens' server rows (records last modified up to tillDate). */
    Reply listPage(Map<String, String> query, Map<String, Object> user) {
        long project = Long.parseLong(query.getOrDefault("projectId", "0"));
        long till = Long.parseLong(query.getOrDefault("tillDate", String.valueOf(Long.MAX_VALUE)));
        String search = query.getOrDefault("search", "").trim().toLowerCase();
        String date = query.get("date"), discharge = query.get("discharge");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> rec : records.values()) {
            Long left = time(leftTime(rec)), arrived = time(rec.get("patientAdmittedTime"));
            boolean matches = !Boolean.TRUE.equals(rec.get("isDeleted")) && inScope(user, rec)
                    && (project == 0 || n(rec.get("projectId")) == project)
                    && modified(rec) <= till
                    && (discharge == null || Boolean.parseBoolean(discharge) == (left != null))
                    && (search.isEmpty() || contains(rec.get("name"), search) || contains(rec.get("patientId"), search))
                    && (date == null || (!"true".equals(discharge) && date.equals(day(arrived)))
                    || (!"false".equals(discharge) && date.equals(day(left))));
            if (matches) {
                found.add(rec);
            }
        }
        Comparator<Map<String, Object>> order = Comparator.comparing(r -> -modified(r));
        String orderBy = query.getOrDefault("orderBy", "");
        if (orderBy.equals("dehydration_danger")) {
            order = Comparator.comparing((Map<String, Object> r) -> -n(r.get("dehydrationStatus"))).thenComparing(order);
        } else if (orderBy.equals("discharge__left_time")) {
            order = Comparator.comparing((Map<String, Object> r) -> {
                Long left = time(leftTime(r));
                return left == null ? Long.MAX_VALUE : -left;
            }).thenComparing(order);
        }
        found.sort(order.thenComparing(r -> -n(r.get("outbreakId"))));
        Req q = new Req();
        q.query = query;
        return page(q, new ArrayList<>(found), LIST_PAGE, false);
    }

    long modified(Map<String, Object> rec) {
        Long t = time(rec.get("modifiedDate"));
        return t != null ? t : updated.get(n(rec.get("outbreakId")));
    }

    static Object leftTime(Map<String, Object> rec) {
        Object d = rec.get("discharge");
        return d instanceof Map ? ((Map<String, Object>) d).get("leftTime") : null;
    }

    static boolean contains(Object field, String text) {
        return field instanceof String && ((String) field).toLowerCase().contains(text);
    }

    Reply saveInput(Map<String, Object> user, Map<String, Object> input) {
        input.put("id", nextInputId++);
        input.put("user", user == null ? null : user.get("username"));
        inputs.add(input);
        return reply(201, input);
    }

    /** A consent image: multipart parts consent_image (the file) and outbreak_id. */
    Reply consentImage(Req q) {
        if (authUser(q) == null) {
            return detail(401, "Invalid token.");
        }
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(q.contentType());
        if (!bm.find()) {
            return detail(400, "No multipart boundary.");
        }
        Map<String, byte[]> parts = new HashMap<>();
        String all = new String(q.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (name.find()) {
                String content = part.substring(end + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        byte[] image = parts.get("consent_image"), outbreak = parts.get("outbreak_id");
        long outbreakId = outbreak == null ? 0 : Long.parseLong(new String(outbreak, StandardCharsets.UTF_8).trim());
        if (image == null || image.length == 0 || !records.containsKey(outbreakId)) {
            return detail(400, "A consent image and the id of a stored record are required.");
        }
        long id = nextConsentId++;
        consentImages.put(id, image);
        consentOutbreak.put(id, outbreakId);
        return reply(201, obj("id", id, "outbreak_id", outbreakId, "size", image.length));
    }

    // ---- small helpers ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static <T> List<T> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? new ArrayList<>() : (List<T>) v;
    }

    static Map<String, Object> byId(List<Map<String, Object>> items, long id) {
        for (Map<String, Object> item : items) {
            if (n(item.get("id")) == id) {
                return item;
            }
        }
        return null;
    }

    static long n(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : v instanceof String ? Long.parseLong((String) v) : 0;
    }

    static long id(String text) {
        if (text == null) {
            throw new IllegalArgumentException("an id is missing");
        }
        return Long.parseLong(text);
    }

    static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** Milliseconds of a time as the app writes it ("yyyy-MM-dd'T'HH:mm:ssZ"), ISO text or a number. */
    static Long time(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (!(v instanceof String)) {
            return null;
        }
        for (DateTimeFormatter f : new DateTimeFormatter[]{APP_TIME, DateTimeFormatter.ISO_OFFSET_DATE_TIME}) {
            try {
                return OffsetDateTime.parse((String) v, f).toInstant().toEpochMilli();
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    static String day(Long millis) {
        return millis == null ? null : LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toString();
    }

    static Map<String, String> decode(String text, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String kv : text.split("&")) {
                int e = kv.indexOf('=');
                m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), cs),
                        e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), cs));
            }
        }
        return m;
    }

    /** A tiny JSON reader (objects as LinkedHashMap, arrays as ArrayList, integers as Long) and writer. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) {
                throw new IllegalArgumentException("JSON: trailing text at " + p.i);
            }
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        boolean take(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!take(c)) {
                throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
            }
        }

        Object value() {
            ws();
            if (i >= s.length()) {
                throw new IllegalArgumentException("JSON: value expected at " + i);
            }
            char c = s.charAt(i);
            if (take('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!take('}')) {
                    do {
                        ws();
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    } while (take(','));
                    expect('}');
                }
                return m;
            }
            if (take('[')) {
                List<Object> l = new ArrayList<>();
                if (!take(']')) {
                    do {
                        l.add(value());
                    } while (take(','));
                    expect(']');
                }
                return l;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
            }
            try {
                return Long.parseLong(num);
            } catch (NumberFormatException e) {
                return Double.parseDouble(num);
            }
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw new IllegalArgumentException("JSON: string expected at " + i);
            }
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    switch (c) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> {
                            b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                        default -> b.append(c);
                    }
                } else {
                    b.append(c);
                }
            }
            i++;
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else if (v instanceof Map) {
                char sep = '{';
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    b.append(sep);
                    write(b, e.getKey());
                    b.append(':');
                    write(b, e.getValue());
                    sep = ',';
                }
                b.append(sep == '{' ? "{}" : "}");
            } else if (v instanceof Collection) {
                char sep = '[';
                for (Object o : (Collection<Object>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ',';
                }
                b.append(sep == '[' ? "[]" : "]");
            } else if (v instanceof Double && !Double.isFinite((Double) v)) {
                b.append("null");
            } else {
                b.append(v);
            }
        }
    }
}
