package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad server, on loopback with the JDK's HTTP server. It answers the SDK's init
 * handshake (POST /init: the "config" of its data; 403 without an app key; a config with "status"
 * answers that status), its ad requests (POST /ad: the data's "ads" in turn, an entry {"status": n}
 * answering that status, an empty answer when there are none), the images (GET /img/name: the
 * PNGs beside this file), a plain page for links and web ads (GET /page/name) and the stat uploads
 * (POST /stat, kept; GET /stat gives them back). The addresses it hands out are built from each
 * request's own Host. Each request is printed.
 */
public final class AdServer {
    public static final int PORT = 18090;
    private static final File FOLDER = new File("stubs/adserver");

    private final HttpServer server;
    private final JSONObject data;
    private int turn = 0;
    private final List<String> requests = new ArrayList<>();
    private final JSONArray uploads = new JSONArray();

    /**
     * Serves data ({"config": {...}, "ads": [...]}) on PORT until stop().
     */
    public AdServer(JSONObject data) throws Exception {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The data file stubs/adserver/ads.json.
     */
    public static JSONObject defaultData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(FOLDER, "ads.json").toPath()), "UTF-8"));
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * "METHOD path" of each request so far.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The stat uploads received, each with its form fields.
     */
    public synchronized JSONArray getUploads() {
        return uploads;
    }

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            Map<String, String> form = parse(exchange.getRequestBody());
            int status = 200;
            byte[] body = new byte[0];
            synchronized (this) {
                requests.add(method + " " + path);
                if (path.equals("/init")) {
                    if (form.getOrDefault("appkey", "").isEmpty()) {
                        status = 403;
                    } else if (data.getJSONObject("config").has("status")) {
                        status = data.getJSONObject("config").getInt("status");
                    } else {
                        JSONObject config = new JSONObject(data.getJSONObject("config").toString());
                        config.put("slot_host", host + "/ad");
                        config.put("stat_host", host + "/stat");
                        body = config.toString().getBytes("UTF-8");
                    }
                } else if (path.equals("/ad")) {
                    JSONArray ads = data.getJSONArray("ads");
                    if (ads.length() > 0) {
                        JSONObject ad = ads.getJSONObject(turn++ % ads.length());
                        if (ad.has("status")) {
                            status = ad.getInt("status");
                        } else {
                            body = withHost(ad, host).toString().getBytes("UTF-8");
                        }
                    }
                } else if (path.equals("/stat") && method.equals("POST")) {
                    uploads.put(new JSONObject(form));
                    System.out.println("[ad server] stat upload: " + new JSONObject(form));
                } else if (path.equals("/stat")) {
                    body = uploads.toString().getBytes("UTF-8");
                } else if (path.startsWith("/img/") && new File(FOLDER, path.substring(5)).isFile()) {
                    body = Files.readAllBytes(new File(FOLDER, path.substring(5)).toPath());
                } else if (path.startsWith("/page/")) {
                    body = ("<html><body><h1>" + path.substring(6) + "</h1></body></html>").getBytes("UTF-8");
                } else {
                    status = 404;
                }
            }
            System.out.println("[ad server] " + method + " " + path + " -> " + status);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * The ad with each address that starts with "/" made absolute.
     */
    private static JSONObject withHost(JSONObject ad, String host) throws Exception {
        JSONObject copy = new JSONObject(ad.toString());
        for (String key : new String[]{"link", "watermark_url"}) {
            if (copy.optString(key).startsWith("/")) {
                copy.put(key, host + copy.getString(key));
            }
        }
        JSONArray items = copy.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("url").startsWith("/")) {
                item.put("url", host + item.getString("url"));
            }
        }
        return copy;
    }

    private static Map<String, String> parse(InputStream in) throws Exception {
        Map<String, String> form = new HashMap<>();
        String text = new String(in.readAllBytes(), "UTF-8");
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
