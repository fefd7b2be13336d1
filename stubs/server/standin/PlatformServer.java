// Stand-in for the platform server the app talks to through its string settings
// (ASSETS_API_ENDPOINT /assets, AUTHENTICATION_API_ENDPOINT /auth, ENTITLEMENT_API_ENDPOINT
// /entitlement, USER_GENERATED_CONTENT_API_ENDPOINT /ugc, DRM_API_ENDPOINT /drm, all on
// http://127.0.0.1:<port>) and the app's website (/site, the links of the website and news tabs
// in assets/json/bottom_toolbar.json), with the snappbox stand-in on its own listener (port + 1).
// Every answer is computed from the request and stubs/data. The DRM side never hands out a
// licence key; paid products stay unpaid and vouchers are refused unless a test's own call
// (grantEntitlement, addVoucher: plain Java methods, not reachable over HTTP) set them.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import standin.HttpListener.Request;
import standin.HttpListener.Response;

/**
 * Runs a local HTTP server whose one handler, handle, sends each request by path prefix to a route
 * method, or answers with a 404 JSON error, next to a separate snappbox listener on a second port.
 * The routes share the catalogue built from the data folder, the Accounts object (sign-in tokens,
 * granted products, voucher codes) and a UserContent store used per account id, so
 * grantEntitlement and addVoucher change what later HTTP requests see. start opens the platform
 * listener first and stops it again if the snappbox fails to start; stop closes the snappbox
 * before the platform.
 */
public final class PlatformServer {

    static final String HOST = "127.0.0.1";
    static final String ASSETS = "/assets";
    static final String AUTH = "/auth";
    static final String ENTITLEMENT = "/entitlement";
    static final String UGC = "/ugc";
    static final String DRM = "/drm";
    static final String SITE = "/site";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Catalogue catalogue;
    private final File siteDir;
    private final Accounts accounts;
    private final UserContent userContent = new UserContent();
    private final HttpListener platform;
    private final Snappbox snappbox;

    private PlatformServer(File dataDir) throws IOException {
        catalogue = new Catalogue(dataDir);
        siteDir = new File(dataDir, "site");
        accounts = new Accounts(catalogue.accounts);
        platform = new HttpListener("platform", this::handle);
        snappbox = new Snappbox(catalogue);
    }

    /** Starts the platform on 127.0.0.1:port and the snappbox on port + 1, with stubs/data. */
    public static PlatformServer start(int port) throws IOException {
        return start(port, port + 1, new File(System.getProperty("standin.data", "stubs/data")));
    }

    public static PlatformServer start(int port, int snappboxPort, File dataDir) throws IOException {
        PlatformServer server = new PlatformServer(dataDir);
        server.platform.start(HOST, port);
        try {
            server.snappbox.start(snappboxPort);
        } catch (IOException e) {
            server.platform.stop();
            throw e;
        }
        return server;
    }

    public void stop() {
        snappbox.stop();
        platform.stop();
    }

    public int getPort() {
        return platform.port();
    }

    /** The address to type into the app's snappbox dialog: "127.0.0.1:<snappbox port>". */
    public String getSnappboxAddress() {
        return HOST + ":" + snappbox.port();
    }

    /**
     * Announces the snappbox as _snappbox._tcp.local. over mDNS, on port 80 of 127.0.0.1 where it
     * then listens too (the app asks a discovered box on port 80); false if that fails here.
     */
    public boolean announceSnappbox() {
        return snappbox.announce();
    }

    // ---- test-only calls (not reachable over HTTP) ----

    /** Gives the account an entitlement to the product (by the catalogue "name"). */
    public void grantEntitlement(String userName, String productName) {
        Accounts.Account account = accounts.find(userName);
        if (account == null) throw new IllegalArgumentException("No account " + userName);
        if (catalogue.findByName(productName) == null) throw new IllegalArgumentException("No product " + productName);
        accounts.grant(account, Arrays.asList(productName));
    }

    /** Makes the voucher code valid: redeeming it grants these products (catalogue names). */
    public void addVoucher(String code, String... productNames) {
        for (String name : productNames) {
            if (catalogue.findByName(name) == null) throw new IllegalArgumentException("No product " + name);
        }
        accounts.setVoucher(code, Arrays.asList(productNames));
    }

    /** The requests the snappbox answered, as "GET /asset/<id>", oldest first. */
    public List<String> getSnappboxRequests() {
        synchronized (snappbox.requests) {
            return new ArrayList<String>(snappbox.requests);
        }
    }

    // ---- start from the command line ----

    /** The port of ASSETS_API_ENDPOINT in the app's settings (src/main/res/values/settings.xml). */
    public static int settingsPort() throws IOException {
        String settings = new String(Files.readAllBytes(new File(System.getProperty("standin.settings",
                "src/main/res/values/settings.xml")).toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("name=\"ASSETS_API_ENDPOINT\">https?://[^:/<]+:(\\d+)").matcher(settings);
        if (!m.find()) throw new IOException("No port in ASSETS_API_ENDPOINT of the settings");
        return Integer.parseInt(m.group(1));
    }

    /**
     * Runs on the settings port until stopped (Ctrl-C). Optional arguments: the snappbox port
     * (default: settings port + 1) and the data folder (default: stubs/data).
     */
    public static void main(String[] args) throws Exception {
        int port = settingsPort();
        int boxPort = args.length > 0 ? Integer.parseInt(args[0]) : port + 1;
        File data = new File(args.length > 1 ? args[1] : System.getProperty("standin.data", "stubs/data"));
        final PlatformServer server = start(port, boxPort, data);
        server.platform.verbose = true;
        server.snappbox.listener().verbose = true;
        System.out.println("Platform stand-in on http://" + HOST + ":" + server.getPort()
                + " (" + ASSETS + ", " + AUTH + ", " + ENTITLEMENT + ", " + UGC + ", " + DRM + ", " + SITE + "), data " + data.getAbsolutePath());
        System.out.println("Snappbox stand-in on http://" + server.getSnappboxAddress() + " (/health, /asset/<id>)");
        boolean announced = server.announceSnappbox();
        System.out.println(announced ? "Snappbox announced as " + Snappbox.SERVICE_TYPE + " over mDNS, on http://"
                + HOST + ":" + Snappbox.ANNOUNCED_PORT + " (/health, /asset/<id>)"
                : "Snappbox not announced: mDNS does not run here");
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    // ---- helpers shared by the parts ----

    static String json(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Response error(int status, String key, String message) {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put(key, message);
        return Response.json(status, json(body));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".epub")) return "application/epub+zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".snap")) return "application/zip";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
        return "application/octet-stream";
    }

    /** The file with its Content-Length; "Range: bytes=N-" (or N-M) gives 206 with Content-Range. */
    static Response fileResponse(Request request, File file) {
        long length = file.length();
        String range = request.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            if (dash > 0) {
                long from = Long.parseLong(spec.substring(0, dash).trim());
                String end = spec.substring(dash + 1).trim();
                long to = end.isEmpty() ? length - 1 : Math.min(Long.parseLong(end), length - 1);
                if (from >= length || from > to) {
                    return error(416, "errorMessage", "Range " + spec + " is outside " + length + " bytes")
                            .header("Content-Range", "bytes */" + length);
                }
                return Response.file(206, file, from, to - from + 1, contentType(file.getName()))
                        .header("Accept-Ranges", "bytes")
                        .header("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
        }
        return Response.file(200, file, 0, length, contentType(file.getName())).header("Accept-Ranges", "bytes");
    }

    private static String etagOf(File file) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : sha1.digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
        return hex.append('"').toString();
    }

    private static int intParam(Request request, String name, int fallback) {
        String value = request.param(name);
        try {
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A file of the data folder named by the last path segment, or null. */
    private static File dataFile(File dir, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        File file = new File(dir, name);
        return file.isFile() ? file : null;
    }

    // ---- routes ----

    private Response handle(Request r) throws Exception {
        String p = r.path;
        if (p.startsWith(ASSETS + "/library/")) return library(r, p.substring((ASSETS + "/library/").length()));
        if (p.startsWith(ASSETS + "/files/") || p.startsWith(ASSETS + "/covers/")) return files(r, p);
        if (p.startsWith(AUTH + "/")) return auth(r, p.substring(AUTH.length() + 1));
        if (p.startsWith(ENTITLEMENT + "/")) return entitlement(r, p.substring(ENTITLEMENT.length() + 1));
        if (p.startsWith(UGC + "/voucher/redeem/")) return voucher(r, p.substring((UGC + "/voucher/redeem/").length()));
        if (p.startsWith(UGC + "/applications/")) return userContent(r, p.substring((UGC + "/applications/").length()));
        if (p.equals(DRM + "/get-licence-key")) return licenceKey(r);
        if (p.startsWith(SITE + "/")) return site(r, p.substring(SITE.length() + 1));
        return error(404, "errorMessage", "Not found: " + p);
    }

    /** <ASSETS>/library/<app>/index.php?action=listentities&entitytype=contentproduct|assetGroup... */
    private Response library(Request r, String rest) {
        String[] segments = rest.split("/");
        if (segments.length != 2 || !segments[1].equals("index.php")) return error(404, "error", "Not found: " + r.path);
        if (!segments[0].equals(catalogue.application)) return error(404, "error", "Unknown application " + segments[0]);
        if (!"GET".equals(r.method) && !"POST".equals(r.method)) return error(405, "error", "Use GET or POST");
        if (!"listentities".equals(r.param("action"))) return error(400, "error", "Unknown action " + r.param("action"));
        String entityType = r.param("entitytype");
        if ("assetGroup".equals(entityType)) {
            return Response.json(200, json(catalogue.listCollections()));
        }
        if (!"contentproduct".equals(entityType)) return error(400, "error", "Unknown entitytype " + entityType);
        String host = r.header("Host");
        String baseUrl = "http://" + (host != null ? host : HOST + ":" + getPort());
        String nameFilters = r.param("namefilters");
        if ("POST".equals(r.method)) {
            Map<String, String> form = r.form();
            if (form.containsKey("namefilters")) nameFilters = form.get("namefilters");
        }
        return Response.json(200, json(catalogue.listAssets(baseUrl, r.param("relationfilters"), r.param("nestedrelationship"),
                r.param("propertyfilters"), nameFilters, intParam(r, "start", 0), intParam(r, "limit", Integer.MAX_VALUE))));
    }

    /** Asset files (Content-Length, Range) and covers (ETag, 304 on a matching If-None-Match). */
    private Response files(Request r, String p) throws Exception {
        boolean cover = p.startsWith(ASSETS + "/covers/");
        String name = p.substring(p.indexOf('/', ASSETS.length() + 1) + 1);
        File file = dataFile(cover ? catalogue.coversDir : catalogue.filesDir, name);
        if (file == null) return error(404, "errorMessage", "No file " + name);
        if (!cover) return fileResponse(r, file);
        String etag = etagOf(file);
        if (etag.equals(r.header("If-None-Match"))) return new Response(304).header("ETag", etag);
        return fileResponse(r, file).header("ETag", etag);
    }

    /** <SITE>/<name>: the website's page and news feed, the files of the data folder's site/. */
    private Response site(Request r, String name) {
        File file = dataFile(siteDir, name);
        if (file == null) return error(404, "errorMessage", "No file " + name);
        return fileResponse(r, file);
    }

    private ObjectNode signedIn(Accounts.Account account) {
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        answer.put("authToken", accounts.issueToken(account));
        answer.put("user", Accounts.encodedUser(account));
        return answer;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The sign-in service: AuthenticateUser, RegisterUser, ForgotPassword, UpdateUser, VerifyAuthToken. */
    private Response auth(Request r, String operation) {
        // sign-in, registration and account updates post their fields (passwords, tokens) as a form body
        Map<String, String> form = r.form();
        if (operation.equals("AuthenticateUser")) {
            String userName = form.get("userId");
            String password = form.get("password");
            if (blank(userName) || blank(password)) return error(400, "errorMessage", "A user name and a password are needed");
            Accounts.Account account = accounts.find(userName);
            if (account == null || !account.password.equals(password)) {
                return error(401, "errorMessage", "The user name or the password is wrong");
            }
            return Response.json(200, json(signedIn(account)));
        }
        if (operation.equals("RegisterUser")) {
            for (String field : new String[] {"forename", "lastname", "username", "password", "email"}) {
                if (blank(form.get(field))) return error(400, "error_message", "The " + field + " is needed");
            }
            String userName = form.get("username");
            Accounts.Account account;
            synchronized (accounts) {
                if (accounts.find(userName) != null) return error(409, "error_message", "The user name " + userName + " is already taken");
                account = accounts.register(userName, form.get("password"), form.get("email"), form.get("forename"), form.get("lastname"));
            }
            return Response.json(200, json(signedIn(account)));
        }
        if (operation.equals("ForgotPassword")) {
            String email = r.param("email");
            if (blank(email)) return error(400, "errorMessage", "An email address is needed");
            Accounts.Account account = accounts.findByEmail(email);
            if (account == null) return error(404, "errorMessage", "No account has the email address " + email);
            ObjectNode answer = JsonNodeFactory.instance.objectNode();
            answer.put("message", "A new password was sent to " + account.email);
            return Response.json(200, json(answer));
        }
        if (operation.equals("UpdateUser")) {
            Accounts.Account account = accounts.byToken(form.get("authToken"));
            if (account == null) return error(401, "errorMessage", "The auth token is not valid");
            if (blank(form.get("email"))) return error(400, "errorMessage", "An email address is needed");
            accounts.update(account, form.get("email"), form.get("password"));
            ObjectNode answer = JsonNodeFactory.instance.objectNode();
            answer.put("user", Accounts.encodedUser(account));
            return Response.json(200, json(answer));
        }
        if (operation.equals("VerifyAuthToken")) {
            String token = r.param("authToken");
            Accounts.Account account = accounts.byToken(token);
            if (account == null) return error(401, "errorMessage", "The auth token is not valid");
            ObjectNode answer = JsonNodeFactory.instance.objectNode();
            answer.put("authToken", token);
            answer.put("user", Accounts.encodedUser(account));
            return Response.json(200, json(answer));
        }
        return error(404, "errorMessage", "Not found: " + r.path);
    }

    /** The billing side: RetrieveEntitlements, VerifyEntitlement, RecordPurchase. */
    private Response entitlement(Request r, String operation) {
        Accounts.Account account = accounts.byToken(r.param("authToken"));
        if (operation.equals("VerifyEntitlement")) {
            Catalogue.Asset asset = catalogue.findByName(r.param("productId"));
            if (asset == null) return error(404, "errorMessage", "No product " + r.param("productId"));
            ObjectNode answer = JsonNodeFactory.instance.objectNode();
            answer.put("productId", asset.name);
            // a free product needs no purchase; a paid one only what a test granted
            answer.put("entitled", asset.isFree() || accounts.isEntitled(account, asset.name));
            return Response.json(200, json(answer));
        }
        if (!operation.equals("RetrieveEntitlements") && !operation.equals("RecordPurchase")) {
            return error(404, "errorMessage", "Not found: " + r.path);
        }
        if (account == null) return error(401, "errorMessage", "The auth token is not valid");
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        if (operation.equals("RetrieveEntitlements")) {
            ArrayNode entitled = answer.putArray("entitled");
            for (String name : accounts.entitlements(account)) entitled.add(name);
        } else {
            Catalogue.Asset asset = catalogue.findByName(r.param("productId"));
            if (asset == null) return error(404, "errorMessage", "No product " + r.param("productId"));
            answer.put("productId", asset.name);
            answer.put("purchaseValidated", accounts.isEntitled(account, asset.name));
        }
        return Response.json(200, json(answer));
    }

    /** <UGC>/voucher/redeem/<code>: refused unless a test set the code. */
    private Response voucher(Request r, String code) {
        List<String> granted = accounts.voucher(code);
        if (granted == null) return error(404, "error_message", "The voucher code " + code + " is not valid");
        Accounts.Account account = accounts.byToken(r.header("Token"));
        if (account == null) return error(401, "error_message", "Sign in to redeem a voucher");
        accounts.grant(account, granted);
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        ArrayNode entitlements = answer.putArray("entitlements");
        for (String name : granted) entitlements.add(name);
        return Response.json(200, json(answer));
    }

    /**
     * <UGC>/applications/<app>/(highlights|bookmarks)/ POST (upsert a JSON array) and GET (all);
     * .../(highlights|bookmarks|notes)/<id> DELETE; .../assets/<guid>/(highlights|bookmarks)/ GET.
     * GET pages with page.page (1-based) and page.size, carries an ETag, 304 on If-None-Match.
     */
    private Response userContent(Request r, String rest) throws Exception {
        String[] s = rest.split("/");
        if (s.length < 2 || !s[0].equals(catalogue.application)) return error(404, "errorMessage", "Not found: " + r.path);
        Accounts.Account account = accounts.byToken(r.header("Token"));
        if (account == null) return error(401, "errorMessage", "A valid Token header is needed");
        boolean kind = s[1].equals("highlights") || s[1].equals("bookmarks");
        if (s.length == 2 && kind) {
            if ("POST".equals(r.method)) {
                JsonNode body;
                try {
                    body = MAPPER.readTree(r.bodyText());
                } catch (Exception e) {
                    return error(400, "errorMessage", "The body is not JSON");
                }
                if (body == null || !body.isArray()) return error(400, "errorMessage", "The body must be a JSON array");
                try {
                    return Response.json(200, json(userContent.upsert(account.id, s[1], body)));
                } catch (IllegalArgumentException e) {
                    return error(400, "errorMessage", e.getMessage());
                }
            }
            if ("GET".equals(r.method)) return listUserContent(r, account, s[1], null);
            return error(405, "errorMessage", "Use GET or POST");
        }
        if (s.length == 3 && (kind || s[1].equals("notes"))) {
            if (!"DELETE".equals(r.method)) return error(405, "errorMessage", "Use DELETE");
            boolean deleted = s[1].equals("notes") ? userContent.deleteNote(account.id, s[2]) : userContent.delete(account.id, s[1], s[2]);
            if (!deleted) return error(404, "errorMessage", "No " + s[1] + " item " + s[2]);
            ObjectNode answer = JsonNodeFactory.instance.objectNode();
            answer.put("id", s[2]);
            answer.put("deleted", true);
            return Response.json(200, json(answer));
        }
        if (s.length == 4 && s[1].equals("assets") && (s[3].equals("highlights") || s[3].equals("bookmarks"))) {
            if (!"GET".equals(r.method)) return error(405, "errorMessage", "Use GET");
            return listUserContent(r, account, s[3], s[2]);
        }
        return error(404, "errorMessage", "Not found: " + r.path);
    }

    private Response listUserContent(Request r, Accounts.Account account, String kind, String guid) {
        List<JsonNode> listed = userContent.list(account.id, kind, guid);
        String etag = UserContent.etag(account.id, kind, guid, listed);
        if (etag.equals(r.header("If-None-Match"))) return new Response(304).header("ETag", etag);
        ArrayNode page = UserContent.page(listed, intParam(r, "page.page", 1), intParam(r, "page.size", Integer.MAX_VALUE));
        return Response.json(200, json(page)).header("ETag", etag);
    }

    /** <DRM>/get-licence-key: always refused; this stand-in never hands out a key. */
    private Response licenceKey(Request r) {
        if (!"POST".equals(r.method)) return error(405, "message", "Use POST");
        String message = "Not entitled: no licence key is issued";
        try {
            JsonNode request = MAPPER.readTree(r.bodyText());
            Catalogue.Asset asset = catalogue.assets.get(request.path("entityId").asText());
            message = "Not entitled: no licence key for " + (asset != null ? asset.displayname : "asset " + request.path("entityId").asText())
                    + " to user " + request.path("userId").asText();
        } catch (Exception ignored) {
            // the refusal stands whatever the body
        }
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        answer.put("status", "FORBIDDEN");
        answer.put("type", "NOT_ENTITLED");
        answer.put("message", message);
        return Response.json(403, json(answer));
    }
}
