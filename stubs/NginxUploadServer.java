/*
 * Stand-in for nginx's upload module in resumable mode, for running and testing this library; it
 * is not nginx. JDK only. Run: java stubs/NginxUploadServer.java [port] [dir]
 * Serves /upload on 127.0.0.1 (port 8080 by default, 0 picks a free one), keeps each session's
 * bytes in a part file under dir ("uploads" by default) and prints the upload URL as its first line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NginxUploadServer implements HttpHandler {
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** One upload in progress: its part file and the held ranges, sorted and merged. */
    private static class Session {
        File partFile;
        List<long[]> ranges = new ArrayList<long[]>();
    }

    private final File dir;
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    public NginxUploadServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "uploads");
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", new NginxUploadServer(dir));
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        System.out.flush();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String sessionId = exchange.getRequestHeaders().getFirst("Session-ID");
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (sessionId == null || sessionId.isEmpty()) {
            reply(exchange, 400, "missing Session-ID");
            return;
        }
        Matcher m = CONTENT_RANGE.matcher(range == null ? "" : range);
        if (!m.matches()) {
            reply(exchange, 400, "unreadable Content-Range: " + range);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = Long.parseLong(m.group(2));
        long length = Long.parseLong(m.group(3));
        if (start > end || end >= length) {
            reply(exchange, 400, "range outside the length: " + range);
            return;
        }
        if (body.length != end - start + 1) {
            reply(exchange, 400, "body of " + body.length + " bytes for " + range);
            return;
        }
        Session session = sessions.get(sessionId);
        if (session == null) {
            session = new Session();
            session.partFile = File.createTempFile("session", ".part", dir);
            sessions.put(sessionId, session);
        }
        RandomAccessFile part = new RandomAccessFile(session.partFile, "rw");
        try {
            part.seek(start);
            part.write(body);
        } finally {
            part.close();
        }
        addRange(session.ranges, start, end);
        long[] first = session.ranges.get(0);
        if (first[0] == 0 && first[1] == length - 1) {
            Matcher name = FILE_NAME.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Disposition")));
            File saved = new File(dir, new File(name.find() ? name.group(1) : sessionId).getName());
            Files.move(session.partFile.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
            sessions.remove(sessionId);
            // The stub moves the part file into dir and answers the client with 200 itself.
            // nginx's upload module instead passes the completed upload to the location named by
            // upload_pass, and the client receives that backend's reply.
            reply(exchange, 200, "saved " + saved.getName() + ", " + length + " bytes");
            return;
        }
        StringBuilder held = new StringBuilder();
        for (long[] r : session.ranges) {
            held.append(held.length() == 0 ? "" : ",").append(r[0]).append('-').append(r[1]).append('/').append(length);
        }
        reply(exchange, 201, held.toString());
    }

    /** Inserts start-end into the sorted list, merging the ranges it meets or overlaps. */
    private static void addRange(List<long[]> ranges, long start, long end) {
        List<long[]> merged = new ArrayList<long[]>();
        for (long[] r : ranges) {
            if (r[1] + 1 < start) {
                merged.add(r);
            } else if (end + 1 < r[0]) {
                merged.add(new long[] {start, end});
                start = r[0];
                end = r[1];
            } else {
                start = Math.min(start, r[0]);
                end = Math.max(end, r[1]);
            }
        }
        merged.add(new long[] {start, end});
        ranges.clear();
        ranges.addAll(merged);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
