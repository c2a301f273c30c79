// Part of the stand-in API server (see ApiServer), which replaces the app's own API server here.
package stub.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.api.ApiServer.num;
import static stub.api.ApiServer.str;

/**
 * The read-only data: catalogue.json from the class path, with its day offsets turned into epoch
 * milliseconds counted from the moment it was loaded, and indexes by id.
 */
final class Catalogue {

    static final long DAY = 24L * 3600 * 1000;
    private static Catalogue instance;

    final long loaded = System.currentTimeMillis();
    final JsonObject root;
    final List<JsonObject> categories = new ArrayList<>();
    final Map<String, JsonObject> chains = new LinkedHashMap<>();
    final Map<String, JsonObject> branches = new LinkedHashMap<>();
    final Map<String, JsonObject> deals = new LinkedHashMap<>();
    /** Branch ids where a deal can be used; empty for online-only (pureplay) deals. */
    final Map<String, List<String>> dealBranches = new LinkedHashMap<>();
    /** Rich reward products by id, and the deal that offers each. */
    final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    final Map<Integer, String> productDeal = new LinkedHashMap<>();
    final Map<String, JsonObject> prizes = new LinkedHashMap<>();

    static synchronized Catalogue get() {
        if (instance == null) {
            instance = new Catalogue(read());
        }
        return instance;
    }

    private static JsonObject read() {
        try (InputStream in = Catalogue.class.getResourceAsStream("/catalogue.json")) {
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return new JsonParser().parse(r).getAsJsonObject();
                }
            }
            // run from the project folder without Maven's test resources
            return new JsonParser().parse(Files.readString(Path.of("stubs/server/catalogue.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.json not found on the class path", e);
        }
    }

    private Catalogue(JsonObject root) {
        this.root = root;
        root.getAsJsonArray("categories").forEach(e -> categories.add(e.getAsJsonObject()));
        root.getAsJsonArray("chains").forEach(e -> chains.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject()));
        root.getAsJsonArray("branches").forEach(e -> branches.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject()));
        root.getAsJsonArray("prizes").forEach(e -> prizes.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject()));
        for (JsonElement e : root.getAsJsonArray("deals")) {
            JsonObject d = e.getAsJsonObject();
            String id = str(d, "id");
            String chainId = str(d, "chainId");
            d.addProperty("chainName", str(chains.get(chainId), "name"));
            d.addProperty("thumbnailUrl", "images/deal-" + id + "-thumb.png");
            d.addProperty("imageUrl", "images/deal-" + id + ".png");
            d.addProperty("validFrom", days(d.remove("validFromDays")));
            d.addProperty("validTo", days(d.remove("validToDays")));
            d.addProperty("publicationDate", days(d.remove("publishedDays")));
            JsonObject coupon = d.getAsJsonObject("coupon");
            if (coupon != null && coupon.has("dateRestrictionDays")) {
                coupon.addProperty("dateRestriction", days(coupon.remove("dateRestrictionDays")));
            }
            List<String> at = new ArrayList<>();
            JsonArray listed = (JsonArray) d.remove("branchIds");
            if (listed != null) {
                listed.forEach(b -> at.add(b.getAsString()));
            } else if (!ApiServer.bool(d, "pureplay")) {
                branches.values().stream().filter(b -> chainId.equals(str(b, "chainId")))
                        .forEach(b -> at.add(str(b, "id")));
            }
            dealBranches.put(id, at);
            JsonObject rr = d.getAsJsonObject("richReward");
            if (rr != null) {
                rr.addProperty("expiryDate", days(rr.remove("expiryDays")));
                for (JsonElement p : rr.getAsJsonArray("products")) {
                    int pid = p.getAsJsonObject().get("id").getAsInt();
                    products.put(pid, p.getAsJsonObject());
                    productDeal.put(pid, id);
                }
            }
            deals.put(id, d);
        }
    }

    private long days(JsonElement offset) {
        return loaded + Math.round((offset == null ? 0 : offset.getAsDouble()) * DAY);
    }

    /** A number from "settings", overridden by the system property api.&lt;name&gt;. */
    int setting(String name) {
        String p = System.getProperty("api." + name);
        return p != null ? Integer.parseInt(p) : (int) num(root.getAsJsonObject("settings"), name, 0);
    }

    JsonArray list(String key) {
        return root.getAsJsonArray(key);
    }

    static double[] pos(JsonObject branch) {
        return new double[]{num(branch, "latitude", 0), num(branch, "longitude", 0)};
    }

    String categoryName(String id) {
        return categories.stream().filter(c -> id.equals(str(c, "id"))).map(c -> str(c, "name"))
                .findFirst().orElse(null);
    }
}
