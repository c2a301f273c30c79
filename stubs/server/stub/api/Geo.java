// Part of the stand-in API server (see ApiServer), which replaces the app's own API server here.
package stub.api;

import java.util.List;

/** Distances, "lat,lng" strings, encoded polylines and geohashes for the stub's answers. */
final class Geo {

    private Geo() {
    }

    /** "51.5,-0.12" → {51.5, -0.12}; null for missing, unreadable or the app's "0.00,0.00". */
    static double[] parse(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            double[] ll = {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
            return ll[0] == 0 && ll[1] == 0 ? null : ll;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String format(double[] p) {
        return p[0] + "," + p[1];
    }

    /** Great-circle distance in miles. */
    static double miles(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String heading(double[] a, double[] b) {
        String ns = b[0] > a[0] ? "north" : "south";
        String ew = b[1] > a[1] ? "east" : "west";
        return Math.abs(b[0] - a[0]) > 2 * Math.abs(b[1] - a[1]) ? ns
                : Math.abs(b[1] - a[1]) > 2 * Math.abs(b[0] - a[0]) ? ew : ns + "-" + ew;
    }

    /** Google's encoded polyline format, the one MapUtils.decodeRoutePoints reads back. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** Standard base-32 geohash: longitude and latitude halved in turn, 5 bits a character. */
    static String geohash(double[] p, int length) {
        double[][] range = {{-90, 90}, {-180, 180}};
        StringBuilder out = new StringBuilder();
        for (int bit = 0, ch = 0; out.length() < length; bit++) {
            int axis = bit % 2 == 0 ? 1 : 0;
            double mid = (range[axis][0] + range[axis][1]) / 2;
            boolean high = p[axis] >= mid;
            range[axis][high ? 0 : 1] = mid;
            ch = ch << 1 | (high ? 1 : 0);
            if (bit % 5 == 4) {
                out.append("0123456789bcdefghjkmnpqrstuvwxyz".charAt(ch));
                ch = 0;
            }
        }
        return out.toString();
    }
}
