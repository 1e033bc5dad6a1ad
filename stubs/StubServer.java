/*
 * Stub server: stands in, on loopback only, for the outside servers the app names (the two
 * Facebook RSS feeds, the news sites, the station's API with its cover images, and the audio
 * stream). Started by stubs/start.sh; serves from the files in stubs/data and stubs/.work.
 *
 * Settings (system properties):
 *   stub.song.seconds  how long each playlist song is "now playing" (default 180)
 *   stub.missing       comma-separated stream names answered with 404, e.g. live.x16
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the playlist and likes tables once at start, then answers three loopback servers from
 * them. The HTTPS server routes by Host header to RSS files, to hand-built now-playing and likes
 * JSON, to a like toggle and to solid-colour covers. The plain server on port 80 serves news RSS
 * files by host. The server on the second address listens on port 443 without TLS and streams
 * audio files. The likes map and its sets are the only state changed after start, and every change
 * is made under the map's lock. Any runtime failure inside the HTTPS handler becomes a 400
 * response carrying the exception text.
 */
public class StubServer {
    static final String API = "https://api.theradiohub.com";
    static Path dir;
    static Path work;
    static long songSeconds = Long.getLong("stub.song.seconds", 180);
    static Set<String> missing = new TreeSet<>(Arrays.asList(System.getProperty("stub.missing", "").split(",")));
    /** playlist rows: id, artist id, artist name, title, youtube id, colour */
    static List<String[]> playlist = new ArrayList<>();
    /** user id to the ids of the tracks the user likes */
    static Map<String, Set<Integer>> likes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : "stubs");
        work = dir.resolve(".work");
        for (String line : Files.readAllLines(dir.resolve("data/playlist.tsv"))) {
            if (!line.isBlank() && !line.startsWith("#")) playlist.add(line.split("\t"));
        }
        for (String line : Files.readAllLines(dir.resolve("data/likes.tsv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            likes.computeIfAbsent(f[0], k -> new TreeSet<>()).add(Integer.parseInt(f[1]));
        }

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", StubServer::https);
        HttpServer news = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        news.createContext("/", StubServer::news);
        HttpServer stream = HttpServer.create(new InetSocketAddress("127.0.0.2", 443), 50);
        stream.createContext("/", StubServer::stream);
        for (HttpServer s : new HttpServer[]{https, news, stream}) {
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub server up");
    }

    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(work.resolve("server.p12").toFile())) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? "" : h.replaceFirst(":\\d+$", "");
    }

    static Map<String, String> params(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", new byte[0]);
    }

    static void file(HttpExchange ex, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) send(ex, 200, type, Files.readAllBytes(file));
        else notFound(ex);
    }

    static void https(HttpExchange ex) throws IOException {
        try {
            String host = host(ex);
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (host.equals("www.facebook.com") && path.equals("/feeds/page.php")) {
                file(ex, dir.resolve("data/facebook-" + q.get("id").replaceAll("\\D", "") + ".xml"), "application/rss+xml");
            } else if (!host.equals("api.theradiohub.com")) {
                notFound(ex);
            } else if (path.equals("/1/GET/nowplaying.json")) {
                send(ex, 200, "application/json", nowPlaying().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/1/GET/userlikes.json")) {
                send(ex, 200, "application/json", userLikes(q.get("user_id")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/1/POST/like.json") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Set<Integer> user = userSet(form.get("user_id"));
                int track = Integer.parseInt(form.get("track_id"));
                synchronized (likes) {
                    if ("1".equals(form.get("liked"))) user.add(track); else user.remove(track);
                }
                send(ex, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/covers/\\d+\\.png")) {
                String[] song = song(Integer.parseInt(path.replaceAll("\\D", "")));
                if (song == null) notFound(ex); else send(ex, 200, "image/png", cover(song[5]));
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Set<Integer> userSet(String user) {
        synchronized (likes) {
            return likes.computeIfAbsent(String.valueOf(user), k -> new TreeSet<>());
        }
    }

    static String[] song(int id) {
        for (String[] s : playlist) if (Integer.parseInt(s[0]) == id) return s;
        return null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String songJson(String[] s, long playedTime, int likedByUser) {
        return "{\"id\":" + s[0] + ",\"artist\":" + s[1] + ",\"artist_name\":" + quote(s[2])
                + ",\"title\":" + quote(s[3]) + ",\"likes\":0,\"liked_by_user\":" + likedByUser
                + ",\"youtube_id\":" + quote(s[4]) + ",\"cover_art_url\":" + quote(API + "/covers/" + s[0] + ".png")
                + ",\"sportify_url\":\"\",\"itunes_url\":\"\",\"played_time\":" + playedTime + "}";
    }

    /** The current song and the two before it, newest first; each started at its slot's start. */
    static String nowPlaying() {
        long now = System.currentTimeMillis() / 1000;
        // With songSeconds 180 and now 1800, slot is 10, so the tracks are rows 10, 9 and 8 modulo
        // the playlist size, with played times 1800, 1620 and 1440. since_id changes only when a
        // new slot begins.
        long slot = now / songSeconds;
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String[] s = playlist.get((int) Math.floorMod(slot - i, (long) playlist.size()));
            if (i > 0) tracks.append(',');
            tracks.append(songJson(s, (slot - i) * songSeconds, 0));
        }
        return "{\"status\":\"ok\",\"station_name\":\"Stub Radio\",\"developer_id\":\"stub\",\"refresh_url\":"
                + quote(API + "/1/GET/nowplaying.json") + ",\"next_result_url\":\"\",\"generated_at\":" + now
                + ",\"station_id\":53,\"since_id\":" + slot + ",\"tracks\":[" + tracks + "]}";
    }

    static String userLikes(String user) {
        List<String> items = new ArrayList<>();
        synchronized (likes) {
            for (int id : userSet(user)) {
                String[] s = song(id);
                if (s != null) items.add(songJson(s, 0, 1));
            }
        }
        return "{\"status\":\"ok\",\"station_name\":\"Stub Radio\",\"developer_id\":\"stub\",\"refresh_url\":\"\",\"generated_at\":"
                + System.currentTimeMillis() / 1000 + ",\"station_id\":53,\"count\":" + items.size()
                + ",\"items\":[" + String.join(",", items) + "]}";
    }

    static byte[] cover(String colour) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void news(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/feed/")) {
            file(ex, dir.resolve("data/news-" + host(ex) + ".xml"), "application/rss+xml");
        } else {
            notFound(ex);
        }
    }

    /** Sends the stream's file over and over, at about the rate it plays. */
    static void stream(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        Path file = work.resolve(name);
        if (missing.contains(name) || !Files.isRegularFile(file)) {
            notFound(ex);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        long bytesPerSecond = data.length / 10;   // start.sh makes 10 seconds of audio
        ex.getResponseHeaders().set("Content-Type", "audio/aac");
        ex.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        long sent = 0;
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                int off = (int) (sent % data.length);
                int len = Math.min(4096, data.length - off);
                out.write(data, off, len);
                out.flush();
                sent += len;
                // the first second goes at once, the rest at the playing rate
                long ahead = (sent - bytesPerSecond) * 1000 / bytesPerSecond - (System.currentTimeMillis() - start);
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (IOException | InterruptedException e) {
            // the player went away
        }
    }
}
