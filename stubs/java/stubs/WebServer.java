/*
 * Stand-in for the web services the app reaches by fixed URLs: the Solr-style film search
 * (search.moviefinder.example/solr/select/), the encrypted torrent list
 * (search.moviefinder.example/content/torrents), the .torrent files and their content behind a
 * BEP 19 web seed, the film covers (st.kinopoisk.ru) and the update manifest and package
 * (dl.cinema-app.example). Everything else, the statistics hosts included, answers 404.
 *
 * It serves on 127.0.0.1 port 80 (HTTP) and 443 (HTTPS, same handlers); the host names reach
 * 127.0.0.1 through the JVM hosts file stubs/hosts (-Djdk.net.hosts.file). The data comes from
 * the class-path resource catalogue.json: "films" is a list of {"doc": <search document>,
 * "torrents": [...]}. In a doc, "genre" and "persons" are written as JSON arrays and served as
 * strings holding that JSON, as the app expects. A torrent holds the listing fields, "hash",
 * "name" and either "length" (one file) or "files" ([{"path", "length", "episode"?}]); the
 * server generates each file's bytes from a seeded Random and derives size_bytes, the .torrent
 * file and the episodes map from them.
 */
package stubs;

import com.dampcake.bencode.Bencode;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jsecurity.codec.CodecSupport;
import org.jsecurity.codec.Hex;
import org.jsecurity.crypto.BlowfishCipher;

/**
 * Serves a fixed film catalogue over HTTP and HTTPS on the loopback address so the app can run
 * against it. start() must run first: under its lock, loadCatalogue fills the static maps with
 * search documents, torrent listings, bencoded .torrent files and generated file contents. After
 * that, handler threads only read those maps, apart from the cover cache, which cover() fills
 * lazily under its own lock. handle routes each request by method, path and Host header to search,
 * torrentList, a .torrent file, byte-range content, a cover or the update manifest and package. It
 * records every request in a list kept in the system properties, so a test in another class loader
 * sees the same list.
 */
public final class WebServer {

    private static final String SEARCH_HOST = "search.moviefinder.example";
    private static final String COVER_HOST = "st.kinopoisk.ru";
    private static final String UPDATE_HOST = "dl.cinema-app.example";
    private static final int PIECE_LENGTH = 262144;

    private static final String KEY = "SECRET_KEY_PLACEHOLDER";
    private static final String PASSWORD = "stubpass";
    // Set once a server is bound; a second class loader (another Robolectric sandbox) sees it.
    private static final String RUNNING_PROPERTY = "stub.webserver.running";
    // The requests served, kept in the system properties for the same reason.
    private static final String REQUESTS_PROPERTY = "stub.webserver.requests";
    private static final String[] LISTED_FIELDS = {"quality_id", "quality", "resolution",
            "translate_info", "playable", "trailer", "seeds", "peers", "language"};
    private static final String[] STRING_FIELDS = {"genre", "persons"};
    private static final Pattern GENRE = Pattern.compile("genreId:(\\d+)");
    private static final Pattern MOVIE_ID = Pattern.compile("\\$/Movie/id:(\\d+)");
    private static final Pattern COVER = Pattern.compile("/images/film/(\\d+)\\.jpg");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static final ObjectMapper JSON = new ObjectMapper();

    private static boolean sStarted;
    private static final List<Map<String, Object>> sDocs = new ArrayList<Map<String, Object>>();
    private static final Map<Long, List<Map<String, Object>>> sTorrentLists =
            new HashMap<Long, List<Map<String, Object>>>();
    private static final Map<String, byte[]> sTorrentFiles = new HashMap<String, byte[]>();
    private static final Map<String, byte[]> sContent = new HashMap<String, byte[]>();
    private static final Map<Long, byte[]> sCovers = new HashMap<Long, byte[]>();

    private WebServer() {
    }

    /** Loads the catalogue and starts serving (once per JVM); the threads are daemons. */
    public static synchronized void start() {
        if (sStarted) {
            return;
        }
        try {
            loadCatalogue();
            if (System.getProperty(RUNNING_PROPERTY) == null) {
                ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "stub-web");
                    thread.setDaemon(true);
                    return thread;
                });
                InetAddress local = InetAddress.getByName("127.0.0.1");
                HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
                for (HttpServer server : new HttpServer[] {http, https}) {
                    server.createContext("/", WebServer::handle);
                    server.setExecutor(executor);
                    startAsDaemon(server);
                }
                System.setProperty(RUNNING_PROPERTY, "true");
            }
            sStarted = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub web server did not start: " + e, e);
        }
    }

    /** The requests served so far, each as host, path, '?' and the decoded query. */
    @SuppressWarnings("unchecked")
    public static List<String> getRequests() {
        System.getProperties().putIfAbsent(REQUESTS_PROPERTY, Collections.synchronizedList(new ArrayList<String>()));
        return (List<String>) System.getProperties().get(REQUESTS_PROPERTY);
    }

    // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
    private static void startAsDaemon(HttpServer server) throws InterruptedException {
        Thread starter = new Thread(server::start, "stub-web-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static SSLContext createSslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore",
                "stubs/server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- catalogue ----

    @SuppressWarnings("unchecked")
    private static void loadCatalogue() throws IOException, NoSuchAlgorithmException {
        sDocs.clear();
        sTorrentLists.clear();
        sTorrentFiles.clear();
        sContent.clear();
        ClassLoader loader = WebServer.class.getClassLoader();
        byte[] data;
        try (InputStream in = loader.getResourceAsStream("catalogue.json")) {
            if (in == null) {
                throw new IOException("catalogue.json is not on the class path");
            }
            data = in.readAllBytes();
        }
        Map<String, Object> catalogue = JSON.readValue(data, Map.class);
        for (Object item : (List<Object>) catalogue.get("films")) {
            Map<String, Object> film = (Map<String, Object>) item;
            Map<String, Object> doc = new LinkedHashMap<String, Object>((Map<String, Object>) film.get("doc"));
            for (String field : STRING_FIELDS) {
                if (doc.get(field) instanceof List) {
                    doc.put(field, json(doc.get(field)));
                }
            }
            sDocs.add(doc);
            List<Map<String, Object>> torrents = new ArrayList<Map<String, Object>>();
            for (Object torrent : (List<Object>) film.get("torrents")) {
                torrents.add(loadTorrent((Map<String, Object>) torrent));
            }
            sTorrentLists.put(id(doc), torrents);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> loadTorrent(Map<String, Object> torrent)
            throws NoSuchAlgorithmException {
        String hash = (String) torrent.get("hash");
        String name = (String) torrent.get("name");
        List<byte[]> contents = new ArrayList<byte[]>();
        List<Object> infoFiles = new ArrayList<Object>();
        Map<String, Object> episodes = new LinkedHashMap<String, Object>();
        List<Object> files = (List<Object>) torrent.get("files");
        if (files == null) {
            byte[] bytes = generate(hash + "/" + name, ((Number) torrent.get("length")).intValue());
            sContent.put("/files/" + hash + "/" + name, bytes);
            contents.add(bytes);
        } else {
            for (Object item : files) {
                Map<String, Object> file = (Map<String, Object>) item;
                String path = (String) file.get("path");
                byte[] bytes = generate(hash + "/" + path, ((Number) file.get("length")).intValue());
                sContent.put("/files/" + hash + "/" + name + "/" + path, bytes);
                contents.add(bytes);
                Map<String, Object> infoFile = new LinkedHashMap<String, Object>();
                infoFile.put("length", (long) bytes.length);
                infoFile.put("path", Arrays.asList((Object[]) path.split("/")));
                infoFiles.add(infoFile);
                if (file.get("episode") != null) {
                    episodes.put(path.substring(path.lastIndexOf('/') + 1),
                            Collections.singletonList(file.get("episode")));
                }
            }
        }
        long size = 0;
        for (byte[] bytes : contents) {
            size += bytes.length;
        }

        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("name", name);
        info.put("piece length", PIECE_LENGTH);
        info.put("pieces", ByteBuffer.wrap(pieceHashes(contents)));
        if (files == null) {
            info.put("length", size);
        } else {
            info.put("files", infoFiles);
        }
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        // No handler answers /announce, so requests to this tracker URL get 404 here, where a real
        // BitTorrent tracker answers with a bencoded peer list; the content is reachable only
        // through the url-list web seed.
        root.put("announce", "http://" + SEARCH_HOST + "/announce");
        root.put("url-list", "http://" + SEARCH_HOST + "/files/" + hash + "/"
                + (files == null ? urlEncode(name) : ""));
        root.put("created by", "stubs.WebServer");
        root.put("info", info);
        sTorrentFiles.put(hash, new Bencode().encode(root));

        Map<String, Object> listed = new LinkedHashMap<String, Object>();
        listed.put("hash", hash);
        listed.put("size_bytes", size);
        for (String field : LISTED_FIELDS) {
            if (torrent.containsKey(field)) {
                listed.put(field, torrent.get(field));
            }
        }
        listed.put("torrent_download_link", "http://" + SEARCH_HOST + "/torrents/" + hash + ".torrent");
        if (!episodes.isEmpty()) {
            listed.put("episodes_map", json(episodes));
            listed.put("episodes_fill", episodes.size());
        }
        return listed;
    }

    private static byte[] generate(String seedText, int length) {
        byte[] bytes = new byte[length];
        new Random(seedText.hashCode() * 1000003L + length).nextBytes(bytes);
        return bytes;
    }

    // SHA-1 of each piece of the files laid end to end.
    private static byte[] pieceHashes(List<byte[]> contents) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream hashes = new ByteArrayOutputStream();
        int inPiece = 0;
        for (byte[] bytes : contents) {
            int pos = 0;
            while (pos < bytes.length) {
                int n = Math.min(PIECE_LENGTH - inPiece, bytes.length - pos);
                sha1.update(bytes, pos, n);
                pos += n;
                inPiece += n;
                if (inPiece == PIECE_LENGTH) {
                    hashes.writeBytes(sha1.digest());
                    inPiece = 0;
                }
            }
        }
        if (inPiece > 0) {
            hashes.writeBytes(sha1.digest());
        }
        return hashes.toByteArray();
    }

    private static long id(Map<String, Object> doc) {
        return ((Number) doc.get("$/Movie/id")).longValue();
    }

    // ---- search ----

    /** Answers a Solr-style query over the catalogue (the parameters as the app sends them). */
    static String search(Map<String, String> params) {
        // Solr parses the whole q in Lucene syntax, but this stub only picks out the genreId,
        // $/Movie/id, serial and name_rus/name_original clauses by pattern. Every other clause,
        // and any boolean structure around these, is ignored. All genres found are required, and
        // the two name terms are always ORed.
        String q = params.containsKey("q") ? params.get("q") : "*:*";
        Set<Long> genres = new HashSet<Long>();
        Matcher m = GENRE.matcher(q);
        while (m.find()) {
            genres.add(Long.valueOf(m.group(1)));
        }
        Long movieId = null;
        m = MOVIE_ID.matcher(q);
        if (m.find()) {
            movieId = Long.valueOf(m.group(1));
        }
        Boolean serial = null;
        if (q.contains("-serial:true")) {
            serial = Boolean.FALSE;
        } else if (q.contains("serial:true")) {
            serial = Boolean.TRUE;
        }
        String rusTerm = term(q, "name_rus:");
        String originalTerm = term(q, "name_original:");

        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> doc : sDocs) {
            if (movieId != null && id(doc) != movieId) {
                continue;
            }
            if (serial != null && !serial.equals(Boolean.TRUE.equals(doc.get("serial")))) {
                continue;
            }
            if (!genreIds(doc).containsAll(genres)) {
                continue;
            }
            if (rusTerm != null || originalTerm != null) {
                boolean named = contains(doc.get("name_rus"), rusTerm)
                        || contains(doc.get("name_original"), originalTerm);
                if (!named) {
                    continue;
                }
            }
            found.add(doc);
        }
        if (params.get("sort") != null) {
            found.sort(comparator(params.get("sort")));
        }
        int start = Math.max(0, number(params.get("start"), 0));
        int rows = Math.max(0, number(params.get("rows"), 10));
        List<Object> docs = new ArrayList<Object>();
        for (int i = start; i < found.size() && i < (long) start + rows; i++) {
            docs.add(fields(found.get(i), params.get("fl")));
        }
        Map<String, Object> header = new LinkedHashMap<String, Object>();
        header.put("status", 0);
        // QTime is fixed at 0 here, whereas Solr reports the time it spent on the query in
        // milliseconds.
        header.put("QTime", 0);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("numFound", found.size());
        response.put("start", start);
        response.put("docs", docs);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("responseHeader", header);
        answer.put("response", response);
        return json(answer);
    }

    // The text after field: up to " OR name_original:" or the first unescaped ')' or whitespace, unescaped.
    private static String term(String q, String field) {
        int start = q.indexOf(field);
        if (start < 0) {
            return null;
        }
        start += field.length();
        int end = q.length();
        if (field.equals("name_rus:")) {
            int or = q.indexOf(" OR name_original:", start);
            if (or >= 0) {
                end = or;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = q.charAt(i);
            if (c == '\\' && i + 1 < end) {
                sb.append(q.charAt(++i));
            } else if (c == ')' || Character.isWhitespace(c)) {
                break;
            } else {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    private static boolean contains(Object value, String term) {
        if (term == null || value == null) {
            return false;
        }
        return value.toString().toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> genreIds(Map<String, Object> doc) {
        Set<Long> ids = new HashSet<Long>();
        Object value = doc.get("genreId");
        if (value instanceof List) {
            for (Object id : (List<Object>) value) {
                ids.add(((Number) id).longValue());
            }
        }
        return ids;
    }

    private static Comparator<Map<String, Object>> comparator(String sort) {
        Comparator<Map<String, Object>> result = null;
        for (String clause : sort.split(",")) {
            String[] parts = clause.trim().split("\\s+");
            final String field = parts[0];
            final boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Map<String, Object>> one = (a, b) -> {
                int c = compareValues(a.get(field), b.get(field));
                return descending ? -c : c;
            };
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Map<String, Object> fields(Map<String, Object> doc, String fl) {
        if (fl == null || fl.trim().isEmpty() || fl.trim().equals("*")) {
            return doc;
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (String field : fl.split(",")) {
            if (doc.containsKey(field.trim())) {
                result.put(field.trim(), doc.get(field.trim()));
            }
        }
        return result;
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- torrent list ----

    /** The torrent list of one film as JSON text, from the app's encrypted param; null if bad. */
    static String torrentList(String param) {
        try {
            BlowfishCipher cipher = new BlowfishCipher();
            cipher.setKey(new SecretKeySpec(KEY.getBytes(), "Blowfish"));
            String json = CodecSupport.toString(cipher.decrypt(Hex.decode(param), null));
            Object entityId = JSON.readValue(json, Map.class).get("entityId");
            List<Map<String, Object>> torrents = sTorrentLists.get(Long.valueOf(entityId.toString()));
            return json(torrents == null ? Collections.emptyList() : torrents);
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    static String json(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            getRequests().add(host + path + "?" + exchange.getRequestURI().getQuery());
            Matcher cover = COVER.matcher(path);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "text/plain", "method not allowed".getBytes());
            } else if (path.equals("/solr/select/") || path.equals("/solr/select")) {
                sendJson(exchange, 200, search(params));
            } else if (path.equals("/content/torrents")) {
                String list = params.get("param") == null ? null : torrentList(params.get("param"));
                sendJson(exchange, list == null ? 400 : 200, list == null ? "[]" : list);
            } else if (path.startsWith("/torrents/") && path.endsWith(".torrent")) {
                String hash = path.substring("/torrents/".length(), path.length() - ".torrent".length());
                byte[] torrent = sTorrentFiles.get(hash);
                if (torrent == null) {
                    notFound(exchange);
                } else {
                    exchange.getResponseHeaders().set("Content-Disposition",
                            "attachment; filename=\"" + hash + ".torrent\"");
                    send(exchange, 200, "application/x-bittorrent", torrent);
                }
            } else if (path.startsWith("/files/") && sContent.containsKey(path)) {
                sendContent(exchange, sContent.get(path));
            } else if (cover.matches() && host.equals(COVER_HOST)) {
                byte[] png = cover(Long.parseLong(cover.group(1)));
                if (png == null) {
                    notFound(exchange);
                } else {
                    // The body is a PNG sent as image/png even though the path names a .jpg file,
                    // where the real cover host serves JPEG.
                    send(exchange, 200, "image/png", png);
                }
            } else if (host.equals(UPDATE_HOST) && path.equals("/android/update.json")) {
                sendJson(exchange, 200, updateManifest());
            } else if (host.equals(UPDATE_HOST) && path.equals("/android/zona-1.1.apk")) {
                File apk = new File(System.getProperty("stub.package", "target/resources.ap_"));
                if (apk.isFile()) {
                    send(exchange, 200, "application/vnd.android.package-archive",
                            Files.readAllBytes(apk.toPath()));
                } else {
                    notFound(exchange);
                }
            } else {
                notFound(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> queryParams(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    // 200 with the whole file, or 206 with the slice of a "Range: bytes=a-b" request.
    private static void sendContent(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(exchange, 200, "application/octet-stream", bytes);
            return;
        }
        Matcher m = RANGE.matcher(range.trim());
        long from;
        long to;
        if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            from = -1;
            to = -1;
        } else if (m.group(1).isEmpty()) {
            from = Math.max(0, bytes.length - Long.parseLong(m.group(2)));
            to = bytes.length - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
        }
        if (from < 0 || from >= bytes.length || to < from) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(bytes, (int) from, (int) to + 1));
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "not found".getBytes());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- covers and update ----

    // A 140x200 PNG of one colour derived from the film id; null for ids not in the catalogue.
    private static synchronized byte[] cover(long id) throws IOException {
        if (!sTorrentLists.containsKey(id)) {
            return null;
        }
        byte[] png = sCovers.get(id);
        if (png == null) {
            BufferedImage image = new BufferedImage(140, 200, BufferedImage.TYPE_INT_RGB);
            int rgb = (int) (40 + id * 53 % 180) << 16 | (int) (40 + id * 97 % 180) << 8
                    | (int) (40 + id * 31 % 180);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            sCovers.put(id, png);
        }
        return png;
    }

    private static String updateManifest() {
        Map<String, Object> last = new LinkedHashMap<String, Object>();
        last.put("versionName", "1.1");
        last.put("versionCode", 2);
        last.put("features", Arrays.asList("Поиск сериалов по названию",
                "Выбор серии и сезона", "Ограничение скорости загрузки"));
        last.put("description", "Новая версия приложения: сериалы и более быстрая загрузка фильмов.");
        last.put("updateUrl", "http://" + UPDATE_HOST + "/android/zona-1.1.apk");
        return json(Collections.singletonMap("last", last));
    }

    private static String urlEncode(String text) {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
