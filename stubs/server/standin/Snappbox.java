// Stand-in for the snappbox (a local content box, a device): its own small listener answering
// GET /health and GET /asset/<catalogue id> (the asset's file, with Range), as
// DownloadManager.getDownloadRequestUrl builds "http://<box address>/health" and "/asset/<id>";
// it can announce itself as _snappbox._tcp.local. over mDNS (JmDNS) for LannelorDiscovery.
// LannelorDiscovery keeps only the announced host address, so the app asks the announced box on
// port 80, as for a real box: announcing also opens a second listener on port 80 of that address.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

final class Snappbox {

    static final String SERVICE_TYPE = "_snappbox._tcp.local.";
    static final String SERVICE_NAME = "Lannelor stand-in snappbox";
    static final int ANNOUNCED_PORT = 80;

    private final Catalogue catalogue;
    private final HttpListener listener;
    private final HttpListener announced;
    /** The requests answered, as "GET /health", oldest first. */
    final List<String> requests = new ArrayList<String>();
    private JmDNS jmdns;

    Snappbox(Catalogue catalogue) {
        this.catalogue = catalogue;
        this.listener = new HttpListener("snappbox", this::handle);
        this.announced = new HttpListener("snappbox-announced", this::handle);
    }

    void start(int port) throws IOException {
        listener.start(PlatformServer.HOST, port);
    }

    int port() {
        return listener.port();
    }

    HttpListener listener() {
        return listener;
    }

    private HttpListener.Response handle(HttpListener.Request request) {
        synchronized (requests) {
            requests.add(request.method + " " + request.path);
        }
        if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
            return PlatformServer.error(405, "errorMessage", "Only GET is served");
        }
        if (request.path.equals("/health")) {
            return HttpListener.Response.json(200, "{\"status\":\"UP\",\"assets\":" + catalogue.assets.size() + "}");
        }
        if (request.path.startsWith("/asset/")) {
            Catalogue.Asset asset = catalogue.assets.get(request.path.substring("/asset/".length()));
            if (asset == null) {
                return PlatformServer.error(404, "errorMessage", "No asset with id " + request.path.substring("/asset/".length()));
            }
            return PlatformServer.fileResponse(request, asset.file);
        }
        return PlatformServer.error(404, "errorMessage", "Not found: " + request.path);
    }

    /**
     * Listens on port 80 of the address it listens on as well (that needs root) and registers the
     * box there over mDNS; false if either fails here.
     */
    boolean announce() {
        try {
            announced.verbose = listener.verbose;
            announced.start(PlatformServer.HOST, ANNOUNCED_PORT);
            jmdns = JmDNS.create(InetAddress.getByName(PlatformServer.HOST), "lannelor-standin-snappbox");
            jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, SERVICE_NAME, ANNOUNCED_PORT, "path=/"));
            return true;
        } catch (IOException e) {
            System.err.println("snappbox: mDNS announcement on port " + ANNOUNCED_PORT + " failed: " + e);
            unannounce();
            return false;
        }
    }

    void stop() {
        unannounce();
        listener.stop();
    }

    private void unannounce() {
        if (jmdns != null) {
            try {
                jmdns.unregisterAllServices();
                jmdns.close();
            } catch (IOException ignored) {
            }
            jmdns = null;
        }
        announced.stop();
    }
}
