/*
 * A stand-in for the app's servers (licence/account, maps, cloud POIs, tracks and routes, online
 * AIS, map tiles and the AIS station page), for tests and local runs on 127.0.0.1 only.
 * Plain JDK 17. Run: java stubs/server/standin/StandInServer.java <port> <dataDir>   (port 0 = a free port)
 * In-process: StandInServer s = StandInServer.start(0, dir); s.port(); s.stop();
 * The app reaches it when its default SharedPreferences hold server_url = "http://127.0.0.1:<port>".
 *
 * Everything it answers comes from the data folder, and everything sent to it is stored there:
 *
 * <dataDir>/
 *   users/<email>.json            account: {"email","nombre","telefono","avatar","quota":N,"suspended":false,
 *                                 "groups":[{"_id","grupo","descripcion","avatar"}],"request":"register|change-email"}
 *                                 written (merged) by /usuarios/register and /usuarios/change-email
 *   devices/<email>/<serial>.json a device of that user: {"manufacturer","model","serial"}; auth with del removes one
 *   weblogin/<email>.txt          last QR-login token of that user
 *   pois/<id>.json                cloud POI (CloudPoi keys; backup_id = id), written by /api/send-pois
 *   tracks/<id>.json              cloud track metadata (CloudTrack keys; backup_id = id, color)
 *   downloads/                    everything below is downloadable as GET /<path under dataDir> (also %2F-encoded)
 *     release/ITrip_<MM_YYYY_RR>.apk   app packages; /app/version answers the newest
 *     mapfiles38/<name>.map            charts listed by /api/mapfiles38
 *     tracks/<id>.kmz                  uploaded track files
 *     routes/<set_name>.geojson        route sets, listed by /routes/files, stored by /routes/upload
 *   ais/<mmsi>.json               one vessel: {"ais_position":{AisPosition keys},"ais_static":{AisStatic keys}}
 *   tiles/<z>/<x>/<y>.jpg         tiles for /itrip/256/<z>/<x>/<y>.jpg
 *   station/index.html            AIS station page for GET /?theme=T (station/<T>.html when it exists)
 *
 * The licence server always refuses: auth answers valid 0 for an unknown e-mail, 4 for a suspended
 * account, 2 with the user's devices when they fill the user's "quota", else 3 (registration in process).
 */

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class StandInServer {

    private static final Pattern APK = Pattern.compile("ITrip_(\\d{2})_(\\d{4})(?:_(\\d{2}))?\\.apk");
    private static final Pattern TILE = Pattern.compile("/itrip/256/(\\d+)/(\\d+)/(\\d+)\\.jpg");
    /** Half side, in degrees, of the box around the asked position that online AIS answers. */
    private static final double AIS_RANGE_DEG = 0.5;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path data;
    private final Path downloads;

    private StandInServer(int port, Path dataDir) throws IOException {
        data = dataDir.toAbsolutePath().normalize();
        downloads = data.resolve("downloads");
        Files.createDirectories(downloads);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port, Path dataDir) {
        try {
            return new StandInServer(port, dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: java StandInServer.java <port> <dataDir>");
            System.exit(2);
        }
        StandInServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("listening on 127.0.0.1:" + s.port());
    }

    // ---------------------------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(); // decoded: %2F becomes '/'
            String method = ex.getRequestMethod();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            boolean get = method.equals("GET") || method.equals("HEAD");
            boolean post = method.equals("POST");
            Matcher tile = TILE.matcher(path);
            if (get && tile.matches())
                sendFile(ex, data, data.resolve("tiles").resolve(tile.group(1)).resolve(tile.group(2)).resolve(tile.group(3) + ".jpg"), "image/jpeg");
            else if (get && path.equals("/")) stationPage(ex, q.get("theme"));
            else if (get && path.startsWith("/downloads/")) sendFile(ex, downloads, data.resolve(path.substring(1)).normalize(), "application/octet-stream");
            else synchronized (this) { // the endpoints that read or change the stored data take turns
                if (path.equals("/usuarios/auth") && post) auth(ex, form(bodyText(ex)));
                else if (path.equals("/usuarios/register") && post) register(ex, form(bodyText(ex)));
                else if (path.equals("/usuarios/change-email") && get) changeEmail(ex, q);
                else if (path.equals("/site/qr-login") && get) qrLogin(ex, q);
                else if (path.equals("/app/version") && get) appVersion(ex);
                else if (path.equals("/api/mapfiles38") && get) mapfiles(ex);
                else if (path.equals("/api/pois") && get) searchPois(ex, q);
                else if (path.equals("/api/delete-poi") && get) delete(ex, "pois", q.get("id"), null);
                else if (path.equals("/api/send-pois") && post) sendPois(ex);
                else if (path.equals("/api/upload-track") && post) uploadTrack(ex);
                else if (path.equals("/api/trackfiles") && get) searchTracks(ex, q);
                else if (path.equals("/api/delete-track") && get) delete(ex, "tracks", q.get("id"), "tracks");
                else if (path.equals("/routes/files") && get) routeFiles(ex, q);
                else if (path.equals("/routes/upload") && post) uploadRoute(ex);
                else if (path.equals("/rest/ais") && get) ais(ex, q);
                else send(ex, 404, "text/plain", ("no such endpoint: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (BadRequest e) {
            send(ex, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------------------------- accounts

    /** Always refuses: 0 unknown, 4 suspended, 2 devices at quota, else 3 registration in process. */
    private void auth(HttpExchange ex, Map<String, String> f) throws IOException {
        String email = required(f, "Dispositivo[Dispositivos][email]");
        String del = f.get("del");
        Path devDir = data.resolve("devices").resolve(fileName(email));
        if (del != null && !del.isEmpty()) Files.deleteIfExists(devDir.resolve(fileName(del) + ".json"));
        Path userFile = data.resolve("users").resolve(fileName(email) + ".json");
        Map<String, Object> out = new LinkedHashMap<>();
        if (!Files.exists(userFile)) {
            out.put("valid", 0);
            json(ex, out);
            return;
        }
        Map<String, Object> user = readObject(userFile);
        List<Object> devices = readAll(devDir);
        Object quota = user.get("quota");
        int valid = Boolean.TRUE.equals(user.get("suspended")) ? 4
                : quota instanceof Number && devices.size() >= ((Number) quota).intValue() ? 2 : 3;
        out.put("valid", valid);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("email", user.get("email"));
        u.put("nombre", user.get("nombre"));
        u.put("avatar", user.getOrDefault("avatar", f.get("avatar")));
        out.put("user", u);
        if (valid == 2) out.put("devices", devices);
        out.put("groups", user.getOrDefault("groups", new ArrayList<>()));
        json(ex, out);
    }

    private void register(HttpExchange ex, Map<String, String> f) throws IOException {
        storeUser(required(f, "Usuario[AdmUsuarios][email]"), f.get("Usuario[AdmUsuarios][name]"),
                f.get("Usuario[AdmUsuarios][telefono]"), "register");
        json(ex, Map.of("success", true));
    }

    private void changeEmail(HttpExchange ex, Map<String, String> q) throws IOException {
        storeUser(required(q, "email"), q.get("nombre"), q.get("telefono"), "change-email");
        json(ex, Map.of("success", true));
    }

    private void storeUser(String email, String nombre, String telefono, String request) throws IOException {
        Path file = data.resolve("users").resolve(fileName(email) + ".json");
        Map<String, Object> user = Files.exists(file) ? readObject(file) : new LinkedHashMap<>();
        user.put("email", email);
        user.put("nombre", nombre);
        user.put("telefono", telefono);
        user.put("request", request);
        write(file, Json.write(user));
    }

    private void qrLogin(HttpExchange ex, Map<String, String> q) throws IOException {
        String email = required(q, "email");
        write(data.resolve("weblogin").resolve(fileName(email) + ".txt"), required(q, "token"));
        json(ex, Map.of("success", true));
    }

    // ---------------------------------------------------------------------------------- app and charts

    /** The newest ITrip_MM_YYYY[_RR].apk in downloads/release, compared as YYYYMMRR. */
    private void appVersion(HttpExchange ex) throws IOException {
        String best = null;
        long bestKey = -1;
        for (Path p : list(downloads.resolve("release"))) {
            Matcher m = APK.matcher(p.getFileName().toString());
            if (!m.matches()) continue;
            String rr = m.group(3) == null ? "00" : m.group(3);
            long key = Long.parseLong(m.group(2) + m.group(1) + rr);
            if (key > bestKey) {
                bestKey = key;
                best = m.group(1) + "_" + m.group(2) + (m.group(3) == null ? "" : "_" + rr);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (best != null) out.put("version_name", best);
        json(ex, out);
    }

    private void mapfiles(HttpExchange ex) throws IOException {
        List<Object> files = new ArrayList<>();
        for (Path p : list(downloads.resolve("mapfiles38"))) files.add(fileEntry(p, "downloads/mapfiles38/"));
        json(ex, Map.of("server_mapfiles", files));
    }

    private Map<String, Object> fileEntry(Path p, String webDir) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("basename", p.getFileName().toString());
        m.put("size", Files.size(p));
        m.put("modified", Files.getLastModifiedTime(p).toMillis());
        m.put("weburl", webDir + p.getFileName());
        return m;
    }

    // ---------------------------------------------------------------------------------- cloud POIs and tracks

    /** scope 0: the asker's own private items; any other scope: every item of that scope. */
    private List<Object> search(String folder, Map<String, String> q) throws IOException {
        String email = q.getOrDefault("email", "");
        String pattern = q.getOrDefault("pattern", "").toLowerCase();
        int scope = Integer.parseInt(q.getOrDefault("scope", "0"));
        List<Object> out = new ArrayList<>();
        for (Object o : readAll(data.resolve(folder))) {
            Map<?, ?> item = (Map<?, ?>) o;
            Object s = item.get("scope");
            int itemScope = s instanceof Number ? ((Number) s).intValue() : s == null ? 0 : Integer.parseInt(String.valueOf(s));
            String name = String.valueOf(item.get("name")).toLowerCase();
            if (itemScope == scope && (scope != 0 || email.equals(item.get("email"))) && name.contains(pattern)) out.add(item);
        }
        return out;
    }

    private void searchPois(HttpExchange ex, Map<String, String> q) throws IOException {
        json(ex, search("pois", q));
    }

    private void searchTracks(HttpExchange ex, Map<String, String> q) throws IOException {
        json(ex, search("tracks", q));
    }

    /** Deletes <folder>/<id>.json (and downloads/<files>/<id>.kmz); answers whether it existed. */
    private void delete(HttpExchange ex, String folder, String id, String files) throws IOException {
        int n = Integer.parseInt(requiredValue(id, "id"));
        boolean removed = Files.deleteIfExists(data.resolve(folder).resolve(n + ".json"));
        if (files != null) Files.deleteIfExists(downloads.resolve(files).resolve(n + ".kmz"));
        json(ex, removed);
    }

    /** Body: gzip JSON list of CloudPoi. Each POI with a known backup_id replaces it, the others get a new id. */
    private void sendPois(HttpExchange ex) throws IOException {
        byte[] body = body(ex);
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.equalsIgnoreCase("gzip")) body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
        if (!(parsed instanceof List)) throw new BadRequest("expected a JSON list of POIs");
        Path dir = data.resolve("pois");
        List<Object> synced = new ArrayList<>();
        for (Object o : (List<?>) parsed) {
            @SuppressWarnings("unchecked") Map<String, Object> poi = new LinkedHashMap<>((Map<String, Object>) o);
            int id = idFor(dir, poi.get("backup_id"));
            Object localId = poi.remove("local_id");
            poi.remove("installed");
            poi.put("backup_id", id);
            write(dir.resolve(id + ".json"), Json.write(poi));
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("local_id", localId);
            s.put("sync_id", id);
            synced.add(s);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("message", synced.size() + " POIs stored");
        out.put("sync_pois", synced);
        json(ex, out);
    }

    /** Multipart: file (kmz), name, email, stamp, length, scope, backup_id, color. */
    private void uploadTrack(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(ex);
        Part file = fileOf(parts);
        Path dir = data.resolve("tracks");
        int id = idFor(dir, text(parts, "backup_id"));
        Path kmz = downloads.resolve("tracks").resolve(id + ".kmz");
        Files.createDirectories(kmz.getParent());
        Files.write(kmz, file.data);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("name", text(parts, "name"));
        t.put("stamp", text(parts, "stamp"));
        t.put("email", text(parts, "email"));
        t.put("length", Double.parseDouble(requiredValue(text(parts, "length"), "length")));
        t.put("scope", Integer.parseInt(requiredValue(text(parts, "scope"), "scope")));
        t.put("color", text(parts, "color"));
        t.put("backup_id", id);
        t.putAll(fileEntry(kmz, "downloads/tracks/"));
        write(dir.resolve(id + ".json"), Json.write(t));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("sync_id", id);
        out.put("modified", t.get("modified"));
        json(ex, out);
    }

    /** The given backup id when that item is stored, else one past the highest stored id. */
    private int idFor(Path dir, Object backupId) throws IOException {
        String b = backupId == null ? "" : String.valueOf(backupId).replaceAll("\\.0$", "");
        if (b.matches("\\d+") && Integer.parseInt(b) > 0 && Files.exists(dir.resolve(Integer.parseInt(b) + ".json"))) return Integer.parseInt(b);
        int max = 0;
        for (Path p : list(dir)) {
            String n = p.getFileName().toString().replace(".json", "");
            if (n.matches("\\d+")) max = Math.max(max, Integer.parseInt(n));
        }
        return max + 1;
    }

    // ---------------------------------------------------------------------------------- routes

    /** Route sets in downloads/routes; a set named after an e-mail is listed to that user only. */
    private void routeFiles(HttpExchange ex, Map<String, String> q) throws IOException {
        String email = q.getOrDefault("email", "");
        List<Object> out = new ArrayList<>();
        for (Path p : list(downloads.resolve("routes"))) {
            String name = p.getFileName().toString();
            String set = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            if (set.contains("@") && !set.equals(email)) continue;
            Map<String, Object> m = fileEntry(p, "downloads/routes/");
            m.put("set_name", set);
            out.add(m);
        }
        json(ex, out);
    }

    /** Multipart: a file part (stored under its own file name) and email. */
    private void uploadRoute(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(ex);
        Part file = fileOf(parts);
        String name = Path.of(file.filename.replace('\\', '/')).getFileName().toString();
        Path dest = downloads.resolve("routes").resolve(fileName(name));
        Files.createDirectories(dest.getParent());
        Files.write(dest, file.data);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("modified", Files.getLastModifiedTime(dest).toMillis());
        json(ex, out);
    }

    // ---------------------------------------------------------------------------------- AIS, tiles, station

    /** Vessels from ais/*.json; with latitude and longitude, only those within AIS_RANGE_DEG of it. */
    private void ais(HttpExchange ex, Map<String, String> q) throws IOException {
        String lat = q.get("latitude"), lon = q.get("longitude");
        List<Object> positions = new ArrayList<>(), statics = new ArrayList<>();
        for (Object o : readAll(data.resolve("ais"))) {
            Map<?, ?> vessel = (Map<?, ?>) o;
            Object pos = vessel.get("ais_position");
            if (lat != null && lon != null) {
                if (!(pos instanceof Map)) continue;
                double vLat = Double.parseDouble(String.valueOf(((Map<?, ?>) pos).get("latitude")));
                double vLon = Double.parseDouble(String.valueOf(((Map<?, ?>) pos).get("longitude")));
                if (Math.abs(vLat - Double.parseDouble(lat)) > AIS_RANGE_DEG || Math.abs(vLon - Double.parseDouble(lon)) > AIS_RANGE_DEG) continue;
            }
            if (pos != null) positions.add(pos);
            if (vessel.get("ais_static") != null) statics.add(vessel.get("ais_static"));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ais_position", positions);
        out.put("ais_static", statics);
        json(ex, out);
    }

    private void stationPage(HttpExchange ex, String theme) throws IOException {
        Path dir = data.resolve("station");
        Path themed = theme == null || theme.isEmpty() ? null : dir.resolve(fileName(theme) + ".html");
        sendFile(ex, dir, themed != null && Files.exists(themed) ? themed : dir.resolve("index.html"), "text/html; charset=utf-8");
    }

    // ---------------------------------------------------------------------------------- helpers

    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message); }
    }

    private static final class Part {
        String filename;
        byte[] data;
    }

    private static String required(Map<String, String> m, String key) {
        return requiredValue(m.get(key), key);
    }

    private static String requiredValue(String value, String key) {
        if (value == null || value.isEmpty()) throw new BadRequest("missing " + key);
        return value;
    }

    /** A value sent by the app (e-mail, serial, theme, upload name) used as one file name, as it is. */
    private static String fileName(String value) {
        if (value.isEmpty() || value.equals(".") || value.equals("..") || value.matches(".*[/\\\\\\x00].*"))
            throw new BadRequest("not usable as a file name: " + value);
        return value;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static String bodyText(HttpExchange ex) throws IOException {
        return new String(body(ex), StandardCharsets.UTF_8);
    }

    /** multipart/form-data parts by name. */
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/") || !bm.find()) throw new BadRequest("expected multipart/form-data");
        byte[] body = body(ex);
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headersEnd);
            if (headersEnd < 0 || next < 0) throw new BadRequest("truncated multipart body");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Part part = new Part();
            part.filename = file.find() ? file.group(1) : null;
            int dataEnd = next - 2; // the CRLF before the delimiter
            part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
            if (name.find()) parts.put(name.group(1), part);
            pos = next;
        }
        return parts;
    }

    private static Part fileOf(Map<String, Part> parts) {
        return parts.values().stream().filter(p -> p.filename != null && !p.filename.isEmpty()).findFirst()
                .orElseThrow(() -> new BadRequest("missing file part"));
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : new String(p.data, StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** Every *.json object in a folder, in name order (numeric names in number order). */
    private static List<Object> readAll(Path dir) throws IOException {
        List<Path> files = list(dir).stream().filter(p -> p.toString().endsWith(".json"))
                .sorted(java.util.Comparator.comparing((Path p) -> {
                    String n = p.getFileName().toString(); // numeric names in number order
                    return n.matches("\\d+\\.json") ? String.format("%020d", Long.parseLong(n.replace(".json", ""))) : n;
                })).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Path p : files) out.add(readObject(p));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readObject(Path file) throws IOException {
        Object o = Json.parse(Files.readString(file));
        if (!(o instanceof Map)) throw new IOException(file + " does not hold a JSON object");
        return (Map<String, Object>) o;
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a file; 404 when it is absent or lies outside root. */
    private static void sendFile(HttpExchange ex, Path root, Path file, String type) throws IOException {
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(200, head ? -1 : Files.size(file));
        if (!head) try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v;
            try {
                v = p.value();
            } catch (IndexOutOfBoundsException e) {
                throw new BadRequest("unexpected end of JSON");
            }
            p.ws();
            if (p.i != p.s.length()) throw new BadRequest("trailing characters in JSON at " + p.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new BadRequest("unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new BadRequest("bad JSON object at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new BadRequest("bad JSON array at " + i);
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new BadRequest("bad JSON value at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new BadRequest("expected '" + c + "' in JSON at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else b.append(c);
            }
            i++;
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) b.append(',');
                    write(((List<?>) v).get(k), b);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
