/*
 * DrmService: a stand-in for the vendor's DRM service, for the tests and the README's start.
 * It is not part of the app. A small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 that
 * answers what ServiceClient, HttpClient and DownloadService ask, from the data in
 * stubs/drmservice/data (users.properties; books/<id>/book.properties, <chapter no>.wav,
 * cover.png, large-cover.png). Registered devices live in memory only.
 *
 * Paths are matched by their end, so "service.url" may be http://127.0.0.1:PORT or .../ixvelix:
 *   POST .../user/auth     uid, s, did, dos, dinf, token  -> "deviceSecret:customerId"
 *   POST .../user/lib      cid, bids, token               -> library XML of the books not in bids
 *   POST .../download/caf  cid, bid, key, token           -> encrypted chapter, filename <no>.<cryptParam>
 *   GET  .../cover/<bookId>/cover.png, .../cover/<bookId>/large-cover.png
 *   GET  .../wp1/<customerId>/<bookId>.wp1               -> library XML of one book, as a download
 * Errors answer a non-200 status with a short key (token.invalid, user.unknown, password.wrong,
 * book.not.owned, audio not found) that the client shows through IssueErrors.
 */
package drmservice;

import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.toolkit.CryptKit;
import com.dradanex.drm.toolkit.HashKit;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class DrmService {
    private static final Path DATA = Path.of("stubs", "drmservice", "data");
    /** Lifetime in hours of the request tokens ServiceClient.signRequest makes. */
    private static final double TOKEN_HOURS = 0.083;
    /** Never the Os-dependent CryptKit(): a test JVM may claim java.vm.name=Dalvik. */
    private static final String CIPHER = "DESede/ECB/PKCS5Padding";
    private static final List<String> POST_PATHS = List.of("/user/auth", "/user/lib", "/download/caf");
    private static final Pattern COVER = Pattern.compile("(.*)/cover/(\\d+)/((?:large-)?cover\\.png)");
    private static final Pattern WP1 = Pattern.compile("(.*)/wp1/([^/]+)/(\\d+)\\.wp1");

    private record User(String id, String password, String customerId, List<String> bookIds) {}
    private record Device(String secret, String customerId) {}
    private record Chapter(String no, String key, long durationMillis, Path audio) {}
    private record Book(String id, Properties info, List<Chapter> chapters) {}
    private record Reply(int status, String type, byte[] body, String fileName) {}

    private final Path data;
    private final Map<String, User> users = new HashMap<>();          // user id -> user
    private final Map<String, Book> books = new HashMap<>();          // book id -> book
    private final Map<String, Device> devices = new ConcurrentHashMap<>(); // device id -> device
    private final HashKit vendorKit;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile double licenceHours = 720;

    private DrmService(Path data, int port) throws IOException, GeneralSecurityException {
        this.data = data;
        this.vendorKit = new HashKit(AppConfig.getVendorName());
        loadData();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "drm-service");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Serves on 127.0.0.1:port (0: a free port) with the data in stubs/drmservice/data. */
    public static DrmService start(int port) throws IOException {
        if (!Files.isDirectory(DATA))
            throw new IOException("no data folder " + DATA.toAbsolutePath() + " (start from the project root)");
        try {
            return new DrmService(DATA, port);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Validity of the chapter licences issued from now on. */
    public void setLicenceHours(double hours) {
        // Longer spans would fall into the first HashKit window, whose tail carries no duration.
        if (!(hours >= 0.001 && hours * 3600 < System.currentTimeMillis() / 1000 / 2))
            throw new IllegalArgumentException("licence hours out of range: " + hours);
        licenceHours = hours;
    }

    /** The plain audio of a chapter, as in the data folder. */
    public byte[] audio(String bookId, String chapterNo) throws IOException {
        Book book = books.get(bookId);
        for (Chapter c : book == null ? List.<Chapter>of() : book.chapters())
            if (c.no().equals(chapterNo))
                return Files.readAllBytes(c.audio());
        throw new IOException("no audio for book " + bookId + " chapter " + chapterNo);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        DrmService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 5080);
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        System.out.println("DRM service stand-in: " + service.getUrl());
        for (User u : service.users.values())
            System.out.println("user " + u.id() + ", password " + u.password() + ", customer "
                    + u.customerId() + ", books " + String.join(", ", u.bookIds()));
        new CountDownLatch(1).await(); // serve until the process ends
    }

    // ---- data ----

    private void loadData() throws IOException {
        Properties p = load(data.resolve("users.properties"));
        for (String name : p.stringPropertyNames()) {
            if (!name.endsWith(".password")) continue;
            String id = name.substring(0, name.length() - ".password".length());
            users.put(id, new User(id, p.getProperty(name), p.getProperty(id + ".customer"),
                    split(p.getProperty(id + ".books", ""), ",")));
        }
        try (var dirs = Files.list(data.resolve("books"))) {
            for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                Properties info = load(dir.resolve("book.properties"));
                List<Chapter> chapters = new ArrayList<>();
                for (String no : split(info.getProperty("chapters", ""), ","))
                    chapters.add(new Chapter(no, info.getProperty("chapter." + no + ".key"),
                            Long.parseLong(info.getProperty("chapter." + no + ".duration", "0")),
                            dir.resolve(no + ".wav")));
                String id = dir.getFileName().toString();
                books.put(id, new Book(id, info, chapters));
            }
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static List<String> split(String s, String separator) {
        return Arrays.stream(s.split(Pattern.quote(separator))).map(String::trim).filter(x -> !x.isEmpty()).toList();
    }

    private User userByCustomer(String customerId) {
        for (User u : users.values())
            if (u.customerId().equals(customerId)) return u;
        return null;
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = answer(ex);
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, "service.error");
        }
        try (OutputStream out = ex.getResponseBody()) {
            // putAll keeps the name's case on Java 17, where Headers.add would send
            // "Content-disposition": DownloadService looks the header up case-sensitively.
            if (reply.fileName() != null)
                ex.getResponseHeaders().putAll(Map.of("Content-Disposition",
                        List.of("attachment; filename=\"" + reply.fileName() + "\"")));
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            out.write(reply.body());
        } finally {
            ex.close();
        }
    }

    private Reply answer(HttpExchange ex) throws IOException, GeneralSecurityException {
        String path = ex.getRequestURI().getPath();
        for (String function : POST_PATHS) {
            if (!path.endsWith(function)) continue;
            if (!"POST".equals(ex.getRequestMethod())) return text(405, "post.required");
            Map<String, String> form = readForm(ex);
            String base = getUrl() + path.substring(0, path.length() - function.length());
            return switch (function) {
                case "/user/auth" -> register(form);
                case "/user/lib" -> library(form, base);
                default -> chapter(form);
            };
        }
        Matcher m = COVER.matcher(path);
        if (m.matches()) return cover(m.group(2), m.group(3));
        m = WP1.matcher(path);
        if (m.matches()) return wp1(m.group(2), m.group(3), getUrl() + m.group(1));
        return text(404, "not.found");
    }

    /** HttpClient sends keys as they are and values URL-encoded (UTF-8). */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The values ServiceClient.signRequest signs, in the order of the fields. */
    private static List<Object> signed(Map<String, String> form, String... fields) {
        List<Object> values = new ArrayList<>();
        for (String f : fields) values.add(form.get(f));
        return values;
    }

    /**
     * A client token is made for 149 s before now in 298.8 s windows, so it checks out at the
     * current time for about 149 s; no other window needs to be tried.
     */
    private boolean tokenValid(String token, List<Object> values) {
        try {
            return token != null && vendorKit.validateTimeValidToken(token, TOKEN_HOURS, values);
        } catch (NumberFormatException e) { // a 40 character token whose tail is not hex
            return false;
        }
    }

    /** The customer's device whose secret, appended to the values, makes the token valid. */
    private Device signingDevice(Map<String, String> form, List<Object> values) {
        for (Device d : devices.values()) {
            if (!d.customerId().equals(form.get("cid"))) continue;
            List<Object> withSecret = new ArrayList<>(values);
            withSecret.add(d.secret());
            if (tokenValid(form.get("token"), withSecret)) return d;
        }
        return null;
    }

    private Reply register(Map<String, String> form) throws GeneralSecurityException {
        if (!tokenValid(form.get("token"), signed(form, "uid", "s", "did", "dos", "dinf")))
            return text(403, "token.invalid");
        // ServiceClient sends the id as typed but hashes it trimmed.
        User user = form.get("uid") == null ? null : users.get(form.get("uid").trim());
        if (user == null) return text(404, "user.unknown");
        String expected = new HashKit("").createPrimitiveParameterHash(List.of(user.id(), user.password().trim()));
        if (!expected.equals(form.get("s"))) return text(401, "password.wrong");
        String did = form.get("did");
        if (did == null || did.isBlank()) return text(400, "device.unknown");
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        Device device = new Device(HexFormat.of().formatHex(secret), user.customerId());
        devices.put(did, device);
        return text(200, device.secret() + ":" + device.customerId());
    }

    private Reply library(Map<String, String> form, String base) throws IOException {
        if (signingDevice(form, signed(form, "cid", "bids")) == null) return text(403, "token.invalid");
        User user = userByCustomer(form.get("cid"));
        if (user == null) return text(404, "user.unknown");
        Set<String> present = Set.copyOf(split(String.valueOf(form.get("bids")), "+"));
        List<String> missing = user.bookIds().stream().filter(id -> !present.contains(id)).toList();
        return xml(mediaXml(user.customerId(), missing, base), null);
    }

    private Reply chapter(Map<String, String> form) throws IOException, GeneralSecurityException {
        Device device = signingDevice(form, signed(form, "cid", "bid", "key"));
        if (device == null) return text(403, "token.invalid");
        User user = userByCustomer(form.get("cid"));
        if (user == null) return text(404, "user.unknown");
        if (!user.bookIds().contains(form.get("bid"))) return text(403, "book.not.owned");
        Book book = books.get(form.get("bid"));
        Chapter chapter = null;
        for (Chapter c : book == null ? List.<Chapter>of() : book.chapters())
            if (c.key().equals(form.get("key"))) chapter = c;
        // ServiceClient marks the book invalid on exactly this message.
        if (chapter == null || !Files.isRegularFile(chapter.audio())) return text(404, "audio not found");

        // The licence: a time-valid token tail issued now (fraction, whole hours[, billionths]).
        long now = System.currentTimeMillis() / 1000;
        String cryptParam = vendorKit.createTimeValidTokenForTime(now, licenceHours, List.of(), true).substring(32);
        if (cryptParam.length() != 16 && cryptParam.length() != 24)
            throw new IllegalStateException("licence tail without duration: " + cryptParam);
        // The key ClientAdapter.getPlayStream derives to decrypt the chapter.
        String hCode = vendorKit.createParameterHash(List.of(chapter.key(), cryptParam, device.secret()));
        byte[] plain = Files.readAllBytes(chapter.audio());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        new CryptKit("DESede", CIPHER).encryptStream(hCode, new ByteArrayInputStream(plain), encrypted);
        if (encrypted.size() != encryptedLength(plain.length))
            throw new IllegalStateException("encryption failed for chapter " + chapter.no());
        // The client saves the body under this name and takes the extension as the crypt param.
        return new Reply(200, "application/octet-stream", encrypted.toByteArray(), chapter.no() + "." + cryptParam);
    }

    private Reply cover(String bookId, String fileName) throws IOException {
        Path file = data.resolve("books").resolve(bookId).resolve(fileName);
        if (!Files.isRegularFile(file)) return text(404, "cover.not.found");
        return new Reply(200, "image/png", Files.readAllBytes(file), null);
    }

    private Reply wp1(String customerId, String bookId, String base) throws IOException {
        User user = userByCustomer(customerId);
        if (user == null || !user.bookIds().contains(bookId)) return text(404, "book.not.owned");
        return xml(mediaXml(customerId, List.of(bookId), base), bookId + ".wp1");
    }

    // ---- the library XML ----

    /** DESede with PKCS5 padding: always 1 to 8 bytes more, whatever the key. */
    private static long encryptedLength(long plainLength) {
        return (plainLength / 8 + 1) * 8;
    }

    /**
     * The XML LibReader reads, stamped as XmlBookReader.calculateCRC32Hash stamps the books read
     * from it: the stamp text gets each value as the reader will hold it (empty coverurl and
     * coverurl_ext elements are read as "", an absent speaker or age_limit as null).
     */
    private String mediaXml(String customerId, List<String> bookIds, String base) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<media cid=\"")
                .append(esc(customerId)).append("\" version=\"1.0\">\n");
        StringBuilder stamp = new StringBuilder();
        for (String id : bookIds) {
            Book book = books.get(id);
            if (book == null) continue;
            Properties info = book.info();
            Map<String, String> fields = new LinkedHashMap<>();
            for (String f : List.of("title", "author", "publisher", "isbn13"))
                fields.put(f, info.getProperty(f, ""));
            for (String f : List.of("speaker", "age_limit", "release_date"))
                if (info.getProperty(f) != null) fields.put(f, info.getProperty(f));
            fields.put("coverurl", "");
            fields.put("coverurl_ext", "");
            fields.put("r_coverurl", base + "/cover/" + id + "/cover.png");
            fields.put("r_coverurl_ext", base + "/cover/" + id + "/large-cover.png");

            xml.append("<audiobook id=\"").append(esc(id)).append("\">\n");
            fields.forEach((k, v) -> xml.append("<").append(k).append(">").append(esc(v)).append("</").append(k).append(">\n"));
            stamp.append(id);
            for (Chapter c : book.chapters()) {
                // Without its audio a chapter is listed with blen 0; its download answers "audio not found".
                long blen = Files.isRegularFile(c.audio()) ? encryptedLength(Files.size(c.audio())) : 0;
                xml.append("<chapter no=\"").append(esc(c.no())).append("\" key=\"").append(esc(c.key()))
                        .append("\" blen=\"").append(blen).append('"');
                stamp.append(blen).append(c.key()).append(c.no());
                if (c.durationMillis() > 0) {
                    xml.append(" duration=\"").append(c.durationMillis()).append('"');
                    stamp.append(c.durationMillis());
                }
                xml.append("/>\n");
            }
            xml.append("</audiobook>\n");
            stamp.append(fields.get("coverurl")).append(fields.get("title")).append(fields.get("publisher"))
                    .append(fields.get("author")).append(fields.get("isbn13"));
            if (fields.containsKey("speaker")) stamp.append(fields.get("speaker"));
            String age = fields.get("age_limit");
            if (age != null && !age.isEmpty()) stamp.append(Boolean.parseBoolean(age));
            stamp.append(fields.get("coverurl_ext"));
            String released = fields.getOrDefault("release_date", "");
            if (released.matches("\\d+") && Long.parseLong(released) > 0) stamp.append(Long.parseLong(released));
        }
        CRC32 crc = new CRC32();
        crc.update(stamp.toString().getBytes(StandardCharsets.UTF_8));
        xml.append("<stamp>").append(vendorKit.createParameterHash(List.of(crc.getValue()))).append("</stamp>\n");
        return xml.append("</media>\n").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply xml(String xml, String fileName) {
        return new Reply(200, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8), fileName);
    }
}
