// Stand-in for the snappbox (a local content box, a device): its own small listener answering
// GET /health and GET /asset/<catalogue id> (the asset's file, with Range), as
// DownloadManager.getDownloadRequestUrl builds "http://<box address>/health" and "/asset/<id>";
// it can announce itself as _snappbox._tcp.local. over mDNS (JmDNS) for LannelorDiscovery.
package standin;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

final class Snappbox {

    static final String SERVICE_TYPE = "_snappbox._tcp.local.";
    static final String SERVICE_NAME = "Lannelor stand-in snappbox";

    private final Catalogue catalogue;
    private final HttpListener listener;
    private JmDNS jmdns;

    Snappbox(Catalogue catalogue) {
        this.catalogue = catalogue;
        this.listener = new HttpListener("snappbox", this::handle);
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

    /** Registers the box over mDNS on the address it listens on; false if that fails here. */
    boolean announce() {
        try {
            jmdns = JmDNS.create(InetAddress.getByName(PlatformServer.HOST), "lannelor-standin-snappbox");
            jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, SERVICE_NAME, port(), "path=/"));
            return true;
        } catch (IOException e) {
            System.err.println("snappbox: mDNS announcement failed: " + e);
            jmdns = null;
            return false;
        }
    }

    void stop() {
        if (jmdns != null) {
            try {
                jmdns.unregisterAllServices();
                jmdns.close();
            } catch (IOException ignored) {
            }
            jmdns = null;
        }
        listener.stop();
    }
}
