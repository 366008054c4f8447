// Stand-in for the game's server (rates over TCP, files over HTTP), which can't be had here; written from the client code's protocol (NetworkDownloader.RatesSocket/FileHelper, AdSettings).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * Rates (TCP, one line each way, UTF-8): the client sends
 * {@code game_rate|<deviceId>|<login>|<package>|<score>|?!|!|!?|} + newline (PrintWriter.println) and reads ONE
 * line with readLine. The reply is {@code x|<place>|<name>|<score>|<place>|<name>|<score>...|?!|!|!?|} + "\n":
 * a skipped leading field, then place|name|score triples (place and score ints), the top {@link #TOP} of that
 * package sorted by score descending (places 1..n), then the asking player's own row last, then the end marker.
 * Files (HTTP): GET {@code /ad_settings/<name>} serves {@code <folder>/<name>}; 404 if missing.
 */
public class GameServerStub {
    static final String END = "|?!|!|!?|", PREFIX = "game_rate|";
    static final int TOP = 10, TIMEOUT_MS = 5000;
    static { // bound the JDK HttpServer's request/response times (seconds) unless the caller chose otherwise
        System.getProperties().putIfAbsent("sun.net.httpserver.maxReqTime", "10");
        System.getProperties().putIfAbsent("sun.net.httpserver.maxRspTime", "10");
    }

    private record Row(String login, int score) {}
    /** package -> (deviceId -> latest login and score), in order of first appearance (ties keep that order). */
    private final Map<String, LinkedHashMap<String, Row>> rates = new HashMap<>();
    private final int ratesPortWanted, httpPortWanted;
    private final File folder;
    private ServerSocket ratesServer;
    private HttpServer httpServer;

    public GameServerStub(int ratesPort, int httpPort, File folder) {
        this.ratesPortWanted = ratesPort; this.httpPortWanted = httpPort; this.folder = folder;
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ratesServer = new ServerSocket(ratesPortWanted, 50, lo);
        daemon(this::acceptLoop, "rates-accept");
        httpServer = HttpServer.create(new InetSocketAddress(lo, httpPortWanted), 0);
        httpServer.createContext("/ad_settings/", this::serveFile);
        httpServer.setExecutor(r -> daemon(r, "http-exchange"));
        // The dispatcher thread inherits daemon status from the thread that calls HttpServer.start().
        Thread t = daemon(httpServer::start, "http-start");
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public synchronized void stop() {
        try { if (ratesServer != null) ratesServer.close(); } catch (IOException ignored) {}
        if (httpServer != null) httpServer.stop(0);
    }

    public int getRatesPort() { return ratesServer.getLocalPort(); }
    public int getHttpPort() { return httpServer.getAddress().getPort(); }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void acceptLoop() {
        while (!ratesServer.isClosed()) {
            try {
                Socket s = ratesServer.accept();
                daemon(() -> handleRates(s), "rates-conn");
            } catch (IOException e) { if (ratesServer.isClosed()) return; }
        }
    }

    private void handleRates(Socket s) {
        try (s) {
            s.setSoTimeout(TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                String reply = answer(line);
                if (reply == null) return; // not a rate request: drop the connection, as readLine then yields null
                out.write(reply + "\n");
                out.flush();
            }
        } catch (IOException ignored) { // timeout or client gone
        }
    }

    /** Records the request and returns the reply line (without newline), or null if it is malformed. */
    public String answer(String line) {
        if (!line.startsWith(PREFIX) || !line.endsWith(END)) return null;
        String body = line.substring(PREFIX.length(), line.length() - END.length());
        int first = body.indexOf('|'), last = body.lastIndexOf('|'), pkgAt = body.lastIndexOf('|', last - 1);
        if (first < 0 || pkgAt <= first) return null; // need deviceId|login|package|score; login may contain '|'
        String device = body.substring(0, first), login = body.substring(first + 1, pkgAt);
        String pkg = body.substring(pkgAt + 1, last);
        int score;
        try { score = Integer.parseInt(body.substring(last + 1)); } catch (NumberFormatException e) { return null; }
        Row me = new Row(login, score);
        List<Map.Entry<String, Row>> ranking;
        synchronized (rates) {
            LinkedHashMap<String, Row> table = rates.computeIfAbsent(pkg, k -> new LinkedHashMap<>());
            table.put(device, me);
            ranking = new ArrayList<>(table.entrySet());
        }
        ranking.sort((a, b) -> Integer.compare(b.getValue().score(), a.getValue().score())); // stable
        StringBuilder sb = new StringBuilder("x");
        for (int i = 0; i < Math.min(TOP, ranking.size()); i++) row(sb, i + 1, ranking.get(i).getValue());
        for (int i = 0; i < ranking.size(); i++)
            if (ranking.get(i).getKey().equals(device)) row(sb, i + 1, me);
        return sb.append(END).toString();
    }

    private static void row(StringBuilder sb, int place, Row r) {
        // '|' or line breaks in a name would break the client's field splitting / readLine framing
        sb.append('|').append(place).append('|').append(r.login().replaceAll("[|\\r\\n]", " ")).append('|').append(r.score());
    }

    private void serveFile(HttpExchange ex) throws IOException {
        try (ex) {
            String name = ex.getRequestURI().getPath().substring("/ad_settings/".length());
            File f = new File(folder, name);
            boolean ok = !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..") && f.isFile();
            String m = ex.getRequestMethod();
            if (!m.equals("GET") && !m.equals("HEAD")) { ex.sendResponseHeaders(405, -1); return; }
            if (!ok) { ex.sendResponseHeaders(404, -1); return; }
            String type = name.endsWith(".txt") ? "text/plain; charset=utf-8"
                    : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, m.equals("HEAD") ? -1 : f.length());
            if (m.equals("GET")) Files.copy(f.toPath(), ex.getResponseBody());
        }
    }

    /** Usage: java GameServerStub.java [ratesPort] [httpPort] [folder]   (0 = pick a free port; folder defaults to "."). */
    public static void main(String[] args) throws Exception {
        int rp = args.length > 0 ? Integer.parseInt(args[0]) : 0, hp = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        GameServerStub stub = new GameServerStub(rp, hp, new File(args.length > 2 ? args[2] : "."));
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("rates tcp://127.0.0.1:" + stub.getRatesPort() + "  files http://127.0.0.1:" + stub.getHttpPort() + "/ad_settings/");
        System.out.flush();
        Thread.sleep(Long.MAX_VALUE);
    }
}
