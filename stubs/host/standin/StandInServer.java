/*
 * Stand-in for the company's server (https://api.example/application.php/Home/...) and for the
 * Face++ web API, neither of which can be had here. One small HTTP server on 127.0.0.1 answers
 * both from its data file (stubs/data/server.json) and the files beside it: logins and sessions,
 * logout and its password, the display list, the update, the agreement pages, check-ins by QR
 * code and by face, and Face++ detect and search over the staff's registered faces. The app is
 * pointed at it with the system property curatopad.server (see HttpHelper).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandInServer {
    /** The company's clock, as the app's TimeUtil has it. */
    private static final ZoneId ZONE = ZoneOffset.ofHours(8);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final JsonObject data;
    private final File files;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, LocalDateTime[]> checks = new HashMap<>();
    private final Map<String, Long> faceHashes = new HashMap<>();
    private HttpServer server;

    public StandInServer(JsonObject data, File files) throws IOException {
        this.data = data;
        this.files = files;
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            JsonObject a = account.getAsJsonObject();
            if (a.has("held_by_other_pad") && a.get("held_by_other_pad").getAsBoolean()) {
                sessions.put(UUID.randomUUID().toString(), a.get("account").getAsString());
            }
        }
        for (JsonElement staff : data.getAsJsonArray("staff")) {
            JsonObject s = staff.getAsJsonObject();
            BufferedImage face = ImageIO.read(new File(files, s.get("face").getAsString()));
            faceHashes.put(s.get("id").getAsString(), faceHash(face));
        }
    }

    public static JsonObject readData(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/data/server.json");
        StandInServer server = new StandInServer(readData(dataFile), new File(dataFile.getParentFile(), "files"));
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/files/")) {
            File file = new File(files, path.substring("/files/".length()));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
            }
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject reply;
        int status = 200;
        synchronized (this) {
            String endpoint = path.substring(path.lastIndexOf('/', path.lastIndexOf('/') - 1) + 1);
            switch (endpoint) {
                case "User/login": reply = login(form); break;
                case "User/getAgreement": reply = agreement(base); break;
                case "Version/checkUpdate": reply = update(base); break;
                // Neither Face++ route here reads an api_key or api_secret, whereas Face++ answers
                // a call without valid ones with an authentication error.
                case "v3/detect": reply = detect(form); break;
                case "v3/search": reply = search(form); break;
                default:
                    String account = sessions.get(form.getOrDefault("token", ""));
                    if (!path.startsWith("/application.php/Home/")) {
                        reply = null;
                    } else if (account == null) {
                        reply = fail(2, "登录已失效，请重新登录", "Please log in again");
                    } else {
                        reply = company(endpoint, form, base);
                    }
            }
            if (reply == null) {
                status = 404;
                reply = fail(404, "not found", "not found");
            } else if (reply.has("error_message")) {
                status = 400;
            }
        }
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject company(String endpoint, Map<String, String> form, String base) {
        switch (endpoint) {
            case "User/logout":
                sessions.remove(form.get("token"));
                return ok();
            case "User/checkPassword":
                return company().get("logout_password").getAsString().equals(form.get("password"))
                        ? ok() : fail(3, "密码错误", "Wrong password");
            case "Display/getAllDisplay":
                return display(base);
            case "Clock/scanRecord":
                return scanRecord(form);
            case "Clock/faceRecord":
                return faceRecord(form);
            default:
                return null;
        }
    }

    private JsonObject company() {
        return data.getAsJsonObject("company");
    }

    private JsonObject login(Map<String, String> form) {
        if (!company().get("company_num").getAsString().equals(form.get("company_num"))) {
            return fail(1, "公司编号不存在", "No such company");
        }
        JsonObject account = null;
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject candidate = a.getAsJsonObject();
            if (candidate.get("account").getAsString().equals(form.get("account"))
                    && candidate.get("password").getAsString().equals(form.get("password"))) {
                account = candidate;
            }
        }
        if (account == null) {
            return fail(1, "账号或密码错误", "Wrong account or password");
        }
        String name = account.get("account").getAsString();
        boolean force = !form.getOrDefault("token", "").isEmpty();
        if (sessions.containsValue(name)) {
            if (!force) {
                return fail(4, "该账号已在其他设备登录，是否继续登录？", "This account is in use on another pad. Log in here?");
            }
            sessions.values().removeIf(name::equals);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, name);
        JsonObject reply = ok();
        reply.addProperty("token", token);
        reply.addProperty("is_clock_in", account.get("is_clock_in").getAsInt());
        reply.addProperty("heartbeat_time", data.get("heartbeat_time").getAsString());
        JsonObject info = new JsonObject();
        info.addProperty("company_id", company().get("company_id").getAsString());
        reply.add("info", info);
        return reply;
    }

    private JsonObject agreement(String base) {
        JsonObject info = new JsonObject();
        info.addProperty("agreement_url", base + "/files/" + data.get("agreement").getAsString());
        info.addProperty("privacy_policy_url", base + "/files/" + data.get("privacy").getAsString());
        JsonObject reply = ok();
        reply.add("info", info);
        return reply;
    }

    private JsonObject update(String base) {
        JsonObject reply = data.getAsJsonObject("update").deepCopy();
        reply.addProperty("download_url", base + "/files/" + reply.remove("apk").getAsString());
        reply.addProperty("status", true);
        return reply;
    }

    private JsonObject display(String base) {
        JsonArray info = new JsonArray();
        int order = 0;
        for (JsonElement e : data.getAsJsonArray("display")) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            String file = entry.get("file_name").getAsString();
            entry.addProperty("url", base + "/files/" + file);
            entry.addProperty("order", order++);
            entry.addProperty("size", new File(files, file).length());
            info.add(entry);
        }
        JsonObject reply = ok();
        reply.addProperty("heartbeat_time", data.get("heartbeat_time").getAsLong());
        reply.add("info", info);
        return reply;
    }

    private JsonObject scanRecord(Map<String, String> form) {
        JsonObject staff = findStaff("code", form.get("code"));
        if (staff == null) {
            return fail(4, "无效的二维码", "Invalid code");
        }
        LocalDateTime at;
        try {
            at = LocalDateTime.parse(form.get("time"), DATE_TIME);
        } catch (RuntimeException e) {
            return fail(4, "无效的二维码", "Invalid code");
        }
        long age = Math.abs(java.time.Duration.between(at, LocalDateTime.now(ZONE)).getSeconds());
        if (age > data.get("qr_valid_seconds").getAsLong()) {
            return fail(5, "二维码已过期，请刷新", "The code has expired");
        }
        JsonObject reply = record(staff, at);
        reply.getAsJsonObject("info").getAsJsonObject("attendance_info").addProperty("record_time", at.format(TIME));
        return reply;
    }

    private JsonObject faceRecord(Map<String, String> form) {
        JsonObject staff = findStaff("id", form.get("user_id"));
        if (staff == null) {
            return fail(4, "未找到该员工", "No such staff member");
        }
        LocalDateTime now = LocalDateTime.now(ZONE);
        JsonObject reply = record(staff, now);
        reply.getAsJsonObject("info").getAsJsonObject("attendance_info").addProperty("record_time", now.atZone(ZONE).toEpochSecond());
        return reply;
    }

    /**
     * The first check of a day checks in, later ones check out. Status 1 is on time (in by the
     * duty's start, out from its end), 0 is late or early.
     */
    private JsonObject record(JsonObject staff, LocalDateTime at) {
        String key = staff.get("id").getAsString() + "@" + at.toLocalDate();
        LocalDateTime[] day = checks.get(key);
        if (day == null) {
            day = new LocalDateTime[]{at, null};
            checks.put(key, day);
        } else {
            day[1] = at;
        }
        JsonObject duty = data.getAsJsonObject("duty");
        JsonObject attendance = new JsonObject();
        attendance.addProperty("onDuty", day[0].format(TIME));
        attendance.addProperty("onInfo", day[0].toLocalTime().isAfter(LocalTime.parse(duty.get("on").getAsString())) ? 0 : 1);
        attendance.addProperty("offDuty", day[1] == null ? "" : day[1].format(TIME));
        attendance.addProperty("offInfo", day[1] == null || day[1].toLocalTime().isBefore(LocalTime.parse(duty.get("off").getAsString())) ? 0 : 1);
        JsonObject user = new JsonObject();
        user.addProperty("id", staff.get("id").getAsString());
        user.addProperty("name", staff.get("name").getAsString());
        JsonObject info = new JsonObject();
        info.add("user_info", user);
        info.add("attendance_info", attendance);
        JsonObject reply = ok();
        reply.add("info", info);
        return reply;
    }

    private JsonObject findStaff(String field, String value) {
        for (JsonElement e : data.getAsJsonArray("staff")) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Face++ detect: one face per image, its token the image's 64-bit average hash. */
    private JsonObject detect(Map<String, String> form) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(form.getOrDefault("image_base64", ""))));
        } catch (IllegalArgumentException | IOException e) {
            image = null;
        }
        if (image == null) {
            return facepp("IMAGE_ERROR_UNSUPPORTED_FORMAT: image_base64");
        }
        // Any image that decodes gives exactly one face here, whereas Face++ detect returns an
        // empty faces list when it finds no face and an entry for each face it finds.
        JsonObject face = new JsonObject();
        face.addProperty("face_token", String.format("%016x", faceHash(image)) + UUID.randomUUID().toString().replace("-", "").substring(16));
        JsonArray faces = new JsonArray();
        faces.add(face);
        // The reply lacks the request_id that every Face++ reply carries, and the face lacks its
        // face_rectangle.
        JsonObject reply = new JsonObject();
        reply.addProperty("time_used", 1);
        reply.add("faces", faces);
        return reply;
    }

    /** Face++ search: the registered face nearest the token's, scored by the hashes' agreement. */
    private JsonObject search(Map<String, String> form) {
        if (!company().get("company_id").getAsString().equals(form.get("outer_id"))) {
            return facepp("INVALID_OUTER_ID");
        }
        String token = form.getOrDefault("face_token", "");
        long hash;
        try {
            hash = Long.parseUnsignedLong(token.substring(0, Math.min(16, token.length())), 16);
        } catch (NumberFormatException e) {
            return facepp("INVALID_FACE_TOKEN: " + token);
        }
        String best = null;
        int bestBits = -1;
        for (Map.Entry<String, Long> face : faceHashes.entrySet()) {
            int same = 64 - Long.bitCount(face.getValue() ^ hash);
            if (same > bestBits) {
                best = face.getKey();
                bestBits = same;
            }
        }
        // The reply has no thresholds object, which Face++ search returns beside results.
        JsonArray results = new JsonArray();
        if (best != null) {
            JsonObject result = new JsonObject();
            result.addProperty("user_id", best);
            result.addProperty("confidence", bestBits * 100f / 64);
            results.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("time_used", 1);
        reply.add("results", results);
        return reply;
    }

    /** Each bit: an 8x8 cell of the image at least as bright as the image's mean. */
    static long faceHash(BufferedImage image) {
        double[] cells = new double[64];
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                cells[(y * 8 / h) * 8 + x * 8 / w] += ((rgb >> 16) & 255) * 0.299 + ((rgb >> 8) & 255) * 0.587 + (rgb & 255) * 0.114;
            }
        }
        double mean = 0;
        for (double cell : cells) mean += cell / 64;
        long hash = 0;
        for (int i = 0; i < 64; i++) {
            if (cells[i] >= mean) hash |= 1L << i;
        }
        return hash;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        return reply;
    }

    private static JsonObject fail(int code, String msg, String msgEn) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", false);
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.addProperty("msg_en", msgEn);
        return reply;
    }

    private static JsonObject facepp(String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error_message", error);
        return reply;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
