/*
 * Stand-in for the map server (NTJ-Map-Server): GET /map?<query> answers a PNG map drawn from the
 * request, the way MapScreen asks for it:
 *
 *   lat, lon        centre, in milliseconds of arc (degrees times 3600000)
 *   scale, zoom     the entry of the app's scale table; a pixel is zoom * 8^scale milliseconds
 *   width, height   size of the image in pixels
 *   mode            1 draws the night colours; dir, enc, fc, fs and ft are accepted and ignored
 *
 * The picture is equirectangular: a grid of whole seconds, minutes or degrees labelled with its
 * values, a few railways, roads and places of central Tokyo, and the request's centre and scale in
 * the bottom line, so a pan or a zoom always gives a different image. Missing values take a view of
 * Tokyo Station. Plain Java 8 with no dependencies (the build compiles stubs/ with -source 8).
 */

import com.sun.net.httpserver.HttpExchange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

public class MapStub {

    /** Milliseconds of arc of a value in degrees. */
    static int ms(double degrees) {
        return (int) Math.round(degrees * 3600000);
    }

    /** Railways (green) as lat/lon pairs in degrees: the Yamanote loop and the Chuo line. */
    static final double[][] RAILWAYS = {
        { 35.6812, 139.7671, 35.6984, 139.7731, 35.7138, 139.7773, 35.7281, 139.7707, 35.7381,
          139.7608, 35.7295, 139.7109, 35.6896, 139.7006, 35.6580, 139.7016, 35.6467, 139.7101,
          35.6285, 139.7388, 35.6553, 139.7571, 35.6812, 139.7671 },
        { 35.6812, 139.7671, 35.6993, 139.7527, 35.6896, 139.7006, 35.7056, 139.6497 },
    };

    /** Roads (orange): Route 1, Route 20, Route 246 and Chuo-dori. */
    static final double[][] ROADS = {
        { 35.6812, 139.7671, 35.6553, 139.7571, 35.6285, 139.7388, 35.5889, 139.7240 },
        { 35.6852, 139.7528, 35.6896, 139.7006, 35.6830, 139.6420 },
        { 35.6740, 139.7430, 35.6580, 139.7016, 35.6330, 139.6650 },
        { 35.7138, 139.7773, 35.6984, 139.7731, 35.6717, 139.7650, 35.6553, 139.7571 },
    };

    static final String[] PLACE_NAMES = { "Tokyo Sta.", "Ginza", "Akihabara", "Ueno",
        "Ikebukuro", "Shinjuku", "Shibuya", "Shinagawa", "Imperial Palace" };
    static final double[] PLACES = { 35.6812, 139.7671, 35.6717, 139.7650, 35.6984, 139.7731,
        35.7138, 139.7773, 35.7295, 139.7109, 35.6896, 139.7006, 35.6580, 139.7016, 35.6285,
        139.7388, 35.6852, 139.7528 };

    /** Grid spacings to choose from, in milliseconds of arc: 1 second to 10 degrees. */
    static final long[] GRID = { 1000, 2000, 5000, 10000, 30000, 60000, 120000, 300000, 600000,
        1800000, 3600000, 7200000, 18000000, 36000000 };

    /** The map of a request's query (the part after '?', may be null or empty) as PNG bytes. */
    static byte[] render(String query) throws IOException {
        long lat = param(query, "lat", ms(35.6812));
        long lon = param(query, "lon", ms(139.7671));
        int scale = (int) Math.max(0, Math.min(6, param(query, "scale", 3)));
        long zoom = Math.max(1, param(query, "zoom", 7));
        int w = (int) Math.max(16, Math.min(1024, param(query, "width", 240)));
        int h = (int) Math.max(16, Math.min(1024, param(query, "height", 300)));
        boolean night = param(query, "mode", 0) == 1;
        long res = zoom << (3 * scale); // milliseconds of arc to a pixel

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.setColor(night ? new Color(0x20262E) : new Color(0xF2EFE9));
        g.fillRect(0, 0, w, h);

        // grid: the first spacing that leaves at least 60 pixels between lines
        long step = GRID[GRID.length - 1];
        for (int i = GRID.length - 1; i >= 0 && GRID[i] / res >= 60; i--)
            step = GRID[i];
        g.setColor(night ? new Color(0x3A4450) : new Color(0xD0CCC4));
        g.setStroke(new BasicStroke(1));
        long west = lon - res * w / 2, north = lat + res * h / 2;
        for (long v = Math.floorDiv(west, step) * step; v <= west + res * w; v += step) {
            int x = (int) ((v - west) / res);
            g.drawLine(x, 0, x, h);
            g.drawString(degrees(v), x + 2, 12);
        }
        for (long v = Math.floorDiv(north, step) * step; v >= north - res * h; v -= step) {
            int y = (int) ((north - v) / res);
            g.drawLine(0, y, w, y);
            g.drawString(degrees(v), 2, y - 2);
        }

        // the Imperial Palace grounds, about 1.4 km across
        int[] palace = point(PLACES[16], PLACES[17], west, north, res);
        int r = (int) (ms(0.0065) / res);
        g.setColor(night ? new Color(0x2F4A35) : new Color(0xBFE3B4));
        g.fillOval(palace[0] - r, palace[1] - r, 2 * r, 2 * r);

        float width = Math.max(1f, 6f - scale);
        drawLines(g, ROADS, new Color(0xF0A030), width + 1, west, north, res);
        drawLines(g, RAILWAYS, new Color(0x40A040), width, west, north, res);

        g.setColor(night ? Color.WHITE : Color.BLACK);
        for (int i = 0; i < PLACE_NAMES.length; i++) {
            int[] p = point(PLACES[2 * i], PLACES[2 * i + 1], west, north, res);
            g.fillOval(p[0] - 3, p[1] - 3, 6, 6);
            g.drawString(PLACE_NAMES[i], p[0] + 5, p[1] + 4);
        }

        // the request itself
        String line = String.format("%s %s  scale %d zoom %d", degrees(lat), degrees(lon), scale,
                zoom);
        g.setColor(night ? Color.BLACK : Color.WHITE);
        g.fillRect(0, h - 14, w, 14);
        g.setColor(night ? Color.WHITE : Color.DARK_GRAY);
        g.drawString(line, 3, h - 3);
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Answers GET /map?<query> with the map; other methods get 405. */
    static void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int code = 200;
        if ("GET".equals(ex.getRequestMethod())) {
            body = render(ex.getRequestURI().getRawQuery());
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            code = 405;
            body = "GET only".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/plain");
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static void drawLines(Graphics2D g, double[][] lines, Color color, float width, long west,
            long north, long res) {
        g.setColor(color);
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (double[] line : lines) {
            int[] a = point(line[0], line[1], west, north, res);
            for (int i = 2; i < line.length; i += 2) {
                int[] b = point(line[i], line[i + 1], west, north, res);
                g.drawLine(a[0], a[1], b[0], b[1]);
                a = b;
            }
        }
    }

    /** Pixel of a point in degrees; far-off points are clamped, so a line still heads their way. */
    static int[] point(double latDeg, double lonDeg, long west, long north, long res) {
        long x = (ms(lonDeg) - west) / res, y = (north - ms(latDeg)) / res;
        return new int[] { (int) Math.max(-100000, Math.min(100000, x)),
            (int) Math.max(-100000, Math.min(100000, y)) };
    }

    /** Degrees, minutes and seconds of a value in milliseconds of arc, e.g. 35°40'52". */
    static String degrees(long msOfArc) {
        long s = Math.round(Math.abs(msOfArc) / 1000.0);
        return (msOfArc < 0 ? "-" : "") + s / 3600 + "\u00B0" + s / 60 % 60 + "'" + s % 60 + "\"";
    }

    /** A whole-number parameter of the query, or def when it is missing or not a number. */
    static long param(String query, String name, long def) throws IOException {
        if (query == null)
            return def;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    return Long.parseLong(value.trim());
                } catch (IllegalArgumentException e) {
                    return def;
                }
            }
        }
        return def;
    }
}
