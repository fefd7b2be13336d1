// Stand-in for the platform server (and the snappbox): the plain HTTP/1.1 listener both run on.
// It writes header names exactly as given, because the app looks response headers up by their
// exact spelling (DownloadManager reads "Content-Length" and "Content-Range" from
// HttpURLConnection.getHeaderFields()), which the JDK's com.sun.net.httpserver would rewrite as
// "Content-length" and "Content-range". One request per connection (Connection: close).
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HttpListener {

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    static final class Request {
        String method;
        String path;
        String rawQuery;
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body = new byte[0];
        Map<String, String> query = new HashMap<String, String>();

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String param(String name) {
            return query.get(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body read as application/x-www-form-urlencoded. */
        Map<String, String> form() {
            return parseForm(new String(body, StandardCharsets.ISO_8859_1));
        }
    }

    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];
        File file;
        long offset;
        long length;

        Response(int status) {
            this.status = status;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        static Response json(int status, String json) {
            Response response = new Response(status);
            response.header("Content-Type", "application/json; charset=utf-8");
            response.body = json.getBytes(StandardCharsets.UTF_8);
            return response;
        }

        static Response file(int status, File file, long offset, long length, String contentType) {
            Response response = new Response(status);
            response.header("Content-Type", contentType);
            response.file = file;
            response.offset = offset;
            response.length = length;
            return response;
        }
    }

    private final String name;
    private final Handler handler;
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private Thread acceptThread;
    volatile boolean verbose;

    HttpListener(String name, Handler handler) {
        this.name = name;
        this.handler = handler;
    }

    void start(String host, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName(host), port));
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + "-worker");
            t.setDaemon(true);
            return t;
        });
        acceptThread = new Thread(this::acceptLoop, name + "-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        if (workers != null) workers.shutdownNow();
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                workers.execute(() -> serve(socket));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                if (serverSocket.isClosed()) return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Request request = read(in);
            if (request == null) return;
            Response response;
            try {
                response = handler.handle(request);
            } catch (Exception e) {
                response = Response.json(500, "{\"errorMessage\":\"" + String.valueOf(e).replace("\\", "\\\\").replace("\"", "'") + "\"}");
            }
            if (verbose) System.out.println(name + ": " + request.method + " " + request.path
                    + (request.rawQuery != null ? "?" + request.rawQuery : "") + " -> " + response.status);
            write(out, request, response);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Request read(InputStream in) throws IOException {
        String requestLine = readLine(in);
        // A blank or malformed request line closes the connection with no answer at all, whereas
        // an HTTP/1.1 server skips a leading empty line and answers a malformed request with 400.
        if (requestLine == null || requestLine.isEmpty()) return null;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return null;
        Request request = new Request();
        request.method = parts[0];
        String target = parts[1];
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            // Names are stored in lower case so that header() can look them up case-blind. When a
            // field repeats, only its last value is kept, whereas HTTP reads repeated fields as
            // one comma-joined list.
            if (colon > 0) request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        int q = target.indexOf('?');
        String rawPath = q >= 0 ? target.substring(0, q) : target;
        request.rawQuery = q >= 0 ? target.substring(q + 1) : null;
        try {
            request.path = new URI(rawPath).getPath();
        } catch (Exception e) {
            request.path = rawPath;
        }
        request.query = parseForm(request.rawQuery);
        // The body is read only by Content-Length. A chunked request body, which an HTTP/1.1
        // server must decode, is left unread here and body stays empty.
        String contentLength = request.header("Content-Length");
        if (contentLength != null) {
            // A Content-Length that is not a whole number throws here. The exception escapes read,
            // so serve closes the connection silently instead of answering 400.
            int length = Integer.parseInt(contentLength.trim());
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n < 0) break;
                read += n;
            }
            request.body = body;
        }
        return request;
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            values.put(decode(key), decode(value));
        }
        return values;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 206: return "Partial Content";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 416: return "Range Not Satisfiable";
            default: return status >= 500 ? "Internal Server Error" : "Status";
        }
    }

    private static void write(OutputStream out, Request request, Response response) throws IOException {
        boolean noBody = response.status == 304 || response.status == 204 || "HEAD".equals(request.method);
        long length = response.file != null ? response.length : response.body.length;
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (response.status != 304 && response.status != 204) head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!noBody) {
            if (response.file != null) {
                try (RandomAccessFile raf = new RandomAccessFile(response.file, "r")) {
                    raf.seek(response.offset);
                    byte[] buffer = new byte[8192];
                    long left = response.length;
                    while (left > 0) {
                        int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0) break;
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
            } else {
                out.write(response.body);
            }
        }
        out.flush();
    }
}
