/*
 * Each request is routed on the first segment of its path, on threads from a cached pool, which is
 * why the report log is a synchronized list. The catalogue is split once at construction, with
 * lines whose eighth column is 1 becoming ads. The list reply puts an ad after every space-th app,
 * taking ads.get(shown / space % ads.size()): with space 3 and two ads, the third app is followed
 * by ad 1 and the sixth by ad 0. An apk reply is a body of zero bytes, as long as the app's size
 * column, and each icon is a square whose colour comes from the hash of its id.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the store's server, which cannot be had: serves the list and the wash list from a
 * catalogue file, answers and logs the report URLs it hands out, and serves each app's file and
 * icon. URLs in replies are built from the address the client used.
 * <p>
 * Run: java stubs/server/storeserver/StoreServer.java [port] [--flag-download] [catalogue]
 * (port 8090 and stubs/catalog.tsv by default). --flag-download makes the list say
 * flag_download 1, so the download URL comes from the reply to the first click report.
 */
public class StoreServer {

    private final List<String[]> apps = new ArrayList<>();
    private final List<String[]> ads = new ArrayList<>();
    private final boolean flagDownload;
    private final HttpServer server;
    /**
     * One line per report received: kind, app id and query.
     */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public StoreServer(int port, String catalogue, boolean flagDownload) throws IOException {
        for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] app = line.split("\t");
                ("1".equals(app[7]) ? ads : apps).add(app);
            }
        }
        this.flagDownload = flagDownload;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        boolean flagDownload = rest.remove("--flag-download");
        int port = rest.isEmpty() ? 8090 : Integer.parseInt(rest.remove(0));
        new StoreServer(port, rest.isEmpty() ? "stubs/catalog.tsv" : rest.get(0), flagDownload);
        System.out.println("store stub on port " + port + (flagDownload ? ", flag_download 1" : ""));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String query = exchange.getRequestURI().getRawQuery();
        String type = "application/json";
        byte[] body;
        if (path[0].equals("list") || path[0].equals("wash")) {
            int space = Integer.parseInt(param(query, "space", "0"));
            List<String> asked = Arrays.asList(param(query, "apks", "").split(","));
            StringBuilder list = new StringBuilder();
            int shown = 0;
            for (String[] app : apps) {
                if (path[0].equals("wash") && !asked.contains(app[2])) {
                    continue;
                }
                list.append(list.length() > 0 ? "," : "").append(json(app, base));
                if (path[0].equals("list") && space > 0 && ++shown % space == 0 && !ads.isEmpty()) {
                    list.append(",").append(json(ads.get(shown / space % ads.size()), base));
                }
            }
            body = ("{\"rtp_method\":\"GET\",\"flag_replace\":1,\"flag_download\":" + (flagDownload ? 1 : 0)
                    + ",\"list\":[" + list + "]}").getBytes(StandardCharsets.UTF_8);
        } else if (path[0].equals("rpt") && path.length == 3) {
            String line = "report " + path[1] + " " + path[2] + (query == null ? "" : " " + query);
            reports.add(line);
            System.out.println(line);
            body = (flagDownload && path[1].equals("cd") ? "{\"href_download\":\"" + base + "apk/" + path[2] + "\"}"
                    : "{}").getBytes(StandardCharsets.UTF_8);
        } else if (path[0].equals("apk") && find(path[1]) != null) {
            type = "application/vnd.android.package-archive";
            body = new byte[Integer.parseInt(find(path[1])[3])];
        } else if (path[0].equals("icon") && path.length == 2) {
            BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics paint = icon.getGraphics();
            paint.setColor(Color.getHSBColor(path[1].hashCode() % 10 / 10f, 0.6f, 0.9f));
            paint.fillRect(0, 0, 48, 48);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            type = "image/png";
            body = png.toByteArray();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String[] find(String appid) {
        for (List<String[]> group : Arrays.asList(apps, ads)) {
            for (String[] app : group) {
                if (app[0].equals(appid)) {
                    return app;
                }
            }
        }
        return null;
    }

    private static String param(String query, String name, String fallback) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return fallback;
    }

    private String json(String[] app, String base) {
        String rpt = base + "rpt/%s/" + app[0];
        return String.format("{\"appid\":\"%s\",\"appname\":\"%s\",\"apk\":\"%s\",\"icon\":\"%sicon/%s\","
                        + "\"size\":\"%s\",\"downcount\":\"%s\",\"versionname\":\"%s\",\"versioncode\":\"%s\","
                        + (flagDownload ? "" : "\"href_download\":\"" + base + "apk/" + app[0] + "\",")
                        + "\"rpt_ss\":[\"%s\"],\"rpt_cd\":[\"%s?x=__X__&y=__Y__\",\"%s\"],\"rpt_dc\":[\"%s\"],"
                        + "\"rpt_dl\":[\"%s\"],\"rpt_ic\":[\"%s\"],\"rpt_ac\":[\"%s\"]}",
                app[0], app[1], app[2], base, app[0], app[3], app[4], app[5], app[6],
                String.format(rpt, "ss"), String.format(rpt, "cd"), String.format(rpt, "cd2"),
                String.format(rpt, "dc"), String.format(rpt, "dl"), String.format(rpt, "ic"), String.format(rpt, "ac"));
    }
}
