// Stand-in for the weather service (https://www.yr.no), which can't be reached here. It serves the
// calls the widget makes, over HTTPS on 127.0.0.1:443, from the places in a data file:
//   /api/v0/locations/suggest?language=..&q=TEXT   places whose name starts with TEXT
//   /api/v0/locations/search?..&lat=..&lon=..      places near the position, nearest first
//   /_/websvc/jsonforslagsboks.aspx?s=TEXT&spr=..  the old suggestion service
//   /en/content/ID/meteogram.svg, /nb/innhold/ID/meteogram.svg, OLD_PATH + avansert_meteogram.svg
//   OLD_PATH + avansert_meteogram.png                 the old picture: a PNG drawn from the place
// Anything else answers 404.
// Run: java stubs/WeatherServiceStub.java stubs/places.csv KEYSTORE.p12 PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherServiceStub {
    static final double NEARBY_KM = 100;

    record Place(String id, String name, String category, String country, double lat, double lon, String oldPath) {
    }

    static final List<Place> places = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";");
            places.add(new Place(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]), f[6]));
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WeatherServiceStub::handle);
        server.start();
        System.out.println("weather service stand-in: " + places.size() + " places on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = null;
        byte[] png = null;
        String type = "application/json";
        if (path.equals("/api/v0/locations/suggest")) {
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            body = locations(places.stream().filter(p -> p.name.toLowerCase(Locale.ROOT).startsWith(q)).toList());
        } else if (path.equals("/api/v0/locations/search") && query.containsKey("lat") && query.containsKey("lon")) {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            body = locations(places.stream().filter(p -> km(p, lat, lon) <= NEARBY_KM)
                    .sorted(Comparator.comparingDouble(p -> km(p, lat, lon))).toList());
        } else if (path.equals("/_/websvc/jsonforslagsboks.aspx")) {
            String s = query.getOrDefault("s", "");
            List<String> rows = new ArrayList<>();
            for (Place p : places) {
                if (p.name.toLowerCase(Locale.ROOT).startsWith(s.toLowerCase(Locale.ROOT))) {
                    rows.add("[" + json(p.name) + "," + json(p.oldPath) + "," + json(p.category + ", " + p.country) + "]");
                }
            }
            body = "[" + json(s) + ",[" + String.join(",", rows) + "]]";
        } else {
            Place place = meteogramPlace(path);
            if (place != null) {
                body = meteogram(place);
                type = "image/svg+xml";
            } else if ((place = meteogramPlace(path.replace("avansert_meteogram.png", "avansert_meteogram.svg"))) != null) {
                png = picture(place);
            }
        }
        byte[] bytes = png != null ? png : body == null ? "Not found".getBytes(StandardCharsets.UTF_8) : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", png != null ? "image/png" : (body == null ? "text/plain" : type) + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null && png == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Place meteogramPlace(String path) {
        for (Place p : places) {
            if (path.equals("/en/content/" + p.id + "/meteogram.svg") || path.equals("/nb/innhold/" + p.id + "/meteogram.svg")
                    || path.equals(p.oldPath + "avansert_meteogram.svg")) {
                return p;
            }
        }
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static String locations(List<Place> found) {
        List<String> items = new ArrayList<>();
        for (Place p : found) {
            items.add("{\"id\":" + json(p.id) + ",\"name\":" + json(p.name) + ",\"category\":{\"name\":" + json(p.category)
                    + "},\"country\":{\"name\":" + json(p.country) + "}}");
        }
        return "{\"_embedded\":{\"location\":[" + String.join(",", items) + "]}}";
    }

    static double km(Place p, double lat, double lon) {
        double dLat = Math.toRadians(p.lat - lat);
        double dLon = Math.toRadians(p.lon - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static String meteogram(Place p) {
        String title = (p.name + ", " + p.country).replace("&", "&amp;").replace("<", "&lt;");
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"800\" height=\"300\" viewBox=\"0 0 800 300\">"
                + "<rect width=\"800\" height=\"300\" fill=\"#ffffff\"/>"
                + "<rect x=\"20\" y=\"60\" width=\"760\" height=\"220\" fill=\"#dbe9f6\" stroke=\"#1f6fc8\" stroke-width=\"2\"/>"
                + "<text x=\"20\" y=\"40\" font-family=\"sans-serif\" font-size=\"28\" fill=\"#000000\">" + title + "</text></svg>";
    }

    static byte[] picture(Place p) throws IOException {
        BufferedImage image = new BufferedImage(800, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 300);
        g.setColor(new Color(0xdbe9f6));
        g.fillRect(20, 60, 760, 220);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString(p.name + ", " + p.country, 20, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
