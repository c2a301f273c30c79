// Part of the stand-in API server (see ApiServer), which replaces the app's own API server here.
package stub.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.api.ApiServer.ApiError;
import static stub.api.ApiServer.Call;
import static stub.api.ApiServer.Reply;
import static stub.api.ApiServer.arr;
import static stub.api.ApiServer.fail;
import static stub.api.ApiServer.obj;
import static stub.api.ApiServer.route;
import static stub.api.ApiServer.str;

/**
 * Members and their tokens: registration, the OAuth token endpoint (password, refresh-token and
 * Facebook grants), the bearer check on every members/me call, profile, home store, categories,
 * saved and removed deals, address, avatar, referrals, device tokens and statistics uploads.
 */
final class Members {

    static final String FACEBOOK_GRANT = "http://auth-grant.example/auth/facebook";
    /** TokenRequest's Basic header: base64 of the literal "CLIENT_ID:CLIENT_SECRET". */
    static final String CLIENT_AUTH = "Basic " + Base64.getEncoder().encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes());
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    static final List<String> ADDRESS_KEYS =
            List.of("firstName", "lastName", "phone", "address1", "address2", "city", "county", "postCode");

    /** Everything the server knows about one member; Rewards keeps its part here too. */
    static final class Member {
        final String id;
        final String email;
        String password;
        final long created = System.currentTimeMillis();
        String firstName;
        String lastName;
        String gender;
        String birthDate;
        String customType;
        String hometown;
        String homeChainId;
        String homeBranchId;
        final TreeSet<String> likes = new TreeSet<>();
        final TreeSet<String> dislikes = new TreeSet<>();
        boolean categoriesProvided;
        String sortOptions = "newest";
        String avatarUrl;
        String lastLocation;
        /** dealId → buckets, in saving order. */
        final Map<String, Set<String>> saved = new LinkedHashMap<>();
        final Set<String> removed = new LinkedHashSet<>();
        JsonObject address;
        final Set<String> deviceTokens = new LinkedHashSet<>();
        int statsEvents;
        final List<JsonObject> invitees = new ArrayList<>();
        int referrals;
        // wheel
        int bonusSpins;
        LocalDate spinDay;
        int dailyUsed;
        LocalDate sharedDay;
        final List<JsonObject> prizes = new ArrayList<>();
        // ePoints
        boolean epoints;
        String epointsToken;
        final List<JsonObject> txns = new ArrayList<>();
        final List<JsonObject> receipts = new ArrayList<>();
        final Set<String> appdocks = new LinkedHashSet<>();

        Member(String id, String email) {
            this.id = id;
            this.email = email;
        }

        /** "Alice S." style name for the public winners list. */
        String displayName() {
            if (firstName != null)
                    return firstName + (lastName == null || lastName.isEmpty() ? "" : " " + lastName.charAt(0) + ".");
            String local = email.substring(0, email.indexOf('@')).split("[^A-Za-z]")[0];
            return local.isEmpty() ? "A member" : Character.toUpperCase(local.charAt(0)) + local.substring(1);
        }
    }

    private record Session(String memberId, long expires, String refresh) {
    }

    static final Map<String, Member> byId = new LinkedHashMap<>();
    static final Map<String, Member> byEmail = new HashMap<>();
    private static final Map<String, Session> access = new HashMap<>();
    private static final Map<String, String> refresh = new HashMap<>();
    private static int seq;

    static void reset() {
        byId.clear();
        byEmail.clear();
        access.clear();
        refresh.clear();
        seq = 0;
    }

    static void expireTokens() {
        access.replaceAll((k, s) -> new Session(s.memberId(), 0, s.refresh()));
    }

    static void routes() {
        route("POST", "oauth/token", false, Members::token);
        route("POST", "members", false, Members::register);
        route("GET", "members/me/profile", true, c -> profile(c.me));
        route("PUT", "members/me/profile", true, Members::updateProfile);
        route("PUT", "members/me/homeBranch/([^/]+)", true, c -> {
            setHome(c.me, c.seg(1), null, 404);
            return profile(c.me);
        });
        route("PUT", "members/me/profile/categories", true, Members::categories);
        route("PUT", "members/me/profile/sort/([^/]+)", true, c -> {
            if (!c.seg(1).equals("nearest") && !c.seg(1).equals("newest"))
                    throw fail(400, "Sort option must be nearest or newest");
            c.me.sortOptions = c.seg(1);
            return profile(c.me);
        });
        route("GET", "members/me/addresses/default", true, c -> {
            if (c.me.address == null) throw fail(404, "No default address");
            return c.me.address.deepCopy();
        });
        route("PUT", "members/me/addresses/default", true, Members::setAddress);
        route("POST", "members/me/avatar", true, Members::avatar);
        route("GET", "members/me/deals/saved", true, c -> {
            JsonArray results = new JsonArray();
            c.me.saved.forEach((id, buckets) -> results.add(obj("id", id, "buckets", arr(buckets))));
            return obj("results", results);
        });
        route("PUT", "members/me/deals/saved/bucket/([^/]+)/([^/]+)", true, c -> {
            Deals.deal(c.seg(2));
            c.me.saved.computeIfAbsent(c.seg(2), k -> new TreeSet<>()).add(c.seg(1));
            return obj("id", c.seg(2), "buckets", arr(c.me.saved.get(c.seg(2))));
        });
        route("DELETE", "members/me/deals/saved/bucket/([^/]+)/([^/]+)", true, c -> {
            Set<String> buckets = c.me.saved.get(c.seg(2));
            if (buckets == null || !buckets.remove(c.seg(1)))
                    throw fail(404, "Deal " + c.seg(2) + " is not saved in " + c.seg(1));
            if (buckets.isEmpty()) {
                c.me.saved.remove(c.seg(2));
            }
            return obj("id", c.seg(2), "buckets", arr(buckets));
        });
        route("PUT", "members/me/profile/deals/removed/([^/]+)", true, c -> {
            Deals.deal(c.seg(1));
            c.me.removed.add(c.seg(1));
            return obj("removed", arr(c.me.removed));
        });
        route("HEAD", "referral-code/([^/]+)", false, c -> {
            if (byCode(c.seg(1)) == null) throw fail(404, "Referral code " + c.seg(1) + " is not valid");
            return obj("code", c.seg(1));
        });
        route("GET", "members/me/invitees", true, Members::invitees);
        route("POST", "members/me/invitees", true, Members::invite);
        route("GET", "members/me/spinsAwarded", true,
                c -> obj("totalSpinsAwarded", String.valueOf(c.me.referrals * Catalogue.get().setting("referralSpins"))));
        route("PUT", "members/me/apps/android/device-tokens", true, c -> {
            JsonArray tokens = c.json().getAsJsonArray("tokens");
            if (tokens == null || tokens.size() == 0) throw fail(400, "tokens must list at least one device token");
            tokens.forEach(t -> c.me.deviceTokens.add(t.getAsString()));
            return obj("tokens", arr(c.me.deviceTokens));
        });
        route("DELETE", "members/me/apps/android/device-tokens/([^/]+)", true, c -> {
            if (!c.me.deviceTokens.remove(c.seg(1))) throw fail(404, "Device token not registered");
            return obj("tokens", arr(c.me.deviceTokens));
        });
        route("POST", "members/me/apps/mobile/statistics", true, Members::statistics);
    }

    // ---------------------------------------------------------------- tokens

    private static ApiError tokenError(int status, String error, String description) {
        return new ApiError(status, obj("error", error, "error_description", description, "code", status));
    }

    private static Object token(Call c) {
        if (!CLIENT_AUTH.equals(c.header("Authorization")))
                throw tokenError(401, "unauthorized", "Full authentication is required to access this resource");
        Map<String, String> f = c.form();
        String grant = f.get("grant_type");
        Member m;
        if ("password".equals(grant)) {
            m = byEmail.get(lower(f.get("username")));
            if (m == null || m.password == null || !m.password.equals(f.get("password")))
                    throw tokenError(400, "invalid_grant", "User credentials are invalid");
        } else if ("refresh_token".equals(grant)) {
            String old = f.get("refresh_token");
            String id = old == null ? null : refresh.remove(old);
            if (id == null || !byId.containsKey(id)) throw tokenError(401, "invalid_token", "Invalid refresh token: " + old);
            access.values().removeIf(s -> old.equals(s.refresh()));
            m = byId.get(id);
        } else if (FACEBOOK_GRANT.equals(grant)) {
            m = facebook(c, f.get("access_token"));
        } else {
            throw tokenError(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        int seconds = Catalogue.get().setting("tokenSeconds");
        access.put(accessToken, new Session(m.id, System.currentTimeMillis() + seconds * 1000L, refreshToken));
        refresh.put(refreshToken, m.id);
        return obj("token_type", "bearer", "access_token", accessToken, "refresh_token", refreshToken,
                "expires_in", seconds, "scope", "read write");
    }

    /**
     * Facebook cannot be asked from here, so the access token stands for the Facebook account and
     * the e-mail address written in it is that account's address: no address in the token is an
     * account without one (403). An unknown address joins, with the referral code if one is sent.
     */
    private static Member facebook(Call c, String fbToken) {
        if (fbToken == null || fbToken.isEmpty()) throw tokenError(400, "invalid_request", "Missing Facebook access token");
        Matcher mail = EMAIL.matcher(fbToken);
        if (!mail.find()) throw tokenError(403, "access_denied", "The Facebook account has no e-mail address");
        Member m = byEmail.get(lower(mail.group()));
        if (m == null) {
            Member referrer = referrer(c.header("X-Referral-Code"), true);
            m = create(lower(mail.group()), null);
            referred(referrer);
        }
        return m;
    }

    /** The member behind "Authentication: Bearer …"; 401 when the token is unknown or expired. */
    static Member authenticate(Call c) {
        String h = c.header("Authentication");
        if (h == null || !h.startsWith("Bearer "))
                throw tokenError(401, "unauthorized", "Full authentication is required to access this resource");
        Session s = access.get(h.substring(7).trim());
        if (s == null) throw tokenError(401, "invalid_token", "Invalid access token");
        if (s.expires() < System.currentTimeMillis()) throw tokenError(401, "invalid_token", "Access token expired");
        Member m = byId.get(s.memberId());
        if (c.q("location") != null) {
            m.lastLocation = c.q("location");
        }
        return m;
    }

    // ---------------------------------------------------------------- registration and referrals

    private static Object register(Call c) {
        JsonObject b = c.json();
        String email = lower(str(b, "email"));
        String password = str(b, "password");
        if (email == null || !EMAIL.matcher(email).matches()) throw fail(400, "E-mail address is not valid");
        if (password == null || password.length() < 6) throw fail(400, "Password must have at least 6 characters");
        if (byEmail.containsKey(email)) throw fail(400, "Member already exists");
        Member referrer = referrer(c.header("X-Referral-Code"), false);
        Member m = create(email, password);
        JsonObject prefs = b.getAsJsonObject("preferences");
        if (prefs != null) {
            if (str(prefs, "homeBranchId") != null) {
                setHome(m, str(prefs, "homeBranchId"), str(prefs, "homeChainId"), 400);
            }
            setCategories(m, prefs.getAsJsonArray("likes"), prefs.getAsJsonArray("dislikes"));
        }
        referred(referrer);
        return new Reply(201, obj("memberId", m.id, "email", m.email));
    }

    private static Member create(String email, String password) {
        Member m = new Member("m" + (++seq), email);
        m.password = password;
        byId.put(m.id, m);
        byEmail.put(email, m);
        return m;
    }

    static String codeFor(String email) {
        return String.format("%08X", lower(email).hashCode());
    }

    static Member byCode(String code) {
        return byId.values().stream().filter(m -> codeFor(m.email).equalsIgnoreCase(code)).findFirst().orElse(null);
    }

    /** The member whose code was sent, null when none was; a code nobody has is refused. */
    private static Member referrer(String code, boolean tokenEndpoint) {
        if (code == null || code.isBlank()) return null;
        Member r = byCode(code.trim());
        if (r == null) {
            String message = "Referral code " + code + " is not valid";
            throw tokenEndpoint ? tokenError(400, "invalid_request", message) : fail(400, message);
        }
        return r;
    }

    /** A friend joined with the referrer's code: free spins, and the oldest open invitation counts as used. */
    private static void referred(Member referrer) {
        if (referrer == null) return;
        referrer.referrals++;
        referrer.bonusSpins += Catalogue.get().setting("referralSpins");
        referrer.invitees.stream().filter(i -> "false".equals(str(i, "used"))).findFirst()
                .ifPresent(i -> i.addProperty("used", "true"));
    }

    private static Object invitees(Call c) {
        List<JsonObject> all = c.me.invitees;
        int limit = c.qInt("limit", 1000);
        int from = Math.min(all.size(), c.qInt("page", 0) * limit);
        long used = all.stream().filter(i -> "true".equals(str(i, "used"))).count();
        JsonArray page = new JsonArray();
        all.subList(from, Math.min(all.size(), from + limit)).forEach(i -> page.add(i.deepCopy()));
        return obj("count", String.valueOf(all.size()), "registeredCount", String.valueOf(used),
                "nonRegisteredCount", String.valueOf(all.size() - used), "invitees", page);
    }

    /** Records the invitations (the real server texts them); a number already invited is skipped. */
    private static Object invite(Call c) {
        JsonObject b = c.json();
        String sender = str(b, "sender");
        JsonArray list = b.getAsJsonArray("invitees");
        if (sender == null || sender.isBlank() || sender.length() > 30)
                throw fail(400, "sender must have 1 to 30 characters");
        if (list == null || list.size() == 0) throw fail(400, "invitees must list at least one contact");
        int added = 0;
        for (JsonElement e : list) {
            String phone = str(e.getAsJsonObject(), "referred");
            if (phone == null || phone.isBlank()) throw fail(400, "Every invitee needs a phone number");
            if (c.me.invitees.stream().noneMatch(i -> phone.equals(str(i, "referred")))) {
                c.me.invitees.add(obj("referred", phone, "refferedType",
                        str(e.getAsJsonObject(), "referredType") == null ? "PHONE" : str(e.getAsJsonObject(), "referredType"),
                        "used", "false"));
                added++;
            }
        }
        return obj("invited", added, "count", c.me.invitees.size(), "sender", sender);
    }

    // ---------------------------------------------------------------- profile

    static JsonObject profile(Member m) {
        return obj("memberId", m.id, "email", m.email, "firstName", m.firstName, "lastName", m.lastName,
                "birthDate", m.birthDate, "location", m.lastLocation, "gender", m.gender,
                "savedDealsCount", m.saved.size(), "likes", arr(m.likes), "dislikes", arr(m.dislikes),
                "hometown", m.hometown, "homeChainId", m.homeChainId, "homeBranchId", m.homeBranchId,
                "searchRadius", 25, "sortOptions", m.sortOptions, "avatarUrl", m.avatarUrl, "locale", "en_GB",
                "epointsToken", m.epointsToken, "epoints", m.epoints, "categoriesProvided", m.categoriesProvided,
                "customType", m.customType, "referralCode", codeFor(m.email));
    }

    /** Two bodies reach here: the home store (409 once one is set) and gender with birth date. */
    private static Object updateProfile(Call c) {
        JsonObject b = c.json();
        Member m = c.me;
        if (b.has("homeBranchId") || b.has("homeChainId")) {
            if (m.homeBranchId != null) throw fail(409, "Home branch is already set");
            setHome(m, str(b, "homeBranchId"), str(b, "homeChainId"), 400);
        }
        if (b.has("gender")) {
            String g = str(b, "gender");
            if (!"male".equals(g) && !"female".equals(g)) throw fail(400, "gender must be male or female");
            m.gender = g;
        }
        if (b.has("birthDate")) {
            try {
                LocalDate d = LocalDate.parse(str(b, "birthDate"));
                if (!d.isBefore(LocalDate.now())) throw fail(400, "birthDate must be in the past");
                m.birthDate = d.toString();
            } catch (DateTimeParseException | NullPointerException e) {
                throw fail(400, "birthDate must be yyyy-MM-dd");
            }
        }
        if (b.has("customType")) m.customType = str(b, "customType");
        if (b.has("firstName")) m.firstName = str(b, "firstName");
        if (b.has("lastName")) m.lastName = str(b, "lastName");
        if (b.has("hometown")) m.hometown = str(b, "hometown");
        return profile(m);
    }

    private static void setHome(Member m, String branchId, String chainId, int unknownStatus) {
        JsonObject branch = branchId == null ? null : Catalogue.get().branches.get(branchId);
        if (branch == null) throw fail(unknownStatus, "No branch " + branchId);
        if (chainId != null && !chainId.equals(str(branch, "chainId")))
                throw fail(400, "Branch " + branchId + " does not belong to chain " + chainId);
        m.homeBranchId = branchId;
        m.homeChainId = str(branch, "chainId");
    }

    private static Object categories(Call c) {
        JsonObject b = c.json();
        if (b.getAsJsonArray("likes") == null || b.getAsJsonArray("dislikes") == null)
                throw fail(400, "likes and dislikes are both required");
        setCategories(c.me, b.getAsJsonArray("likes"), b.getAsJsonArray("dislikes"));
        return profile(c.me);
    }

    private static void setCategories(Member m, JsonArray likes, JsonArray dislikes) {
        Set<String> known = new TreeSet<>();
        Catalogue.get().categories.forEach(cat -> known.add(str(cat, "id")));
        TreeSet<String> l = new TreeSet<>();
        TreeSet<String> d = new TreeSet<>();
        if (likes != null) {
            likes.forEach(e -> l.add(e.getAsString()));
        }
        if (dislikes != null) {
            dislikes.forEach(e -> d.add(e.getAsString()));
        }
        for (String id : l) {
            if (d.contains(id)) throw fail(400, "Category " + id + " cannot be liked and disliked");
        }
        l.stream().filter(id -> !known.contains(id)).findFirst().ifPresent(id -> {
            throw fail(400, "No category " + id);
        });
        d.stream().filter(id -> !known.contains(id)).findFirst().ifPresent(id -> {
            throw fail(400, "No category " + id);
        });
        m.likes.clear();
        m.likes.addAll(l);
        m.dislikes.clear();
        m.dislikes.addAll(d);
        m.categoriesProvided = true;
    }

    private static Object setAddress(Call c) {
        JsonObject b = c.json();
        JsonObject a = new JsonObject();
        b.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive())
                .forEach(e -> a.addProperty(e.getKey(), e.getValue().getAsString()));
        if (a.entrySet().stream().allMatch(e -> e.getValue().getAsString().isBlank()))
                throw fail(400, "The address is empty");
        c.me.address = a;
        return a.deepCopy();
    }

    private static Object avatar(Call c) {
        List<ApiServer.Part> parts = c.multipart().get("avatar");
        if (parts == null || parts.get(0).data().length == 0) throw fail(400, "An image part named avatar is required");
        String path = "images/up/avatar-" + c.me.id + "-" + (ApiServer.UPLOADS.size() + 1) + ".jpg";
        ApiServer.UPLOADS.put(path, parts.get(0).data());
        c.me.avatarUrl = path;
        return profile(c.me);
    }

    /** Stores the batch; a share ("/sharing/…") in it earns the day's bonus spin. */
    private static Object statistics(Call c) {
        JsonArray events = c.json().getAsJsonArray("events");
        if (events == null) throw fail(400, "events is required");
        c.me.statsEvents += events.size();
        LocalDate today = Rewards.today();
        if (events.toString().contains("/sharing/") && !today.equals(c.me.sharedDay)) {
            c.me.sharedDay = today;
            c.me.bonusSpins++;
        }
        return obj("received", events.size(), "total", c.me.statsEvents);
    }

    static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }
}
