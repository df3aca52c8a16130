/*
 * STAND-IN: a small working replacement for the app's content server, which cannot be had here.
 * It is not part of the app. It runs on the JDK's HTTP server on 127.0.0.1, answers the `tipo`
 * requests of ServerManager, DownloadItem and MapArchive in the formats ResponseBuffer parses
 * (XML `respuesta`/`param` answers; binary answers with the cr-response-* headers, resumed from
 * `posicion`), and serves database files it builds from the readable SQL in its data folder
 * (stubs/server/data). Every answer is computed from the request, its own state and that data.
 * It knows no redeem code or purchase unless a caller registers one, and grants no licence: getApp
 * always answers expire 0 (a stand-in for a licence check always refuses).
 * Start: see README.md ("Content server stand-in").
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.sqlite.Function;

public class ContentServer {

    // tipo values of the guide download steps, as DownloadItem names them
    public static final String GUIDE_ARCHIVE = "updateInfoGuide";
    public static final String GUIDE_DOWNLOAD = "downloadGuide";
    public static final String GUIDE_CONFIRM = "downloadOkGuide";
    public static final String GUIDE_PACKAGES = "updatePackagesGuide";
    public static final String GUIDE_MAP = "getMapGuide";
    public static final String GUIDE_INFO = "installGuide";

    // server error codes (`cod` of a failed answer, cr-response-error of a binary one)
    public static final int ERR_UNKNOWN_INSTALL = 2;
    public static final int ERR_UNKNOWN_CODE = 3;
    public static final int ERR_UNKNOWN_TIPO = 5;
    public static final int ERR_UNKNOWN_USER = 11;
    public static final int ERR_BAD_PASSWORD = 12;
    public static final int ERR_BAD_COOKIE = 14;
    public static final int ERR_SESSION = 15;
    public static final int ERR_GUIDE = 21;
    public static final int ERR_UNPAID = 22;
    public static final int ERR_REDEEM_INVALID = 43;
    public static final int ERR_REDEEM_USED = 44;

    private static final String COOKIE = "CSSESSION";

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final HttpServer http;
    private final File workDir;
    private final AtomicInteger counter = new AtomicInteger(1000);

    private final File catalogFile;
    private final File newsFile;
    private final Map<Integer, File> guideFiles = new HashMap<>();
    private final Map<Integer, File> mapFiles = new HashMap<>();
    private final Map<String, String> catalogParams;
    private final Map<String, String> newsParams;
    private final Map<Integer, Map<String, Object>> guides = new HashMap<>();
    private final Map<String, Map<String, Object>> packages = new HashMap<>();

    // state made by the requests and by callers' registrations
    private final Map<String, String> installs = new HashMap<>();        // install id -> app id
    private final Map<String, User> users = new HashMap<>();             // user id -> user
    private final Map<String, File> downloads = new HashMap<>();         // download code -> file
    private final Map<String, String> redeemCodes = new HashMap<>();     // code -> package id
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, Set<String>> purchases = new HashMap<>(); // user id -> package ids
    private final List<String> usageLogs = new ArrayList<>();
    private final List<String> confirmed = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>(); // tipo -> its last request
    private volatile long cutAfter = -1;

    static final class User {
        final String id;
        final String login;
        final String pass;
        final String cod;

        User(String id, String login, String pass, String cod) {
            this.id = id;
            this.login = login;
            this.pass = pass;
            this.cod = cod;
        }
    }

    static final class Answer {
        final Map<String, String> params = new LinkedHashMap<>();
        int code = 0;
        File file;

        Answer put(String key, Object value) {
            params.put(key, String.valueOf(value));
            return this;
        }

        static Answer fail(int code) {
            Answer answer = new Answer();
            answer.code = code;
            return answer;
        }
    }

    private ContentServer(int port, File dataDir, File workDir) throws IOException, SQLException {
        this.workDir = workDir;
        workDir.mkdirs();
        catalogFile = build(new File(dataDir, "catalog.sql"), new File(workDir, "datosProyectos.db"));
        newsFile = build(new File(dataDir, "news.sql"), new File(workDir, "datosActualidad.db"));
        catalogParams = readParams(catalogFile);
        newsParams = readParams(newsFile);
        for (Map<String, Object> row : query(catalogFile, "SELECT * FROM Senda")) {
            int id = ((Number) row.get("id_senda")).intValue();
            guides.put(id, row);
            guideFiles.put(id, build(new File(dataDir, "guide_" + id + ".sql"), new File(workDir, "guide_" + id + ".db")));
            int map = ((Number) row.get("map")).intValue();
            if (map >= 0 && !mapFiles.containsKey(map))
                mapFiles.put(map, build(new File(dataDir, "map_" + map + ".sql"),
                        new File(workDir, "datosCarto" + (map == 0 ? "" : String.valueOf(map)) + ".db")));
        }
        for (Map<String, Object> row : query(catalogFile, "SELECT * FROM paquetes"))
            packages.put(String.valueOf(row.get("paqueteId")), row);

        http = bind(port);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
    }

    /** A port just given up by an earlier run may take a moment to be free again. */
    private static HttpServer bind(int port) throws IOException {
        for (int attempt = 0; ; attempt++)
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (attempt >= 50)
                    throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
    }

    /** Builds the data into workDir and listens on 127.0.0.1:port. */
    public static ContentServer start(int port, File dataDir, File workDir) throws IOException, SQLException {
        ContentServer server = new ContentServer(port, dataDir, workDir);
        server.http.start();
        return server;
    }

    /** Listens at the port of the plist's server entry, with the project's data folder. */
    public static ContentServer startFromPlist(File projectDir, File workDir) throws IOException, SQLException {
        return start(plistPort(projectDir), new File(projectDir, "stubs/server/data"), workDir);
    }

    /** The port the server entry of res/raw/app_data.plist names (its "port", or its 127.0.0.1 URL). */
    public static int plistPort(File projectDir) throws IOException {
        String plist = new String(Files.readAllBytes(new File(projectDir, "src/main/res/raw/app_data.plist").toPath()),
                StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("<key>port</key>\\s*<integer>(\\d+)</integer>").matcher(plist);
        if (!matcher.find()) {
            matcher = Pattern.compile("<key>url</key>\\s*<string>[a-z]+://127\\.0\\.0\\.1:(\\d+)").matcher(plist);
            if (!matcher.find())
                throw new IOException("no server port in app_data.plist");
        }
        return Integer.parseInt(matcher.group(1));
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        File project = new File(".").getAbsoluteFile();
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : plistPort(project);
        File work = Files.createTempDirectory("content-server").toFile();
        ContentServer server = start(port, new File(project, "stubs/server/data"), work);
        System.out.println("Content server stand-in on http://127.0.0.1:" + server.getPort() + "/ (data in " + work + ")");
        // serves until the process is stopped (Ctrl-C)
        Thread.currentThread().join();
    }

    // ---- registrations a caller (a test) makes; none exist otherwise ----

    public synchronized void registerRedeemCode(String code, String packageId) {
        redeemCodes.put(code, packageId);
    }

    public synchronized void registerPurchase(String userId, String packageId) {
        purchases.computeIfAbsent(userId, k -> new HashSet<>()).add(packageId);
    }

    public synchronized void registerUser(String login, String pass) {
        String id = String.valueOf(counter.incrementAndGet());
        users.put(id, new User(id, login, pass, code("u" + id)));
    }

    /** Cuts the next binary answer after this many bytes (an interrupted transfer). */
    public void cutNextTransferAfter(long bytes) {
        cutAfter = bytes;
    }

    /** Publishes the same catalog as the next data version. */
    public synchronized void publishCatalog() throws SQLException {
        try (Connection conn = connect(catalogFile.getAbsolutePath())) {
            setTimestamp(conn, catalogParams, String.valueOf(getDataVersion() + 1));
        }
    }

    /** Publishes one more news item, a day after the newest; the news timestamp moves to its date. */
    public synchronized void publishNews(String title, String text) throws SQLException {
        long date = getNewsTimestamp() + 86400;
        try (Connection conn = connect(newsFile.getAbsolutePath())) {
            registerFunctions(conn);
            try (java.sql.PreparedStatement insert = conn.prepareStatement(
                    "INSERT INTO news (title, text, image, link, date) VALUES (?, ?, image_png(320, 200, '2e86c1'), '', ?)")) {
                insert.setString(1, title);
                insert.setString(2, text);
                insert.setLong(3, date);
                insert.executeUpdate();
            }
            setTimestamp(conn, newsParams, String.valueOf(date));
        }
    }

    /** Moves a served database's params timestamp (its version) and the copy of it that answers read. */
    private static void setTimestamp(Connection conn, Map<String, String> params, String value) throws SQLException {
        try (java.sql.PreparedStatement stamp = conn.prepareStatement("UPDATE params SET value = ? WHERE key = 'timestamp'")) {
            stamp.setString(1, value);
            stamp.executeUpdate();
        }
        params.put("timestamp", value);
    }

    // ---- what it saw ----

    public synchronized List<String> getUsageLogs() {
        return new ArrayList<>(usageLogs);
    }

    /** One line per request: its tipo and, for binary answers, the offset it resumed from. */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(log);
    }

    /** The parameters of the last request of that tipo (null if none came). */
    public synchronized Map<String, String> getLastParams(String tipo) {
        return lastParams.get(tipo);
    }

    public synchronized List<String> getConfirmed() {
        return new ArrayList<>(confirmed);
    }

    public int getDataVersion() {
        return Integer.parseInt(catalogParams.get("timestamp"));
    }

    public long getNewsTimestamp() {
        return Long.parseLong(newsParams.get("timestamp"));
    }

    public File getCatalogFile() {
        return catalogFile;
    }

    public File getGuideFile(int guideId) {
        return guideFiles.get(guideId);
    }

    public File getMapFile(int mapId) {
        return mapFiles.get(mapId);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = readParams(exchange);
            String path = exchange.getRequestURI().getPath();
            String tipo = params.getOrDefault("tipo", "");
            Answer answer;
            boolean binary;
            synchronized (this) {
                if (path.contains("/maps/") && tipo.isEmpty()) {
                    // MapArchive fetches the address getMapGuide gave, with posicion only
                    binary = true;
                    answer = mapFile(path.substring(path.lastIndexOf('/') + 1));
                } else {
                    binary = tipo.startsWith("download") && !tipo.startsWith("downloadOk");
                    answer = answer(tipo, params, exchange);
                }
                log.add(tipo.isEmpty() ? path : tipo);
                lastParams.put(tipo, params);
            }
            if (binary && !sendBinary(exchange, answer, parseLong(params.get("posicion"), 0)))
                // a cut transfer: the connection drops without ending the body, as a network
                // failure mid-download does
                throw new IOException("transfer cut");
            if (!binary)
                sendText(exchange, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private Answer answer(String tipo, Map<String, String> p, HttpExchange exchange) {
        switch (tipo) {
            case "getApp":
                return getApp(p, exchange);
            case "loginUser":
                return loginUser(p, exchange);
            case "checkServerData":
                return checkServerData(p);
            case "updateInfoData":
                return updateInfoData(p);
            case "updateInfoNews":
                return updateInfoNews(p);
            case "downloadData":
            case "downloadNews":
            case GUIDE_DOWNLOAD:
                return download(p);
            case "downloadOkNews":
            case GUIDE_CONFIRM:
                return confirm(p);
            case "consumeRedeemCode":
                return consumeRedeemCode(p);
            case GUIDE_ARCHIVE:
                return guideArchive(p);
            case GUIDE_PACKAGES:
                return guidePackages(p);
            case GUIDE_MAP:
                return guideMap(p);
            case GUIDE_INFO:
                return guideInfo(p);
            default:
                return Answer.fail(ERR_UNKNOWN_TIPO);
        }
    }

    private Answer getApp(Map<String, String> p, HttpExchange exchange) {
        String id = p.getOrDefault("id", "0");
        String appId = p.getOrDefault("idApp", "");
        if (!installs.containsKey(id)) {
            id = String.valueOf(counter.incrementAndGet());
            installs.put(id, appId);
        }
        newSession(exchange);
        return new Answer().put("id", id)
                .put("version", p.getOrDefault("appVersion", "1.0"))
                .put("versionData", getDataVersion())
                .put("expire", 0.0);
    }

    private Answer loginUser(Map<String, String> p, HttpExchange exchange) {
        String install = p.getOrDefault("id", "0");
        if (!installs.containsKey(install))
            return Answer.fail(ERR_UNKNOWN_INSTALL);
        User user;
        if (p.containsKey("user")) {
            user = users.get(p.get("user"));
            if (user == null)
                return Answer.fail(ERR_BAD_COOKIE);
            if (!user.cod.equals(p.get("cod")))
                return Answer.fail(ERR_SESSION);
        } else {
            String login = p.getOrDefault("login", "");
            user = null;
            for (User known : users.values())
                if (!login.isEmpty() && known.login.equals(login))
                    user = known;
            if (user == null && !login.isEmpty())
                return Answer.fail(ERR_UNKNOWN_USER);
            if (user != null && !user.pass.equals(p.getOrDefault("pass", "")))
                return Answer.fail(ERR_BAD_PASSWORD);
            if (user == null) {
                // no login: an anonymous user of this install
                String id = String.valueOf(counter.incrementAndGet());
                user = new User(id, "", "", code("u" + id));
                users.put(id, user);
            }
        }
        String session = newSession(exchange);
        return new Answer().put("idUser", user.id)
                .put("login", user.login)
                .put("cod", user.cod)
                .put("install_code", code(session))
                .put("purchases", String.join(",", purchasesOf(user.id)));
    }

    private Answer checkServerData(Map<String, String> p) {
        if (!installs.containsKey(p.getOrDefault("id", "0")))
            return Answer.fail(ERR_UNKNOWN_INSTALL);
        Answer answer = new Answer();
        if (p.containsKey("data")) {
            usageLogs.add(p.get("data"));
            answer.put("data", 1);
        }
        int local = (int) parseLong(p.get("versionData"), 0);
        return answer.put("versionData", getDataVersion())
                .put("compatibleData", (local > 0) ? 1 : 0)
                .put("timestampNews", (double) getNewsTimestamp());
    }

    private Answer updateInfoData(Map<String, String> p) {
        if (!installs.containsKey(p.getOrDefault("id", "0")))
            return Answer.fail(ERR_UNKNOWN_INSTALL);
        // The stand-in keeps one version: every update is the whole catalog file.
        if (parseLong(p.get("toDataVersion"), -1) != getDataVersion())
            return Answer.fail(ERR_UNKNOWN_CODE);
        return offer("p" + getDataVersion(), catalogFile);
    }

    private Answer updateInfoNews(Map<String, String> p) {
        if (!installs.containsKey(p.getOrDefault("id", "0")))
            return Answer.fail(ERR_UNKNOWN_INSTALL);
        long from = parseLong(p.get("fromTimeStamp"), 0);
        if (from <= 0)
            return offer("n" + getNewsTimestamp(), newsFile);
        // from an earlier timestamp: only the news dated after it
        try {
            File delta = new File(workDir, "news_" + from + "_" + counter.incrementAndGet() + ".db");
            try (Connection conn = connect(newsFile.getAbsolutePath());
                 Statement statement = conn.createStatement()) {
                statement.executeUpdate("VACUUM INTO '" + delta.getAbsolutePath().replace("'", "''") + "'");
            }
            try (Connection conn = connect(delta.getAbsolutePath());
                 java.sql.PreparedStatement statement = conn.prepareStatement("DELETE FROM news WHERE date <= ?")) {
                statement.setLong(1, from);
                statement.executeUpdate();
            }
            return offer("n" + getNewsTimestamp(), delta).put("isFullVersion", 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private Answer offer(String prefix, File file) {
        String code = prefix + "_" + counter.incrementAndGet();
        downloads.put(code, file);
        return new Answer().put("codDescarga", code).put("tamDescarga", file.length()).put("isFullVersion", 1);
    }

    private Answer download(Map<String, String> p) {
        File file = downloads.get(p.getOrDefault("codDescarga", ""));
        if (file == null)
            return Answer.fail(ERR_UNKNOWN_CODE);
        Answer answer = new Answer();
        answer.file = file;
        return answer;
    }

    private Answer confirm(Map<String, String> p) {
        String code = p.getOrDefault("codDescarga", "");
        if (!downloads.containsKey(code))
            return Answer.fail(ERR_UNKNOWN_CODE);
        confirmed.add(code);
        return new Answer().put("codDescarga", code);
    }

    private Answer consumeRedeemCode(Map<String, String> p) {
        String code = p.getOrDefault("redeem_code", "");
        String userId = p.getOrDefault("idUser", "");
        if (!users.containsKey(userId))
            return Answer.fail(ERR_UNKNOWN_USER);
        if (usedCodes.contains(code))
            return Answer.fail(ERR_REDEEM_USED);
        String packageId = redeemCodes.get(code);
        if (packageId == null)
            return Answer.fail(ERR_REDEEM_INVALID);
        usedCodes.add(code);
        registerPurchase(userId, packageId);
        return new Answer().put("message", "Código canjeado: " + packages.get(packageId).get("nombre"))
                .put("idUser", userId)
                .put("purchases", String.join(",", purchasesOf(userId)));
    }

    /** The user's session of a guide request: 0 when its idUser and cod match a login. */
    private int checkUser(Map<String, String> p) {
        if (!installs.containsKey(p.getOrDefault("id", "0")))
            return ERR_UNKNOWN_INSTALL;
        User user = users.get(p.getOrDefault("idUser", ""));
        return (user != null && user.cod.equals(p.get("cod"))) ? 0 : ERR_SESSION;
    }

    private Answer guideArchive(Map<String, String> p) {
        int error = checkUser(p);
        if (error != 0)
            return Answer.fail(error);
        Map<String, Object> guide = guides.get((int) parseLong(p.get("idGuia"), -1));
        if (guide == null)
            return Answer.fail(ERR_GUIDE);
        String paid = String.valueOf(guide.get("paqueteId"));
        if (!paid.isEmpty() && !purchasesOf(p.get("idUser")).contains(paid))
            return Answer.fail(ERR_UNPAID);
        int id = ((Number) guide.get("id_senda")).intValue();
        Map<String, String> params;
        try {
            params = readParams(guideFiles.get(id));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // the stand-in serves whole guides: every archive is a full version
        return offer("g" + id + "v" + params.get("dataVersion"), guideFiles.get(id))
                .put("idGuia", id)
                .put("dataVersion", params.get("dataVersion"))
                .put("timeStamp", Double.parseDouble(params.get("timestamp")))
                .put("map", params.get("map"))
                .put("mapFile", 0);
    }

    private Answer guidePackages(Map<String, String> p) {
        int error = checkUser(p);
        if (error != 0)
            return Answer.fail(error);
        Map<String, Object> guide = guides.get((int) parseLong(p.get("idGuia"), -1));
        if (guide == null)
            return Answer.fail(ERR_GUIDE);
        return new Answer().put("idGuia", guide.get("id_senda")).put("packages", guide.get("paqueteId"));
    }

    private Answer guideMap(Map<String, String> p) {
        Map<String, Object> guide = guides.get((int) parseLong(p.get("idGuia"), -1));
        if (guide == null || !mapFiles.containsKey(((Number) guide.get("map")).intValue()))
            return Answer.fail(ERR_GUIDE);
        return new Answer().put("urlMap", "/maps/" + mapFiles.get(((Number) guide.get("map")).intValue()).getName());
    }

    private Answer guideInfo(Map<String, String> p) {
        int error = checkUser(p);
        if (error != 0)
            return Answer.fail(error);
        Map<String, Object> guide = guides.get((int) parseLong(p.get("idGuia"), -1));
        if (guide == null)
            return Answer.fail(ERR_GUIDE);
        return new Answer().put("idGuia", guide.get("id_senda"))
                .put("nombre", guide.get("nombre"))
                .put("dataVersion", guide.get("dataVersion"));
    }

    private Answer mapFile(String name) {
        for (File file : mapFiles.values())
            if (file.getName().equals(name)) {
                Answer answer = new Answer();
                answer.file = file;
                return answer;
            }
        return Answer.fail(ERR_UNKNOWN_CODE);
    }

    private Set<String> purchasesOf(String userId) {
        return purchases.getOrDefault(userId, Collections.emptySet());
    }

    private String newSession(HttpExchange exchange) {
        String session = Long.toHexString(System.nanoTime()) + counter.incrementAndGet();
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        return session;
    }

    private static String code(String seed) {
        return Integer.toHexString((seed + "#stand-in").hashCode());
    }

    // ---- wire formats ----

    private void sendText(HttpExchange exchange, Answer answer) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<respuesta value=\"").append(answer.code == 0 ? 1 : 0).append("\">\n");
        if (answer.code != 0)
            answer.params.put("cod", String.valueOf(answer.code));
        for (Map.Entry<String, String> param : answer.params.entrySet())
            xml.append("  <param id=\"").append(escape(param.getKey())).append("\" value=\"")
                    .append(escape(param.getValue())).append("\"/>\n");
        xml.append("</respuesta>\n");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** False when the transfer was cut short (cutNextTransferAfter). */
    private boolean sendBinary(HttpExchange exchange, Answer answer, long offset) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (answer.code != 0 || answer.file == null || offset > answer.file.length()) {
            // errors carry no body: ResponseBuffer opens no output for them
            exchange.getResponseHeaders().set("cr-response-error", String.valueOf(answer.code != 0 ? answer.code : ERR_UNKNOWN_CODE));
            exchange.sendResponseHeaders(200, -1);
            return true;
        }
        long size = answer.file.length() - offset;
        exchange.getResponseHeaders().set("cr-response-error", "0");
        exchange.getResponseHeaders().set("cr-response-valid", "1");
        exchange.getResponseHeaders().set("cr-response-offset", String.valueOf(offset));
        exchange.getResponseHeaders().set("cr-response-size", String.valueOf(size));
        synchronized (this) {
            log.add("offset " + offset);
        }
        long cut = cutAfter;
        cutAfter = -1;
        // a transfer to be cut goes chunked, so the client sees the missing end as an error
        exchange.sendResponseHeaders(200, (cut >= 0 && cut < size) ? 0 : size);
        OutputStream out = exchange.getResponseBody();
        try (RandomAccessFile in = new RandomAccessFile(answer.file, "r")) {
            in.seek(offset);
            byte[] buffer = new byte[8192];
            long left = (cut >= 0) ? Math.min(cut, size) : size;
            int count;
            while (left > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, count);
                left -= count;
            }
        }
        out.flush();
        return !(cut >= 0 && cut < size);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            parseForm(query, params);
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length == 0)
            return params;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
            for (String part : text.split(Pattern.quote(boundary))) {
                int name = part.indexOf("name=\"");
                int head = part.indexOf("\r\n\r\n");
                if (name < 0 || head < 0)
                    continue;
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n"))
                    value = value.substring(0, value.length() - 2);
                params.put(key, value);
            }
        } else
            parseForm(text, params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    private static long parseLong(String value, long defval) {
        try {
            return (value != null) ? (long) Double.parseDouble(value) : defval;
        } catch (NumberFormatException e) {
            return defval;
        }
    }

    // ---- data folder: readable SQL turned into the SQLite files served ----

    /** Through the driver class itself: test sandboxes each load their own copy of it. */
    static Connection connect(String path) throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + path, new java.util.Properties());
    }

    static File build(File sql, File db) throws IOException, SQLException {
        if (db.exists() && !db.delete())
            throw new IOException("cannot replace " + db);
        try (Connection conn = connect(db.getAbsolutePath())) {
            registerFunctions(conn);
            conn.setAutoCommit(false);
            try (Statement statement = conn.createStatement()) {
                for (String command : statements(new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8)))
                    statement.executeUpdate(command);
            }
            conn.commit();
        }
        return db;
    }

    /** Statements end with ';' at the end of a line; lines starting with -- are comments. */
    static List<String> statements(String sql) {
        List<String> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : sql.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--") || trimmed.isEmpty())
                continue;
            current.append(line).append('\n');
            if (trimmed.endsWith(";")) {
                list.add(current.toString());
                current.setLength(0);
            }
        }
        return list;
    }

    static List<Map<String, Object>> query(File db, String sql) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = connect(db.getAbsolutePath());
             Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= columns; i++)
                    row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    static Map<String, String> readParams(File db) throws SQLException {
        Map<String, String> params = new HashMap<>();
        for (Map<String, Object> row : query(db, "SELECT key, value FROM params"))
            params.put(String.valueOf(row.get("key")), String.valueOf(row.get("value")));
        return params;
    }

    private static void registerFunctions(Connection conn) throws SQLException {
        // tile_png(zoom, x, y): a 256 px map tile, its colour and grid from its place
        Function.create(conn, "tile_png", new Function() {
            @Override
            protected void xFunc() throws SQLException {
                int zoom = value_int(0), x = value_int(1), y = value_int(2);
                BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(90 + 40 * zoom, 150 + 20 * ((x + y) % 3), 90 + 30 * (x % 2)));
                g.fillRect(0, 0, 256, 256);
                g.setColor(new Color(60, 60, 60));
                g.drawRect(0, 0, 255, 255);
                g.drawString(zoom + "/" + x + "/" + y, 8, 20);
                g.dispose();
                result(png(image));
            }
        });
        // image_png(width, height, 'rrggbb'): a plain image of that colour
        Function.create(conn, "image_png", new Function() {
            @Override
            protected void xFunc() throws SQLException {
                BufferedImage image = new BufferedImage(value_int(0), value_int(1), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(Integer.parseInt(value_text(2), 16)));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.dispose();
                result(png(image));
            }
        });
    }

    private static byte[] png(BufferedImage image) throws SQLException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
