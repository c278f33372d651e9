package com.sylevik.stubs.directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the podcast directory at https://itunes.apple.com, which cannot be reached here.
 * It serves the small catalogue shipped beside it (catalogue.txt) on port 443 and computes every
 * answer from that catalogue and the request: the search JSON (/search?term=…&limit=…), the top
 * list of a genre (/us/rss/toppodcasts/limit=…/genre=…/xml), a podcast's RSS feed, an episode's
 * audio (a short WAV tone) and a podcast's artwork (a solid square PNG). The URLs it emits name
 * https://itunes.apple.com, except feeds and audio, which name a podcast host of their own (FEEDS)
 * as the real directory's feed urls do; the client JVM points both hosts at this machine
 * (-Djdk.net.hosts.file with the hosts file beside this class) and trusts the server's self-signed
 * certificate (start() sets its trust store). Run by hand with main, or from a test with start().
 */
public class DirectoryServer implements HttpHandler {

    public static final String HOST = "itunes.apple.com";
    public static final String BASE = "https://" + HOST;

    /**
     * The host of the feeds and episode audio: no directory page, so the app reads a feed url from
     * the search straight as RSS.
     */
    private static final String FEEDS_HOST = "feeds.podcast-host.example";
    private static final String FEEDS = "https://" + FEEDS_HOST;

    private static final String PASSWORD = "changeit";
    private static final File TMP = new File(System.getProperty("java.io.tmpdir"));
    private static final File STORE = new File(TMP, "podcast-directory-stub.p12");

    /**
     * Catalogue records split on "|": podcast|id|genre|name|artist|colour|summary and
     * episode|podcast id|number|title|pubDate|description.
     */
    private final List<String[]> mPodcasts = new ArrayList<>();
    private final List<String[]> mEpisodes = new ArrayList<>();

    private DirectoryServer() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                DirectoryServer.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split("\\|");
            if (f[0].equals("podcast")) {
                mPodcasts.add(f);
            } else if (f[0].equals("episode")) {
                mEpisodes.add(f);
            }
        }
        reader.close();
    }

    /**
     * Makes this JVM trust the server's certificate and, unless something already answers on
     * port 443, runs the server in a JVM of its own (from this JVM's class path; it ends with this
     * JVM). Its own JVM keeps it clear of the security providers a test runner installs here
     * (Robolectric's Conscrypt breaks the JDK's server-side TLS). Call it before this JVM's first
     * https connection. Returns the base URL.
     */
    public static synchronized String start() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        if (!listening()) {
            File log = new File(TMP, "itunes-directory-stub.log");
            final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Djava.io.tmpdir=" + TMP, "-cp", System.getProperty("java.class.path"),
                    DirectoryServer.class.getName()).redirectErrorStream(true).redirectOutput(log)
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    server.destroy();
                }
            });
            while (!listening()) {
                if (!server.isAlive()) {
                    throw new IOException("The directory server stopped; see " + log);
                }
                Thread.sleep(100);
            }
        }
        return BASE;
    }

    private static boolean listening() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 1000);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serves on port 443 (root only) until the JVM ends, with a self-signed certificate for the
     * host, made by the JDK's keytool on first use.
     */
    public static void main(String[] args) throws Exception {
        if (!STORE.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:" + FEEDS_HOST,
                    "-storetype", "PKCS12",
                    "-keystore", STORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(STORE);
        keys.load(in, PASSWORD.toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new DirectoryServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Podcast directory stand-in at " + BASE + " (port 443), trust store " + STORE);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String type = "text/xml; charset=utf-8";
        byte[] body = null;
        if (path.equals("/search")) {
            type = "application/json; charset=utf-8";
            body = search(URLDecoder.decode(param(query, "term"), "UTF-8"),
                    Integer.parseInt(param(query, "limit"))).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/us/rss/toppodcasts/")) {
            body = topList(param(path, "genre"), Integer.parseInt(param(path, "limit")))
                    .getBytes(StandardCharsets.UTF_8);
        }
        for (String[] p : mPodcasts) {
            if (path.equals(feedPath(p))) {
                body = feed(p).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(artPath(p))) {
                type = "image/png";
                body = png(Integer.parseInt(p[5], 16));
            }
        }
        for (String[] e : mEpisodes) {
            if (path.equals(audioPath(e))) {
                type = "audio/wav";
                body = wav(220 + 220 * Integer.parseInt(e[2]));
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The value of name=value in a path ("/limit=25/genre=1303/xml") or query ("term=x&limit=1"),
     * or "" when absent.
     */
    private static String param(String s, String name) {
        Matcher m = Pattern.compile("(?:^|[/&])" + name + "=([^/&]*)").matcher(s == null ? "" : s);
        return m.find() ? m.group(1) : "";
    }

    private static String feedPath(String[] p) {
        return "/feeds/" + p[1] + ".rss";
    }

    private static String artPath(String[] p) {
        return "/art/" + p[1] + ".png";
    }

    private static String audioPath(String[] e) {
        return "/audio/" + e[1] + "-" + e[2] + ".wav";
    }

    /**
     * Podcasts whose name or artist, without whitespace and case, contains the term (sent without
     * whitespace by the app).
     */
    private String search(String term, int limit) {
        String t = term.replaceAll("\\s", "").toLowerCase();
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (String[] p : mPodcasts) {
            if (count < limit && (p[3] + "|" + p[4]).replaceAll("\\s", "").toLowerCase()
                    .contains(t)) {
                results.append(count++ == 0 ? "" : ",")
                        .append("{\"kind\":\"podcast\",\"collectionId\":").append(p[1])
                        .append(",\"artistName\":\"").append(json(p[4]))
                        .append("\",\"collectionName\":\"").append(json(p[3]))
                        .append("\",\"artworkUrl600\":\"").append(BASE).append(artPath(p))
                        .append("\",\"feedUrl\":\"").append(FEEDS).append(feedPath(p)).append("\"}");
            }
        }
        return "{\"resultCount\":" + count + ",\"results\":[" + results + "]}";
    }

    /**
     * The genre's podcasts as the directory's Atom list; each entry's id is the podcast's
     * directory page, which the app resolves through a title search.
     */
    private String topList(String genre, int limit) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<feed xmlns:im=\"http://itunes.apple.com/rss\" xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<id>" + BASE + "/us/rss/toppodcasts/limit=" + limit + "/genre=" + genre + "/xml</id>"
                + "<title>Top Podcasts</title>\n");
        int count = 0;
        for (String[] p : mPodcasts) {
            if (count < limit && p[2].equals(genre)) {
                count++;
                xml.append("<entry><id im:id=\"").append(p[1]).append("\">").append(BASE)
                        .append("/us/podcast/").append(xml(p[3].toLowerCase().replaceAll("\\s+", "-")))
                        .append("/id").append(p[1]).append("</id>")
                        .append("<title>").append(xml(p[3] + " - " + p[4])).append("</title>")
                        .append("<im:name>").append(xml(p[3])).append("</im:name>")
                        .append("<im:artist>").append(xml(p[4])).append("</im:artist>")
                        .append("<summary>").append(xml(p[6])).append("</summary>")
                        .append("<im:image height=\"600\">").append(BASE).append(artPath(p))
                        .append("</im:image></entry>\n");
            }
        }
        return xml.append("</feed>\n").toString();
    }

    private String feed(String[] p) {
        String art = BASE + artPath(p);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>" + xml(p[3]) + "</title><description>" + xml(p[6])
                + "</description><itunes:author>" + xml(p[4]) + "</itunes:author>"
                + "<itunes:image href=\"" + art + "\"/>\n");
        for (String[] e : mEpisodes) {
            if (e[1].equals(p[1])) {
                xml.append("<item><title>").append(xml(e[3])).append("</title>")
                        .append("<description>").append(xml(e[5])).append("</description>")
                        .append("<itunes:summary>").append(xml(e[5])).append("</itunes:summary>")
                        .append("<itunes:author>").append(xml(p[4])).append("</itunes:author>")
                        .append("<enclosure url=\"").append(FEEDS).append(audioPath(e))
                        .append("\" length=\"").append(wav(0).length).append("\" type=\"audio/wav\"/>")
                        .append("<guid>").append(FEEDS).append(audioPath(e)).append("</guid>")
                        .append("<itunes:explicit>false</itunes:explicit>")
                        .append("<pubDate>").append(e[4]).append("</pubDate>")
                        .append("<itunes:image href=\"").append(art).append("\"/></item>\n");
            }
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Two seconds of a sine tone, 16-bit mono PCM at 8 kHz.
     */
    private static byte[] wav(int hz) {
        int rate = 8000;
        int samples = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }

    /**
     * A 64×64 square of one colour.
     */
    private static byte[] png(int rgb) throws IOException {
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + size * 3);
            // Each row starts with filter byte 0, then r, g, b per pixel.
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(z);
        deflate.write(raw);
        deflate.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size)
                .put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
