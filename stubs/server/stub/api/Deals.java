// Part of the stand-in API server (see ApiServer), which replaces the app's own API server here.
package stub.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static stub.api.ApiServer.Call;
import static stub.api.ApiServer.arr;
import static stub.api.ApiServer.bool;
import static stub.api.ApiServer.fail;
import static stub.api.ApiServer.num;
import static stub.api.ApiServer.obj;
import static stub.api.ApiServer.route;
import static stub.api.ApiServer.str;
import static stub.api.ApiServer.strings;

/**
 * The deal catalogue as the app queries it: search with filters, keyword, distance, sort and
 * paging; facets; the personalised, saved and coupon streams; coupon availability and
 * redemption; deal locations; chains, branches, categories, beacons and adverts.
 */
final class Deals {

    static final String BEACON_UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    /** One deal found for a query, with its nearest branch when a location was given. */
    record Hit(JsonObject deal, JsonObject branch, Double miles) {
        String id() {
            return str(deal, "id");
        }
    }

    /** A coupon redemption: who, which deal, at the branch nearest to where it happened. */
    record Redemption(String memberId, String dealId, String branchId, long at) {
    }

    static final List<Redemption> redemptions = new ArrayList<>();

    static void reset() {
        redemptions.clear();
    }

    static void routes() {
        route("GET", "deals", false, c -> page(c, find(c, filters(c.q("filters")), null, true), null));
        route("GET", "deals/facets/template", false, c -> obj("allCount", current().size(),
                "results", Catalogue.get().list("facetsTemplate").deepCopy()));
        route("GET", "deals/facets", false, Deals::facets);
        route("GET", "deals/([^/]+)/locations", false, Deals::locations);
        route("GET", "deals/([^/]+)/branch-heatmap", false, Deals::heatmap);
        route("GET", "deals/([^/]+)", false, c -> render(hit(deal(c.seg(1)), c.loc())));
        route("GET", "members/me/deals/personalised", true, Deals::personalised);
        route("GET", "members/me/deals/saved/bucket/([^/]+)", true, c -> {
            List<Hit> hits = new ArrayList<>();
            c.me.saved.forEach((id, buckets) -> {
                if (buckets.contains(c.seg(1)) && Catalogue.get().deals.containsKey(id)) {
                    hits.add(0, hit(deal(id), c.loc()));
                }
            });
            return obj("allCount", hits.size(), "limit", hits.size(), "results", arr(hits.stream().map(Deals::render).toList()));
        });
        route("GET", "members/me/coupons", true, c -> page(c, coupons(c), null));
        route("GET", "members/me/coupons/available", true, c -> obj("available", c.loc() != null && !coupons(c).isEmpty()));
        route("GET", "members/me/deals/([^/]+)/coupons", true, c -> coupon(c.me, couponDeal(c.seg(1))));
        route("PUT", "members/me/deals/([^/]+)/coupons", true, Deals::redeem);
        route("GET", "members/me/deals/beacon/([^/]+)/(-?\\d+)/(-?\\d+)", true, Deals::beacon);
        route("GET", "categories", false, c -> obj("categories", arr(Catalogue.get().categories.stream()
                .map(cat -> { JsonObject o = cat.deepCopy(); o.add("subCategories", new JsonArray()); return o; })
                .toList())));
        route("GET", "chains", false, Deals::chains);
        route("GET", "chains/([^/]+)", false, c -> chain(c.seg(1)).deepCopy());
        route("GET", "chains/([^/]+)/branches", false, c -> {
            chain(c.seg(1));
            double[] at = c.loc();
            return arr(Catalogue.get().branches.values().stream().filter(b -> c.seg(1).equals(str(b, "chainId")))
                    .sorted(Comparator.comparingDouble(b -> at == null ? 0 : Geo.miles(at, Catalogue.pos(b))))
                    .map(b -> obj("id", str(b, "id"), "name", str(b, "name"), "address", str(b, "address"),
                            "location", Geo.format(Catalogue.pos(b)),
                            "distance", at == null ? null : Geo.round2(Geo.miles(at, Catalogue.pos(b)))))
                    .toList());
        });
        route("GET", "branch/([^/]+)", false, c -> branch(c.seg(1)));
        route("GET", "branches", false, Deals::branches);
        route("GET", "adverts", false, c -> obj("adverts", Catalogue.get().list("adverts").deepCopy()));
    }

    // ---------------------------------------------------------------- lookups

    static JsonObject deal(String id) {
        JsonObject d = Catalogue.get().deals.get(id);
        if (d == null) throw fail(404, "No deal " + id);
        return d;
    }

    static JsonObject chain(String id) {
        JsonObject c = Catalogue.get().chains.get(id);
        if (c == null) throw fail(404, "No chain " + id);
        return c;
    }

    /** Deals valid right now. */
    static List<JsonObject> current() {
        long now = System.currentTimeMillis();
        return Catalogue.get().deals.values().stream()
                .filter(d -> num(d, "validFrom", 0) <= now && num(d, "validTo", 0) >= now).toList();
    }

    static Hit hit(JsonObject deal, double[] at) {
        JsonObject best = null;
        Double miles = null;
        if (at != null) {
            for (String b : Catalogue.get().dealBranches.get(str(deal, "id"))) {
                JsonObject branch = Catalogue.get().branches.get(b);
                double d = Geo.miles(at, Catalogue.pos(branch));
                if (miles == null || d < miles) {
                    miles = d;
                    best = branch;
                }
            }
        }
        return new Hit(deal, best, miles == null ? null : Geo.round2(miles));
    }

    /** The deal as the app's Deal model reads it: nearest store, distance, products in stock. */
    static JsonObject render(Hit h) {
        JsonObject d = h.deal().deepCopy();
        if (h.branch() != null) {
            d.add("closestStore", location(h.branch(), h.miles()));
            d.addProperty("distanceInMiles", h.miles());
        }
        JsonObject rr = d.getAsJsonObject("richReward");
        if (rr != null) {
            Rewards.inStock(rr);
        }
        return d;
    }

    /** DealLocation: a branch with its QR code and distance. */
    static JsonObject location(JsonObject branch, Double miles) {
        return obj("id", str(branch, "id"), "location", Geo.format(Catalogue.pos(branch)), "name", str(branch, "name"),
                "address", str(branch, "address"), "distance", miles, "qr", str(branch, "qr"));
    }

    // ---------------------------------------------------------------- search

    /** "key:v1|v2,key2:v3" → key → values. */
    static Map<String, Set<String>> filters(String raw) {
        Map<String, Set<String>> f = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split(",")) {
                int colon = part.indexOf(':');
                if (colon > 0) {
                    f.computeIfAbsent(part.substring(0, colon).trim(), k -> new TreeSet<>())
                            .addAll(List.of(part.substring(colon + 1).split("\\|")));
                }
            }
        }
        return f;
    }

    /**
     * Current deals for the query: within distance of location (online-only deals always match),
     * every filter except skipKey, and the keyword in title, description, chain or category.
     */
    static List<Hit> find(Call c, Map<String, Set<String>> filters, String skipKey, boolean sorted) {
        double[] at = c.loc();
        Integer within = at == null || c.q("distance") == null ? null : c.qInt("distance", 25);
        String keyword = Members.lower(c.q("keyword"));
        int tz = tz(c.q("tz"));
        List<Hit> hits = new ArrayList<>();
        for (JsonObject d : current()) {
            Hit h = hit(d, at);
            boolean hasBranches = !Catalogue.get().dealBranches.get(h.id()).isEmpty();
            if (within != null && hasBranches && (h.miles() == null || h.miles() > within)) continue;
            if (filters.entrySet().stream().anyMatch(f -> !f.getKey().equals(skipKey) && !matches(d, f.getKey(), f.getValue(), tz)))
                    continue;
            if (keyword != null && !text(d).contains(keyword)) continue;
            hits.add(h);
        }
        if (sorted) {
            hits.sort(order(c, at));
        }
        return hits;
    }

    private static String text(JsonObject d) {
        StringBuilder s = new StringBuilder();
        s.append(str(d, "title")).append(' ').append(str(d, "description")).append(' ').append(str(d, "chainName"));
        d.getAsJsonArray("categories").forEach(cat -> s.append(' ').append(Catalogue.get().categoryName(cat.getAsString())));
        return s.toString().toLowerCase(Locale.ROOT);
    }

    static boolean matches(JsonObject d, String key, Set<String> values, int tz) {
        return switch (key) {
            case "s_type" -> values.contains(str(d, "type"));
            case "s_chainId" -> values.contains(str(d, "chainId"));
            case "s_chainName" -> values.contains(str(d, "chainName"));
            case "s_branchId_multiVal" -> Catalogue.get().dealBranches.get(str(d, "id")).stream().anyMatch(values::contains);
            case "s_categories" -> strings(d.getAsJsonArray("categories")).stream().anyMatch(values::contains);
            case "s_validTo" -> values.stream().anyMatch(v -> num(d, "validTo", 0) <= windowEnd(v, tz));
            default -> true;
        };
    }

    /** End of the "Valid to" window: the end of today (in the app's time zone) plus its days. */
    private static long windowEnd(String value, int tz) {
        JsonElement days = Catalogue.get().root.getAsJsonObject("validToWindows").get(value);
        if (days == null) throw fail(400, "Unknown valid-to value " + value);
        ZoneOffset zone = ZoneOffset.ofHours(tz);
        return LocalDate.now(zone).plusDays(days.getAsInt() + 1L).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
    }

    /** "GMT+1", "GMT1" (the personalised stream) or "GMT-5" → hours. */
    static int tz(String raw) {
        Matcher m = raw == null ? null : Pattern.compile("GMT\\s*([+-]?)\\s*(\\d{1,2})").matcher(raw);
        return m != null && m.find() ? Integer.parseInt(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1) : 0;
    }

    private static Comparator<Hit> order(Call c, double[] at) {
        String sort = c.q("sort") != null ? c.q("sort") : at != null ? "distance" : "publicationDate";
        Comparator<Hit> cmp = switch (sort) {
            case "distance" -> Comparator.comparingDouble(h -> h.miles() == null ? Double.MAX_VALUE : h.miles());
            case "publicationDate", "validFrom", "validTo" -> Comparator.comparingDouble(h -> num(h.deal(), sort, 0));
            default -> throw fail(400, "Unknown sort " + sort);
        };
        String order = c.q("order") != null ? c.q("order") : sort.equals("distance") || sort.equals("validTo") ? "asc" : "desc";
        if (order.equals("desc")) {
            cmp = cmp.reversed();
        } else if (!order.equals("asc")) {
            throw fail(400, "order must be asc or desc");
        }
        return cmp.thenComparing(Hit::id);
    }

    /** DealsList: offset and limit (the server's page size when not given) over the hits. */
    static JsonObject page(Call c, List<Hit> hits, Integer defaultLimit) {
        int offset = Math.max(0, c.qInt("offset", 0));
        int limit = c.qInt("limit", defaultLimit != null ? defaultLimit : Catalogue.get().setting("defaultPageSize"));
        if (limit < 0) throw fail(400, "limit must not be negative");
        List<JsonObject> results = hits.stream().skip(offset).limit(limit).map(Deals::render).toList();
        return obj("allCount", hits.size(), "limit", limit, "results", arr(results));
    }

    /**
     * Counts per facet value over the deals that pass every other facet's filter, so the app can
     * offer the values that still give results; allCount applies all of them.
     */
    private static Object facets(Call c) {
        Map<String, Set<String>> f = filters(c.q("filters"));
        int tz = tz(c.q("tz"));
        JsonArray out = new JsonArray();
        for (JsonElement e : Catalogue.get().list("facetsTemplate")) {
            JsonObject t = e.getAsJsonObject();
            String key = str(t, "key");
            List<Hit> base = find(c, f, key, false);
            JsonObject values = new JsonObject();
            for (JsonElement v : t.getAsJsonArray("values")) {
                String id = str(v.getAsJsonObject(), "id");
                long n = base.stream().filter(h -> matches(h.deal(), key, Set.of(id), tz)).count();
                if (n > 0) {
                    values.addProperty(id, n);
                }
            }
            out.add(obj("key", key, "name", str(t, "name"), "values", values));
        }
        return obj("allCount", find(c, f, null, false).size(), "facets", out);
    }

    /** "My deals": the general search less the member's removed deals and deals only in disliked
     *  categories, with deals in liked categories first. */
    private static Object personalised(Call c) {
        Members.Member m = c.me;
        List<Hit> hits = new ArrayList<>(find(c, filters(c.q("filters")), null, false));
        hits.removeIf(h -> m.removed.contains(h.id()) || categories(h).stream().allMatch(m.dislikes::contains)
                && !m.dislikes.isEmpty());
        Comparator<Hit> liked = Comparator.comparing(h -> categories(h).stream().noneMatch(m.likes::contains));
        hits.sort(liked.thenComparing(order(c, c.loc())));
        return page(c, hits, null);
    }

    private static List<String> categories(Hit h) {
        return strings(h.deal().getAsJsonArray("categories"));
    }

    // ---------------------------------------------------------------- coupons

    private static JsonObject couponDeal(String id) {
        JsonObject d = deal(id);
        if (d.getAsJsonObject("coupon") == null) throw fail(404, "Deal " + id + " has no coupon");
        return d;
    }

    /** Coupon deals near the member (25 miles unless told) that the member can still use. */
    private static List<Hit> coupons(Call c) {
        Map<String, Set<String>> f = filters(c.q("filters"));
        f.put("s_type", Set.of("coupon"));
        if (c.loc() != null && c.q("distance") == null) {
            c.q.put("distance", "25");
        }
        List<Hit> hits = new ArrayList<>(find(c, f, null, true));
        hits.removeIf(h -> !bool(coupon(c.me, h.deal()), "available"));
        return hits;
    }

    /** Coupon {dealId, available, couponsLeft, usage, message} for this member, from the redemptions so far. */
    static JsonObject coupon(Members.Member m, JsonObject deal) {
        String id = str(deal, "id");
        JsonObject rule = deal.getAsJsonObject("coupon");
        long mine = redemptions.stream().filter(r -> r.dealId().equals(id) && r.memberId().equals(m.id)).count();
        long all = redemptions.stream().filter(r -> r.dealId().equals(id)).count();
        Long memberLeft = rule.has("memberAmountRestriction") ? rule.get("memberAmountRestriction").getAsLong() - mine : null;
        Long totalLeft = "amount_restriction".equals(str(rule, "type")) && rule.has("amountRestriction")
                ? rule.get("amountRestriction").getAsLong() - all : null;
        Long left = memberLeft == null ? totalLeft : totalLeft == null ? memberLeft : Math.min(memberLeft, totalLeft);
        String message = null;
        if ("date_restriction".equals(str(rule, "type")) && num(rule, "dateRestriction", Long.MAX_VALUE) < System.currentTimeMillis()
                || num(deal, "validTo", 0) < System.currentTimeMillis()) {
            message = "This coupon has expired";
        } else if (memberLeft != null && memberLeft <= 0) {
            message = "You have already used this coupon";
        } else if (totalLeft != null && totalLeft <= 0) {
            message = "All coupons have been taken";
        }
        return obj("dealId", id, "available", message == null, "couponsLeft", left == null ? null : Math.max(0, left),
                "usage", obj("member", mine, "total", all), "message", message);
    }

    private static Object redeem(Call c) {
        JsonObject d = couponDeal(c.seg(1));
        JsonObject state = coupon(c.me, d);
        if (!bool(state, "available")) throw fail(400, str(state, "message"));
        double[] at = c.loc();
        Hit h = hit(d, at != null ? at : Geo.parse(c.me.lastLocation));
        redemptions.add(new Redemption(c.me.id, str(d, "id"), h.branch() == null ? null : str(h.branch(), "id"),
                System.currentTimeMillis()));
        int points = (int) num(d, "epointsEarned", 0);
        if (points > 0 && c.me.epoints) {
            Rewards.credit(c.me, points, "confirmed", "Coupon redeemed", str(d, "title"), str(d, "chainName"));
        }
        return coupon(c.me, d);
    }

    // ---------------------------------------------------------------- locations, chains, branches

    /** The deal's branches within distance of location, nearest first. */
    private static Object locations(Call c) {
        JsonObject d = deal(c.seg(1));
        double[] at = c.loc();
        if (at == null) throw fail(400, "location is required");
        int within = c.qInt("distance", 2000);
        List<JsonObject> near = Catalogue.get().dealBranches.get(str(d, "id")).stream()
                .map(b -> Catalogue.get().branches.get(b))
                .filter(b -> Geo.miles(at, Catalogue.pos(b)) <= within)
                .sorted(Comparator.comparingDouble(b -> Geo.miles(at, Catalogue.pos(b))))
                .map(b -> location(b, Geo.round2(Geo.miles(at, Catalogue.pos(b))))).toList();
        return obj("allCount", near.size(), "results", arr(near.stream().limit(c.qInt("limit", 2000)).toList()));
    }

    /** Redemptions per branch of the deal. */
    private static Object heatmap(Call c) {
        JsonObject d = deal(c.seg(1));
        return obj("results", arr(Catalogue.get().dealBranches.get(str(d, "id")).stream().map(b -> {
            double[] p = Catalogue.pos(Catalogue.get().branches.get(b));
            long n = redemptions.stream().filter(r -> r.dealId().equals(str(d, "id")) && b.equals(r.branchId())).count();
            return obj("count", n, "location", Geo.format(p), "geohash", Geo.geohash(p, 7));
        }).toList()));
    }

    private static Object chains(Call c) {
        boolean receipts = "true".equals(c.q("receipt-rewards-enabled"));
        boolean rewards = "true".equals(c.q("rewards"));
        boolean home = "true".equals(c.q("home"));
        boolean featured = "true".equals(c.q("featured"));
        boolean physical = "true".equals(c.q("physicalOnly"));
        Catalogue cat = Catalogue.get();
        return arr(cat.chains.values().stream()
                .filter(ch -> !receipts || bool(ch, "receiptRewards"))
                .filter(ch -> !rewards || bool(ch, "rewardCustomers"))
                .filter(ch -> !home || cat.branches.values().stream().anyMatch(b -> str(ch, "id").equals(str(b, "chainId"))))
                .filter(ch -> !featured || bool(ch, "featured"))
                .filter(ch -> !physical || "physical".equals(str(ch, "type")))
                .sorted(Comparator.comparing(ch -> str(ch, "name")))
                .map(JsonObject::deepCopy).toList());
    }

    static JsonObject branch(String id) {
        JsonObject b = Catalogue.get().branches.get(id);
        if (b == null) throw fail(404, "No branch " + id);
        JsonObject out = b.deepCopy();
        out.addProperty("defaultOpenHours", str(chain(str(b, "chainId")), "defaultOpenHours"));
        out.addProperty("chainDefaultOpening", false);
        return out;
    }

    /** Branches with their chain (StoreLocatorFragment); with-deals=true keeps those with a deal now. */
    private static Object branches(Call c) {
        boolean withDeals = "true".equals(c.q("with-deals"));
        Set<String> dealt = current().stream().flatMap(d -> Catalogue.get().dealBranches.get(str(d, "id")).stream())
                .collect(Collectors.toSet());
        return obj("results", arr(Catalogue.get().branches.values().stream()
                .filter(b -> !withDeals || dealt.contains(str(b, "id")))
                .limit(c.qInt("limit", 99))
                .map(b -> {
                    JsonObject out = branch(str(b, "id"));
                    JsonObject ch = chain(str(b, "chainId"));
                    out.add("chain", obj("id", str(ch, "id"), "name", str(ch, "name"), "logo", str(ch, "logo"),
                            "phone", str(ch, "chainPhone"), "email", str(ch, "chainEmail"), "mobileSite", str(ch, "mobileSite")));
                    return out;
                }).toList()));
    }

    /** BeaconData for the deal announced by a beacon in a branch. */
    private static Object beacon(Call c) {
        if (!BEACON_UUID.equalsIgnoreCase(c.seg(1))) throw fail(404, "Unknown beacon UUID " + c.seg(1));
        for (JsonElement e : Catalogue.get().list("beacons")) {
            JsonObject b = e.getAsJsonObject();
            if (String.valueOf(b.get("major").getAsInt()).equals(c.seg(2)) && String.valueOf(b.get("minor").getAsInt()).equals(c.seg(3))) {
                JsonObject d = deal(str(b, "dealId"));
                if (!current().contains(d)) throw fail(404, "The deal at this beacon has ended");
                JsonObject out = obj("branchId", str(b, "branchId"), "categoryNames", arr(strings(d.getAsJsonArray("categories"))
                        .stream().map(cat -> Catalogue.get().categoryName(cat)).toList()));
                for (String k : List.of("id", "chainId", "chainName", "epointsEarned", "promoted", "price", "orginalPrice",
                        "percentSaving", "imageUrl", "title", "type", "validFrom", "validTo", "region", "description",
                        "termsAndConditions")) {
                    if (d.has(k)) {
                        out.add(k, d.get(k).deepCopy());
                    }
                }
                return out;
            }
        }
        throw fail(404, "No deal at beacon " + c.seg(2) + "/" + c.seg(3));
    }
}
