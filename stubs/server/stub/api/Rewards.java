// Part of the stand-in API server (see ApiServer), which replaces the app's own API server here.
package stub.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static stub.api.ApiServer.Call;
import static stub.api.ApiServer.arr;
import static stub.api.ApiServer.bool;
import static stub.api.ApiServer.fail;
import static stub.api.ApiServer.num;
import static stub.api.ApiServer.obj;
import static stub.api.ApiServer.route;
import static stub.api.ApiServer.str;
import static stub.api.Catalogue.DAY;
import static stub.api.Members.Member;

/**
 * The wheel of fortune (spins, draws, prizes, claims, winners), ePoints (account, balance,
 * transactions, receipts, tap-to-earn docks) and rich rewards (Braintree token, checkout, orders).
 */
final class Rewards {

    private static Random random;
    private static int prizeSeq;
    private static int orderSeq;
    /** Public wins: the winners list shows these before the catalogue's. */
    private static final List<JsonObject> wins = new ArrayList<>();
    /** "day|deviceId" → the member who spun on that device that day. */
    private static final Map<String, String> deviceSpins = new HashMap<>();
    private static final Map<Integer, Integer> sold = new HashMap<>();
    private static final List<JsonObject> orders = new ArrayList<>();
    private static final Set<String> nonces = new HashSet<>();
    /** Receipt id → digest of its photos, to spot the same receipt sent twice. */
    private static final Map<String, String> receiptDigests = new HashMap<>();

    static {
        reset();
    }

    static void reset() {
        random = new Random(Catalogue.get().setting("seed"));
        prizeSeq = 0;
        orderSeq = 1000;
        wins.clear();
        deviceSpins.clear();
        sold.clear();
        orders.clear();
        nonces.clear();
        receiptDigests.clear();
    }

    static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    static void routes() {
        route("GET", "members/me/games/fortune", true, c -> spins(c.me, c.q("deviceId")));
        route("POST", "members/me/games/fortune/spin", true, Rewards::spin);
        route("GET", "prize-types", false, c -> Catalogue.get().list("prizeCategories").deepCopy());
        route("GET", "members/me/prizes", true, c -> {
            expire(c.me);
            return obj("results", arr(c.me.prizes.stream()
                    .filter(p -> c.q("correlationId") == null || c.q("correlationId").equals(str(p, "correlationId")))
                    .sorted(Comparator.comparingDouble(p -> -num(p, "createdDate", 0))).map(JsonObject::deepCopy).toList()));
        });
        route("PUT", "members/me/prizes/([^/]+)/claim", true, Rewards::claim);
        route("GET", "winners/fixed-prizes", false, c -> winners());
        route("GET", "winners/competition", false, c -> obj("date",
                today().format(DateTimeFormatter.ofPattern("MM-yyyy")),
                "results", Catalogue.get().list("competitionWinners").deepCopy()));
        route("GET", "members/me/epointsaccountexists", true, c -> obj("epointsAccountExists",
                c.me.epoints || existing(c.me)));
        route("PUT", "members/me/epoints", true, Rewards::joinEpoints);
        route("GET", "members/me/balance", true, c -> {
            account(c.me);
            return obj("balance", balance(c.me));
        });
        route("GET", "members/me/transactions", true, Rewards::transactions);
        route("GET", "members/me/appdock/([^/]+)", true, c -> {
            JsonObject dock = dock(c.seg(1));
            return obj("ePointsGrantedForDeal", String.valueOf(dock.get("epoints").getAsInt()),
                    "bigDealDockRewardType", str(dock, "rewardType"), "localCauses", dock.get("localCauses").deepCopy());
        });
        route("POST", "members/me/bigDealDock/([^/]+)", true, c -> tapToEarn(c, null));
        route("POST", "members/me/bigDealDock/([^/]+)/type/([^/]+)", true, c -> tapToEarn(c, c.seg(2)));
        route("GET", "members/me/receipts/history", true, Rewards::receipts);
        route("POST", "members/me/receipts", true, Rewards::uploadReceipt);
        route("GET", "members/me/checkouts", true, Rewards::paymentToken);
        route("POST", "members/me/checkouts", true, Rewards::checkout);
        route("GET", "members/me/orders", true, c -> order(c.me, c.q("orderId"), c.q("prizeId")).deepCopy());
        route("GET", "members/me/orders/list", true, c -> obj("results", arr(orders.stream()
                .filter(o -> c.me.id.equals(str(o, "memberId")))
                .sorted(Comparator.comparingDouble(o -> -num(o, "createdDate", 0)))
                .map(o -> obj("orderId", String.valueOf(o.get("orderId").getAsInt()), "title", str(o, "title"),
                        "description", str(o, "description"), "imageUrl", str(o, "imageUrl"),
                        "createdDate", o.get("createdDate"), "orderType", str(o, "productType"),
                        "acquisitionType", str(o, "acquisitionType"))).toList())));
        // what the Braintree SDK asks of the server named in the client token
        route("GET", "client_api/v1/configuration", false, c -> obj("clientApiUrl", c.base + "client_api",
                "environment", "development", "merchantId", "bigdl-stub", "challenges", arr(List.of("cvv")),
                "paypalEnabled", false, "threeDSecureEnabled", false));
        route("POST", "client_api/v1/payment_methods/credit_cards", false, Rewards::tokenizeCard);
    }

    // ---------------------------------------------------------------- wheel

    /** Daily free spins (reset at UTC midnight) plus bonus spins from referrals and sharing. */
    private static JsonObject spins(Member m, String deviceId) {
        if (!today().equals(m.spinDay)) {
            m.spinDay = today();
            m.dailyUsed = 0;
        }
        int left = Math.max(0, Catalogue.get().setting("dailySpins") - m.dailyUsed) + m.bonusSpins;
        String other = deviceId == null ? null : deviceSpins.get(today() + "|" + deviceId);
        String cheat = other != null && !other.equals(m.id)
                ? "This device has already been used to spin today by another member." : null;
        return obj("canPlay", cheat == null && left > 0, "totalSpinsLeft", left,
                "shared", today().equals(m.sharedDay), "message", cheat);
    }

    /** Uses a spin and draws a prize by the catalogue's weights. */
    private static Object spin(Call c) {
        Member m = c.me;
        JsonObject state = spins(m, c.q("deviceId"));
        if (str(state, "message") != null) throw fail(400, str(state, "message"));
        if (!bool(state, "canPlay")) throw fail(400, "You have no spins left today. Come back tomorrow!");
        if (m.dailyUsed < Catalogue.get().setting("dailySpins")) {
            m.dailyUsed++;
        } else {
            m.bonusSpins--;
        }
        if (c.q("deviceId") != null) {
            deviceSpins.put(today() + "|" + c.q("deviceId"), m.id);
        }
        List<JsonObject> pool = new ArrayList<>(Catalogue.get().prizes.values());
        int total = pool.stream().mapToInt(p -> p.get("weight").getAsInt()).sum();
        int pick = random.nextInt(total);
        JsonObject def = pool.get(0);
        for (JsonObject p : pool) {
            pick -= p.get("weight").getAsInt();
            if (pick < 0) {
                def = p;
                break;
            }
        }
        JsonObject prize = award(m, def, c.q("correlationId"));
        wins.add(obj("description", str(prize, "name"), "city", m.hometown, "name", m.displayName(),
                "prizeImageUrl", str(prize, "prizeTypeImageUrl"), "winAt", prize.get("createdDate")));
        return prize.deepCopy();
    }

    private static JsonObject award(Member m, JsonObject def, String correlationId) {
        long now = System.currentTimeMillis();
        long expiry = now + Math.round(num(def, "expiryDays", 7) * DAY);
        String type = str(def, "type");
        String flow = str(def, "claimFlow");
        String name = str(def, "name");
        JsonObject chain = str(def, "retailerId") == null ? null : Catalogue.get().chains.get(str(def, "retailerId"));
        JsonObject rich = null;
        if (str(def, "richRewardDeal") != null) {
            rich = Catalogue.get().deals.get(str(def, "richRewardDeal")).getAsJsonObject("richReward").deepCopy();
            rich.addProperty("expiryDate", expiry);
        }
        String until = java.time.Instant.ofEpochMilli(expiry).atZone(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK));
        String next = switch (flow) {
            case "cta" -> "Claim it to add " + def.get("value").getAsInt() + " ePoints to your balance.";
            case "addressRequired" -> "Tell us where to send it by " + until + ".";
            case "competition" -> "Claim your entry by " + until + " to join this month's draw.";
            case "richReward" -> "Choose your product before " + until + ".";
            default -> "Valid until " + until + ".";
        };
        String image = prizeImage(type);
        JsonObject p = obj("id", "mp" + (++prizeSeq), "prizeId", str(def, "id"), "name", name, "type", type,
                "value", def.get("value").getAsInt(), "duration", str(def, "duration"), "createdDate", now,
                "expiryDate", expiry, "active", true,
                "status", List.of("cta", "addressRequired", "competition").contains(flow) ? "ready_to_claim" : "active",
                "prizeTypeImageUrl", image, "claimFlow", flow,
                "overlayText", "<p><b>Congratulations!</b></p><p>You won " + name + ".</p><p>" + next + "</p>",
                "retailerId", str(def, "retailerId"), "retailerName", str(chain, "name"),
                "transitionUrl", str(def, "transitionUrl"), "richReward", rich, "correlationId", correlationId);
        m.prizes.add(p);
        return p;
    }

    private static String prizeImage(String type) {
        for (JsonElement e : Catalogue.get().list("prizeCategories")) {
            if (type.equals(str(e.getAsJsonObject(), "id"))) return str(e.getAsJsonObject(), "imageUrl");
        }
        return null;
    }

    /** Unclaimed prizes past their expiry date are expired. */
    private static void expire(Member m) {
        long now = System.currentTimeMillis();
        for (JsonObject p : m.prizes) {
            String s = str(p, "status");
            if (("ready_to_claim".equals(s) || "active".equals(s)) && num(p, "expiryDate", 0) < now) {
                p.addProperty("status", "expired");
                p.addProperty("active", false);
            }
        }
    }

    private static JsonObject prize(Member m, String id) {
        expire(m);
        return m.prizes.stream().filter(p -> id.equals(str(p, "id"))).findFirst()
                .orElseThrow(() -> fail(404, "No prize " + id));
    }

    /** ePoints prizes pay into the balance; cash and draw entries need the stored address. */
    private static Object claim(Call c) {
        Member m = c.me;
        JsonObject p = prize(m, c.seg(1));
        String status = str(p, "status");
        if ("expired".equals(status)) throw fail(400, "This prize has expired");
        if (!"ready_to_claim".equals(status)) throw fail(400, "This prize cannot be claimed (" + status + ")");
        switch (str(p, "claimFlow")) {
            case "cta" -> {
                if (!m.epoints) throw fail(400, "Join ePoints to claim ePoints prizes");
                credit(m, p.get("value").getAsInt(), "confirmed", "Wheel of fortune prize", str(p, "name"), "Wheel of fortune");
                p.addProperty("status", "claimed");
            }
            case "addressRequired", "competition" -> {
                if (m.address == null) throw fail(400, "A delivery address is needed to claim this prize");
                p.add("address", m.address.deepCopy());
                p.addProperty("status", "competition".equals(str(p, "claimFlow")) ? "waiting_for_draw" : "claimed");
            }
            default -> throw fail(400, "This prize is not claimed this way");
        }
        p.addProperty("active", false);
        return p.deepCopy();
    }

    private static Object winners() {
        List<JsonObject> all = new ArrayList<>(wins);
        long loaded = Catalogue.get().loaded;
        for (JsonElement e : Catalogue.get().list("winners")) {
            JsonObject w = e.getAsJsonObject();
            all.add(obj("description", str(w, "description"), "city", str(w, "city"), "name", str(w, "name"),
                    "prizeImageUrl", prizeImage(str(w, "prizeType")),
                    "winAt", loaded - Math.round(num(w, "hoursAgo", 0) * 3600_000)));
        }
        all.sort(Comparator.comparingDouble(w -> -num(w, "winAt", 0)));
        return arr(all.stream().limit(20).toList());
    }

    // ---------------------------------------------------------------- ePoints

    private static boolean existing(Member m) {
        return ApiServer.strings(Catalogue.get().list("existingEpointsEmails")).contains(m.email);
    }

    private static void account(Member m) {
        if (!m.epoints) throw fail(404, "No ePoints account");
        review(m);
    }

    /** Links an ePoints account that exists for the e-mail (bonus 10) or opens one (bonus 60). */
    private static Object joinEpoints(Call c) {
        Member m = c.me;
        if (m.epoints) return obj("epoints", balance(m), "epointsToken", m.epointsToken, "mail", false);
        boolean linked = existing(m);
        m.epoints = true;
        m.epointsToken = "ept-" + UUID.randomUUID();
        Catalogue cat = Catalogue.get();
        credit(m, cat.setting(linked ? "existingEpointsBonus" : "newEpointsBonus"), "confirmed",
                linked ? "Account linked" : "Welcome bonus", "Joined ePoints with BigDL", "BigDL");
        return obj("epoints", balance(m), "epointsToken", m.epointsToken, "mail", !linked);
    }

    /** Books points for an ePoints member; pending ones count once confirmed. */
    static JsonObject credit(Member m, int delta, String status, String activity, String reason, String site) {
        long now = System.currentTimeMillis();
        JsonObject t = obj("transactionDate", now, "autoConfirmDate", now, "delta", delta, "status", status,
                "siteUrl", "https://www.epoints.com", "transactionUri", "/members/" + m.id + "/transactions/" + (m.txns.size() + 1),
                "activityInfo", activity, "reasonText", reason, "tagName", site, "site", site,
                "externalTransactionId", "tx-" + m.id + "-" + (m.txns.size() + 1));
        m.txns.add(t);
        return t;
    }

    static int balance(Member m) {
        review(m);
        return m.txns.stream().filter(t -> List.of("confirmed", "redeemed", "spent").contains(str(t, "status")))
                .mapToInt(t -> t.get("delta").getAsInt()).sum();
    }

    private static Object transactions(Call c) {
        Member m = c.me;
        review(m);
        List<JsonObject> out = new ArrayList<>();
        int total = 0;
        for (JsonObject t : m.txns) {
            if (List.of("confirmed", "redeemed", "spent").contains(str(t, "status"))) {
                total += t.get("delta").getAsInt();
            }
            JsonObject copy = t.deepCopy();
            copy.addProperty("balance", total);
            out.add(0, copy);
        }
        return obj("transactions", arr(out), "totalResults", out.size(), "searchResultCount", out.size());
    }

    /** Receipts older than the review time are decided: awarded, or rejected when the same photos came before. */
    private static void review(Member m) {
        long due = System.currentTimeMillis() - Catalogue.get().setting("receiptReviewSeconds") * 1000L;
        for (JsonObject r : m.receipts) {
            if (!"unprocessed".equals(str(r, "status")) || num(r, "createdDate", 0) > due) continue;
            String id = str(r, "id");
            boolean twice = m.receipts.stream().anyMatch(o -> num(o, "createdDate", 0) <= num(r, "createdDate", 0)
                    && !id.equals(str(o, "id")) && receiptDigests.get(id).equals(receiptDigests.get(str(o, "id")))
                    && !"rejected".equals(str(o, "status")));
            r.addProperty("status", twice ? "rejected" : "awarded");
            if (twice) {
                r.addProperty("comment", "This receipt was uploaded before.");
            }
            m.txns.stream().filter(t -> id.equals(str(t, "externalTransactionId"))).forEach(t -> {
                t.addProperty("status", twice ? "declined" : "confirmed");
                t.addProperty("autoConfirmDate", System.currentTimeMillis());
            });
        }
    }

    private static Object receipts(Call c) {
        review(c.me);
        int limit = c.qInt("limit", 15);
        int page = c.qInt("page", 0);
        return arr(c.me.receipts.stream().sorted(Comparator.comparingDouble(r -> -num(r, "createdDate", 0)))
                .skip((long) page * limit).limit(limit).map(JsonObject::deepCopy).toList());
    }

    /** Photos of a receipt from a chain that rewards receipts: pending points until reviewed. */
    private static Object uploadReceipt(Call c) throws NoSuchAlgorithmException {
        Member m = c.me;
        Map<String, List<ApiServer.Part>> parts = c.multipart();
        List<ApiServer.Part> files = parts.getOrDefault("file", List.of()).stream().filter(p -> p.data().length > 0).toList();
        String chainId = parts.containsKey("chainId") ? parts.get("chainId").get(0).text().trim() : null;
        if (files.isEmpty()) throw fail(400, "At least one photo part named file is required");
        JsonObject chain = chainId == null ? null : Catalogue.get().chains.get(chainId);
        if (chain == null || !bool(chain, "receiptRewards"))
                throw fail(400, "Receipts from " + (chain == null ? "chain " + chainId : str(chain, "name")) + " are not rewarded");
        if (!m.epoints) throw fail(400, "Join ePoints to upload receipts");
        String id = "r" + (m.receipts.size() + 1) + "-" + m.id;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        List<String> images = new ArrayList<>();
        for (ApiServer.Part f : files) {
            String path = "images/up/receipt-" + id + "-" + (images.size() + 1) + ".jpg";
            ApiServer.UPLOADS.put(path, f.data());
            images.add(path);
            digest.update(f.data());
        }
        receiptDigests.put(id, HexFormat.of().formatHex(digest.digest()));
        long now = System.currentTimeMillis();
        int multiplier = m.prizes.stream().filter(p -> "receipt_epoints_multiplier".equals(str(p, "type"))
                        && "active".equals(str(p, "status")) && chainId.equals(str(p, "retailerId"))
                        && num(p, "expiryDate", 0) >= now)
                .mapToInt(p -> p.get("value").getAsInt()).max().orElse(1);
        int points = chain.get("receiptEpoints").getAsInt() * multiplier;
        JsonObject r = obj("id", id, "chainId", chainId, "chainName", str(chain, "name"), "createdDate", now,
                "status", "unprocessed", "images", arr(images), "epointsValue", points);
        m.receipts.add(r);
        JsonObject t = credit(m, points, "pending", "Receipt upload", "Receipt from " + str(chain, "name"), str(chain, "name"));
        t.addProperty("externalTransactionId", id);
        t.addProperty("autoConfirmDate", now + Catalogue.get().setting("receiptReviewSeconds") * 1000L);
        return r.deepCopy();
    }

    private static JsonObject dock(String id) {
        for (JsonElement e : Catalogue.get().list("appdocks")) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        }
        throw fail(404, "No dock " + id);
    }

    /** The points of a till dock, once per member: kept, or given to one of its local causes. */
    private static Object tapToEarn(Call c, String type) {
        JsonObject dock = dock(c.seg(1));
        Member m = c.me;
        if (!m.epoints) throw fail(400, "Join ePoints first");
        if (!m.appdocks.add(c.seg(1))) throw fail(409, "These points were already collected");
        int points = dock.get("epoints").getAsInt();
        String cause = c.q("localCauseId");
        if (cause != null) {
            boolean known = dock.getAsJsonArray("localCauses").toString().contains("\"" + cause + "\"");
            if (!known) {
                m.appdocks.remove(c.seg(1));
                throw fail(400, "No local cause " + cause);
            }
        }
        boolean donated = "LOCAL_CAUSE".equals(type) && cause != null;
        String branch = str(Catalogue.get().branches.get(str(dock, "branchId")), "name");
        credit(m, donated ? 0 : points, "confirmed", donated ? "Donated " + points + " ePoints" : "Tap to earn",
                donated ? "Given to local cause " + cause : "Points from " + branch, branch);
        return obj("epoints", donated ? 0 : points, "donatedTo", donated ? cause : null, "balance", balance(m));
    }

    // ---------------------------------------------------------------- rich rewards

    /** Products shown with what is left in stock. */
    static void inStock(JsonObject richReward) {
        for (JsonElement e : richReward.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            int id = p.get("id").getAsInt();
            int initial = Catalogue.get().products.get(id).get("stockLevel").getAsInt();
            p.addProperty("stockLevel", initial - sold.getOrDefault(id, 0));
        }
    }

    /** A Braintree client token whose configuration URL is this server. */
    private static Object paymentToken(Call c) {
        String json = ApiServer.GSON.toJson(obj("version", 2, "configUrl", c.base + "client_api/v1/configuration",
                "authorizationFingerprint", "fp-" + c.me.id + "-" + UUID.randomUUID(), "merchantId", "bigdl-stub"));
        return obj("clientToken", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static Object tokenizeCard(Call c) {
        JsonObject card = c.json().getAsJsonObject("creditCard");
        String number = card == null ? null : str(card, "number");
        // Only the count of digits is checked here: any number with 12 or more digits is accepted.
        // Braintree's client API also runs the Luhn check and rejects a number that fails it with
        // "Credit card number is invalid".
        if (number == null || number.replaceAll("\\D", "").length() < 12) {
            throw new ApiServer.ApiError(422, obj("error", obj("message", "Credit card is invalid"),
                    "fieldErrors", arr(List.of(obj("field", "number", "message", "Credit card number is invalid")))));
        }
        String digits = number.replaceAll("\\D", "");
        String nonce = UUID.randomUUID().toString();
        nonces.add(nonce);
        // The card type comes from the first digit alone, so every number starting with 3 is
        // reported as American Express and one starting with 2 or 6 as Unknown. Braintree
        // classifies cards by their issuer number ranges, which also covers types such as JCB,
        // Diners Club, Discover and 2-series MasterCard.
        String type = switch (digits.charAt(0)) {
            case '4' -> "Visa";
            case '5' -> "MasterCard";
            case '3' -> "American Express";
            default -> "Unknown";
        };
        String lastTwo = digits.substring(digits.length() - 2);
        return obj("creditCards", arr(List.of(obj("type", "CreditCard", "nonce", nonce, "description", "ending in " + lastTwo,
                "default", false, "isLocked", false, "details", obj("cardType", type, "lastTwo", lastTwo)))));
    }

    /** Pays for a product of a rich reward deal (PURCHASE) or of a won rich reward prize (PRIZE). */
    private static Object checkout(Call c) {
        Member m = c.me;
        String nonce = c.q("payment_method_nonce");
        if (nonce == null || !(nonces.contains(nonce) || nonce.startsWith("fake-valid")))
                throw fail(400, "Unknown payment method nonce");
        int productId = c.qInt("productId", -1);
        JsonObject product = Catalogue.get().products.get(productId);
        if (product == null) throw fail(404, "No product " + productId);
        JsonObject deal = Catalogue.get().deals.get(Catalogue.get().productDeal.get(productId));
        JsonObject rr = deal.getAsJsonObject("richReward");
        String kind = c.q("acquisitionType");
        JsonObject prize = null;
        if ("PRIZE".equals(kind)) {
            prize = prize(m, String.valueOf(c.q("prizeId")));
            String offered = str(Catalogue.get().prizes.get(str(prize, "prizeId")), "richRewardDeal");
            if (!"active".equals(str(prize, "status")) || !str(deal, "id").equals(offered))
                    throw fail(400, "Product " + productId + " cannot be taken with prize " + str(prize, "id"));
        } else if (!"PURCHASE".equals(kind) || !str(deal, "id").equals(c.q("dealId"))) {
            throw fail(400, "Product " + productId + " is not offered by deal " + c.q("dealId"));
        }
        double price = num(product, "price", 0);
        double amount;
        try {
            amount = Double.parseDouble(String.valueOf(c.q("amount")));
        } catch (NumberFormatException e) {
            throw fail(400, "amount must be a number");
        }
        if (Math.abs(amount - price) > 0.005) throw fail(400, "The amount does not match the price " + price);
        if (sold.getOrDefault(productId, 0) >= product.get("stockLevel").getAsInt()) throw fail(400, "Out of stock");
        boolean points = "epoints".equals(str(rr, "type"));
        if (points && !m.epoints) throw fail(400, "Join ePoints to buy ePoints");
        if (!points && m.address == null) throw fail(400, "A delivery address is needed");
        nonces.remove(nonce);
        sold.merge(productId, 1, Integer::sum);
        int bonus = rr.get("epoints").getAsInt();
        if (bonus > 0 && m.epoints) {
            credit(m, bonus, "confirmed", "Rich reward", str(product, "name"), str(deal, "chainName"));
        }
        double rrp = num(product, "rrp", price);
        JsonObject o = obj("email", m.email, "price", price, "saving", Geo.round2(rrp - price),
                "percentSaving", (int) Math.round(rrp > 0 ? (rrp - price) * 100 / rrp : 0), "rrp", rrp,
                "productId", productId, "title", str(product, "name"), "description", str(product, "description"),
                "imageUrl", str(product, "imageUrl"), "productType", str(rr, "type"),
                "categoryName", Catalogue.get().categoryName(str(rr, "categoryId")), "orderId", ++orderSeq,
                "createdDate", System.currentTimeMillis(), "epointsBonus", bonus, "status", "processing",
                "transactionStatus", "submitted_for_settlement", "memberId", m.id,
                "memberPrizeId", prize == null ? null : str(prize, "id"), "acquisitionType", kind,
                "dealId", str(deal, "id"));
        if (m.address != null && !points) {
            for (String k : Members.ADDRESS_KEYS) {
                if (m.address.has(k)) {
                    o.add(k, m.address.get(k).deepCopy());
                }
            }
        }
        orders.add(o);
        if (prize != null) {
            prize.addProperty("status", "claimed");
            prize.addProperty("active", false);
        }
        return obj("orderId", String.valueOf(orderSeq), "status", "submitted_for_settlement");
    }

    private static JsonObject order(Member m, String orderId, String prizeId) {
        if (orderId == null && prizeId == null) throw fail(400, "orderId or prizeId is required");
        return orders.stream().filter(o -> m.id.equals(str(o, "memberId")))
                .filter(o -> orderId != null ? orderId.equals(String.valueOf(o.get("orderId").getAsInt()))
                        : prizeId.equals(str(o, "memberPrizeId")))
                .findFirst().orElseThrow(() -> fail(404, "No order " + (orderId != null ? orderId : "for prize " + prizeId)));
    }
}
