// Backend replacement: in-memory stand-in for the app's API server, media host, Graph API and microblog OAuth 1.0a.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HttpServer answers four path families from in-memory maps: /api/ JSON routes, /media/ files,
 * /graph/ identity lookups, and the /oauth/ and /1.1/ token flow. Seed data is read once in the
 * constructor. Later changes live only in memory and end with the process. API handlers run while
 * holding this object's lock, so they use the maps without other guards.
 */
public class Backend {
    /**
     * Every type a new spot may take; createSpot refuses any other, and a spot's type also names
     * its pin image.
     */
    static final List<String> SPOT_TYPES = Arrays.asList("PUBLIC_PLACE", "PRIVATE_PLACE", "SKATEPARK", "HIDDEN_SPOT", "SKATESHOP");
    /**
     * The one type near() counts as a shop when filtering with type=skateshop or type=spots.
     */
    static final String SHOP = "SKATESHOP";
    /**
     * Obstacle ids accepted by createSpot run from 1 to this value inclusive.
     */
    static final int OBSTACLE_COUNT = 20;
    /**
     * An upload with a geoLocation is linked to the nearest spot no farther than this many
     * kilometres; farther uploads keep spotId 0.
     */
    static final double LINK_RADIUS_KM = 0.5;
    /**
     * Page size used when the h parameter is missing or not positive.
     */
    static final int DEFAULT_PAGE = 20;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaDir;
    /**
     * Feeds secret(), which makes request tokens, verifiers, token secrets and access tokens.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * LinkedHashMaps keep seed order, then insertion order; list endpoints walk this order before
     * sorting, and it breaks ties in the nearest-spot search.
     */
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Spot> spots = new LinkedHashMap<>();
    private final Map<Integer, Item> photos = new LinkedHashMap<>();
    private final Map<Integer, Item> videos = new LinkedHashMap<>();
    private final Map<Integer, Feed> feeds = new LinkedHashMap<>();
    /**
     * Keyed "type:id", e.g. "photo:12"; each list stays in date order because seed lists are
     * sorted on load and new comments are appended with the current time.
     */
    private final Map<String, List<Comment>> comments = new HashMap<>();
    /**
     * Oldest first; checkinList walks it backwards to find the latest visits.
     */
    private final List<Checkin> checkins = new ArrayList<>();
    private final List<JSONObject> ads = new ArrayList<>();
    private final List<JSONObject> identities = new ArrayList<>();
    /**
     * Uploaded files by media path, e.g. /uploads/photos/31.jpg; findMedia looks here before the
     * seed media folder.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JSONObject> shares = new ArrayList<>();
    private final List<String> rescues = new ArrayList<>();
    /**
     * Texts posted to /1.1/statuses/update.json; its size gives the next status id.
     */
    private final List<String> statuses = new ArrayList<>();
    // request token -> {secret, callback, verifier}
    private final Map<String, String[]> requestTokens = new HashMap<>();
    /**
     * Access tokens handed out by /oauth/access_token; a status update needs one of these.
     */
    private final Set<String> accessTokens = new HashSet<>();
    private String defaultThumb;
    private String microblogUserId;
    private String microblogName;
    /**
     * One counter shared by spots, photos, videos and feeds: load() starts it at the largest seed
     * id of the four kinds, so every new id lies above all seed ids and none repeats across kinds.
     */
    private int nextId;
    /**
     * User ids count separately, starting above the largest seed user id.
     */
    private int nextUserId;
    /**
     * Makes each avatar path unique, so a new avatar never replaces an older upload's bytes.
     */
    private int uploadCount;

    /**
     * following holds the ids of users this one follows; followers are found by scanning every
     * user's set.
     */
    static class User {
        int id;
        String name, email, password, thumb, city, state, country;
        final Set<Integer> following = new LinkedHashSet<>();
    }

    static class Spot {
        int id;
        String name, address, information, type, thumb, city, state, country;
        double lat, lon;
        final List<Integer> obstacles = new ArrayList<>();
        /**
         * User id to that user's rating from 1 to 5; a user has at most one entry, and rating
         * again replaces it.
         */
        final Map<Integer, Integer> ratings = new LinkedHashMap<>();
    }

    /** A photo or a video. */
    static class Item {
        /**
         * spotId is 0 when the item is linked to no spot.
         */
        int id, userId, spotId;
        /**
         * New items get a "yyyy-MM-dd HH:mm:ss" date that is compared as text for ordering; screen
         * is only sent for videos.
         */
        String label, url, thumb, screen, date;
        final Set<Integer> likedBy = new HashSet<>();
    }

    static class Feed {
        int id;
        String date;
        /**
         * The whole seed object; feedPage copies selected keys from it on each request.
         */
        JSONObject data;
        final Set<Integer> likedBy = new HashSet<>();
    }

    static class Comment {
        final int userId;
        final String date, text;

        Comment(int userId, String date, String text) {
            this.userId = userId;
            this.date = date;
            this.text = text;
        }
    }

    static class Checkin {
        int spotId, userId;
        String date;
    }

    /**
     * Thrown anywhere during a request; handle() turns it into an error response with this status
     * and the message as the only entry of "messages".
     */
    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Per-request state: the parsed query, the caller set by api(), the status a handler may
     * change from 200, and whether a route matched the path under another method.
     */
    static class Req {
        String method, contentType;
        Headers headers;
        byte[] body;
        final Map<String, String> query = new HashMap<>();
        User me;
        int status = 200;
        boolean pathSeen;
    }

    /**
     * Wraps any start-up failure, such as a missing seed.json or a port in use, in an unchecked
     * exception.
     */
    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (Exception e) {
            throw new RuntimeException("backend did not start", e);
        }
    }

    private Backend(int port) throws Exception {
        // The data folder comes from the backend.data system property, else a path relative to the
        // working directory; it must hold seed.json and may hold a media folder.
        File dataDir = new File(System.getProperty("backend.data", "stubs/backend/data"));
        mediaDir = new File(dataDir, "media");
        // The seed is loaded before the server is created, so the first request already sees every
        // record.
        load(new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8)));
        // Bound to the loopback address only; port 0 lets the system pick a free port, which
        // baseUrl() then reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Daemon threads let the JVM exit when only the server's threads remain.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // A single context receives every path; handle() does the routing.
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        // Reads the port actually bound, which differs from the argument when 0 was passed.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        // Stops at once without waiting for exchanges in progress, then interrupts the pool's
        // threads.
        server.stop(0);
        executor.shutdownNow();
    }

    /** Shares received (feed/photo/video share, check-ins with socialShare): {type, userId, body[, photoId|videoId|spotId]}. */
    public synchronized List<JSONObject> shares() {
        // A copy taken under the lock, so callers can read it while requests keep appending.
        return new ArrayList<>(shares);
    }

    /** E-mails asked for a password rescue, known or not. */
    public synchronized List<String> rescues() {
        return new ArrayList<>(rescues);
    }

    /**
     * Runs on the port given as the first argument, 8080 by default, prints the bases and the seed
     * log-ins, then blocks forever by joining its own thread.
     */
    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API base:   " + b.baseUrl() + "/api/");
        System.out.println("Media base: " + b.baseUrl() + "/media");
        System.out.println("Graph base: " + b.baseUrl() + "/graph/");
        System.out.println("OAuth:      " + b.baseUrl() + "/oauth/request_token, /oauth/authenticate, /oauth/access_token; REST "
                + b.baseUrl() + "/1.1/");
        for (User u : b.users.values()) {
            System.out.println("User " + u.id + ": " + u.email + " / " + u.password);
        }
        for (JSONObject o : b.identities) {
            System.out.println("Graph token " + o.getString("token") + ": " + o.getString("email") + " (id " + o.getString("id") + ")");
        }
        Thread.currentThread().join();
    }

    // ---- seed ----

    private void load(JSONObject seed) throws JSONException {
        // Users without a thumb get this value; it is also the avatar of accounts made without a
        // photo.
        defaultThumb = seed.optString("defaultThumb", "");
        // The users, spots, photos, videos, comments, checkins, feeds, ads and socialIdentities
        // arrays and the microblog object are all required; a missing one aborts start-up with a
        // JSONException.
        JSONArray a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.name = o.getString("name");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.thumb = o.optString("thumb", defaultThumb);
            u.city = o.optString("city", "");
            u.state = o.optString("state", "");
            u.country = o.optString("country", "");
            u.following.addAll(ints(o.optJSONArray("following")));
            users.put(u.id, u);
            // Tracks the largest seed user id so createAccount continues after it.
            nextUserId = Math.max(nextUserId, u.id);
        }
        a = seed.getJSONArray("spots");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Spot s = new Spot();
            s.id = o.getInt("id");
            s.name = o.getString("name");
            s.address = o.optString("address", "");
            s.information = o.optString("information", "");
            s.lat = o.getDouble("lat");
            s.lon = o.getDouble("lon");
            s.type = o.getString("type");
            s.thumb = o.optString("thumb", "");
            s.city = o.optString("city", "");
            s.state = o.optString("state", "");
            s.country = o.optString("country", "");
            s.obstacles.addAll(ints(o.optJSONArray("obstacles")));
            JSONArray ratings = o.optJSONArray("ratings");
            // The ratings array may be absent; each entry is {userId, rate}.
            for (int j = 0; ratings != null && j < ratings.length(); j++) {
                s.ratings.put(ratings.getJSONObject(j).getInt("userId"), ratings.getJSONObject(j).getInt("rate"));
            }
            spots.put(s.id, s);
        }
        loadItems(seed.getJSONArray("photos"), photos);
        loadItems(seed.getJSONArray("videos"), videos);
        a = seed.getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            // commentsOf creates the list on first use, so seed comments may come in any order and
            // target any id.
            commentsOf(o.getString("type"), o.getInt("targetId"))
                    .add(new Comment(o.getInt("userId"), o.getString("date"), o.getString("comment")));
        }
        for (List<Comment> list : comments.values()) {
            // Dates compare as text, which is time order for this fixed-width format; the sort is
            // stable, so same-date comments keep seed order.
            list.sort(Comparator.comparing(c -> c.date));
        }
        a = seed.getJSONArray("checkins");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Checkin c = new Checkin();
            c.spotId = o.getInt("spotId");
            c.userId = o.getInt("userId");
            c.date = o.getString("date");
            checkins.add(c);
        }
        // Sorted oldest first, the order checkin() appends in, so checkinList can read backwards
        // for the latest.
        checkins.sort(Comparator.comparing(c -> c.date));
        a = seed.getJSONArray("feeds");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Feed f = new Feed();
            f.id = o.getInt("id");
            f.date = o.getString("date");
            f.likedBy.addAll(ints(o.optJSONArray("likedBy")));
            f.data = o;
            feeds.put(f.id, f);
        }
        a = seed.getJSONArray("ads");
        for (int i = 0; i < a.length(); i++) {
            ads.add(a.getJSONObject(i));
        }
        a = seed.getJSONArray("socialIdentities");
        for (int i = 0; i < a.length(); i++) {
            identities.add(a.getJSONObject(i));
        }
        JSONObject mb = seed.getJSONObject("microblog");
        microblogUserId = mb.getString("userId");
        microblogName = mb.getString("screenName");
        // Comments and check-ins carry no ids, so only these four kinds set the starting point.
        for (int id : spots.keySet()) nextId = Math.max(nextId, id);
        for (int id : photos.keySet()) nextId = Math.max(nextId, id);
        for (int id : videos.keySet()) nextId = Math.max(nextId, id);
        for (int id : feeds.keySet()) nextId = Math.max(nextId, id);
    }

    private void loadItems(JSONArray a, Map<Integer, Item> into) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Item it = new Item();
            it.id = o.getInt("id");
            it.userId = o.getInt("userId");
            it.spotId = o.optInt("spotId", 0);
            it.label = o.optString("label", "");
            it.url = o.getString("url");
            it.thumb = o.getString("thumb");
            // A video without its own screen image shows its thumb instead.
            it.screen = o.optString("screen", it.thumb);
            it.date = o.getString("date");
            it.likedBy.addAll(ints(o.optJSONArray("likedBy")));
            into.put(it.id, it);
        }
    }

    /**
     * A null array, which optJSONArray gives for an absent key, yields an empty list.
     */
    private static List<Integer> ints(JSONArray a) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.getInt(i));
        }
        return list;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        // Every error, whether HttpError, IllegalArgumentException or anything else, ends in one
        // response through sendError.
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.headers = ex.getRequestHeaders();
            r.contentType = r.headers.getFirst("Content-Type");
            // The whole body is read up front, so each handler gets it as bytes whatever its
            // route.
            r.body = ex.getRequestBody().readAllBytes();
            Form.parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                // Keeps the leading slash: /media/photos/1.jpg is looked up as /photos/1.jpg.
                media(ex, r, path.substring("/media".length()));
            } else if (path.startsWith("/graph/")) {
                graph(ex, r, path.substring("/graph/".length()));
            } else if (path.startsWith("/oauth/") || path.startsWith("/1.1/")) {
                // The full path is passed, since both prefixes share one handler.
                microblog(ex, r, path);
            } else if (path.startsWith("/api/")) {
                String rel = path.substring("/api/".length());
                while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
                JSONObject json;
                // API handlers run one at a time under this lock; the response is written after
                // the lock is released.
                synchronized (this) {
                    json = api(r, rel);
                }
                sendJson(ex, r.status, json);
            } else {
                throw new HttpError(404, "Not found");
            }
        } catch (HttpError e) {
            sendError(ex, e.code, e.getMessage());
        } catch (IllegalArgumentException e) {
            // A NumberFormatException from stray parsing is an IllegalArgumentException too, so it
            // also gives 400.
            sendError(ex, 400, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            // Anything unexpected, such as a seed record lacking a key a handler reads, becomes
            // 500 with the exception text.
            e.printStackTrace();
            sendError(ex, 500, String.valueOf(e));
        } finally {
            // Closing in finally ends the exchange even when nothing was sent.
            ex.close();
        }
    }

    /**
     * Routes are tried in order and the first match wins. Only account creation and rescue come
     * before authenticate, so every other route, and every unknown path, first needs valid Basic
     * credentials: GET /api/nowhere without them gives 401, not 404.
     */
    private JSONObject api(Req r, String p) throws Exception {
        if (route(r, "POST", p, "account") != null) return createAccount(r);
        if (route(r, "GET", p, "rescue") != null) return rescue(r);
        r.me = authenticate(r);
        int[] id;
        if (route(r, "GET", p, "user/profile") != null) return profile(r.me, r.me);
        if (route(r, "POST", p, "user/profile") != null) return updateProfile(r);
        if ((id = route(r, "GET", p, "user/#")) != null) return profile(user(id[0]), r.me);
        if ((id = route(r, "GET", p, "user/#/photos")) != null) return photoPage(r, byUser(photos, user(id[0]).id));
        if ((id = route(r, "GET", p, "user/#/videos")) != null) return videoPage(r, byUser(videos, user(id[0]).id));
        if ((id = route(r, "GET", p, "user/#/followers")) != null) return friendPage(r, followersOf(user(id[0])), "totalFollowers", "followers");
        if ((id = route(r, "GET", p, "user/#/following")) != null) return friendPage(r, followingOf(user(id[0])), "totalFriends", "friends");
        if (route(r, "GET", p, "followers") != null) return friendPage(r, followersOf(r.me), "totalFollowers", "followers");
        if (route(r, "GET", p, "following/photos") != null) return photoPage(r, byFollowed(photos, r.me));
        if (route(r, "GET", p, "following/videos") != null) return videoPage(r, byFollowed(videos, r.me));
        if (route(r, "GET", p, "adsense") != null) return adsense(r);
        if (route(r, "GET", p, "spot/near") != null) return near(r);
        // GET spot is the name search; it has one segment, so it never competes with spot/near.
        if (route(r, "GET", p, "spot") != null) return search(r);
        if (route(r, "POST", p, "spot") != null) return createSpot(r);
        if (route(r, "POST", p, "spot/rate") != null) return rate(r);
        if ((id = route(r, "GET", p, "spot/#/photos")) != null) return photoPage(r, bySpot(photos, spot(id[0]).id));
        if ((id = route(r, "GET", p, "spot/#/videos")) != null) return videoPage(r, bySpot(videos, spot(id[0]).id));
        if ((id = route(r, "GET", p, "spot/#/checkins")) != null) return checkinList(spot(id[0]));
        if (route(r, "POST", p, "checkin") != null) return checkin(r);
        if (route(r, "GET", p, "photo") != null) return photoPage(r, byUser(photos, r.me.id));
        if (route(r, "POST", p, "photo") != null) return uploadPhoto(r);
        if (route(r, "GET", p, "video") != null) return videoPage(r, byUser(videos, r.me.id));
        if (route(r, "POST", p, "video") != null) return uploadVideo(r);
        // Shares point at the caller's newest photo or video; with none, latest gives 0 and
        // share() leaves the id out.
        if (route(r, "POST", p, "photo/share") != null) return share(r, "photo", latest(photos, r.me.id));
        if (route(r, "POST", p, "video/share") != null) return share(r, "video", latest(videos, r.me.id));
        if (route(r, "POST", p, "feed/share") != null) return share(r, "feed", 0);
        // Builds spot/#/comments, photo/#/comments and video/#/comments, plus the matching POST
        // .../comment routes.
        for (String type : new String[] {"spot", "photo", "video"}) {
            if ((id = route(r, "GET", p, type + "/#/comments")) != null) return commentPage(r, type, id[0]);
            if (route(r, "POST", p, type + "/comment") != null) return addComment(r, type);
        }
        if (route(r, "POST", p, "like") != null) return like(r);
        if (route(r, "POST", p, "follow") != null) return follow(r, true);
        if (route(r, "POST", p, "unfollow") != null) return follow(r, false);
        if (route(r, "GET", p, "feed") != null) return feedPage(r);
        // A path that some route knew under another method gives 405, e.g. DELETE /api/feed;
        // otherwise 404.
        throw new HttpError(r.pathSeen ? 405 : 404, r.pathSeen ? "Method not allowed" : "Not found");
    }

    /** Matches "a/#/b" patterns ('#' = an int, returned in order); a path match with another method marks pathSeen. */
    private static int[] route(Req r, String method, String path, String pattern) {
        // Both sides split on '/', so segment counts must match: "user/7/photos" against
        // "user/#/photos" gives [7], while "user/7" against it returns null at once.
        String[] ps = path.split("/");
        String[] ts = pattern.split("/");
        if (ps.length != ts.length) return null;
        int[] ids = new int[ts.length];
        int n = 0;
        for (int i = 0; i < ts.length; i++) {
            if (ts[i].equals("#")) {
                try {
                    // A non-integer, like "profile" under user/#, means no match, not an error.
                    ids[n++] = Integer.parseInt(ps[i]);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (!ts[i].equals(ps[i])) {
                return null;
            }
        }
        // The method is checked only after the whole path matched, so pathSeen is set only for a
        // true path match.
        if (!r.method.equals(method)) {
            r.pathSeen = true;
            return null;
        }
        // Trimmed to the number of '#' found, so fixed patterns give an empty array, which callers
        // test only for non-null.
        return Arrays.copyOf(ids, n);
    }

    // ---- accounts ----

    private User authenticate(Req r) {
        String h = r.headers.getFirst("Authorization");
        // The scheme word is matched ignoring case; another scheme, or no header, gives 401.
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                // Splitting at the first colon only lets a password contain colons: "name:x:y"
                // gives user "name" and password "x:y".
                String[] cred = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                User u = userByEmail(cred[0]);
                // Needs a known e-mail, a colon in the decoded text and an exact password match.
                if (u != null && cred.length == 2 && u.password.equals(cred[1])) return u;
            } catch (IllegalArgumentException e) {
                // bad Base64: treated as wrong credentials
            }
        }
        throw new HttpError(401, "Invalid e-mail or password");
    }

    /**
     * Linear scan, ignoring case and spaces around the argument; account creation and profile
     * updates both use it to keep e-mails unique.
     */
    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw new HttpError(404, "No such user");
        return u;
    }

    private JSONObject createAccount(Req r) throws JSONException {
        Form f = Form.parse(r.contentType, r.body);
        String email = text(f, "email");
        String password = f.fields.get("password");
        // Only a value with an '@' passes as e-mail; the password is taken untrimmed, and only an
        // empty or absent one is refused.
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new HttpError(400, "E-mail and password are required");
        }
        // A duplicate e-mail, ignoring case, gives 409.
        if (userByEmail(email) != null) throw new HttpError(409, "This e-mail is already registered");
        User u = new User();
        u.id = ++nextUserId;
        u.email = email;
        u.password = password;
        // Without a name, the account is named after the part of the e-mail before the first '@'.
        u.name = text(f, "name") != null ? text(f, "name") : email.substring(0, email.indexOf('@'));
        u.city = f.fields.getOrDefault("city", "").trim();
        u.state = f.fields.getOrDefault("state", "").trim();
        u.country = f.fields.getOrDefault("country", "").trim();
        byte[] photo = f.files.get("photo");
        // Avatar path is /uploads/avatars/<id>-<counter> plus an extension picked from the bytes,
        // e.g. /uploads/avatars/7-3.jpg; an empty or absent photo keeps the default thumb.
        u.thumb = photo != null && photo.length > 0 ? store("/uploads/avatars/" + u.id + "-" + (++uploadCount), photo) : defaultThumb;
        users.put(u.id, u);
        // 201 replaces the default 200 that handle() sends.
        r.status = 201;
        // The new user is both subject and viewer, so following comes back false.
        return profile(u, u);
    }

    private JSONObject rescue(Req r) {
        String email = r.query.get("email");
        if (email == null || email.trim().isEmpty()) throw new HttpError(400, "E-mail is required");
        // Recorded before the lookup, so rescues() lists unknown e-mails too, while the caller of
        // an unknown one gets 404.
        rescues.add(email.trim());
        if (userByEmail(email) == null) throw new HttpError(404, "Unknown e-mail");
        return new JSONObject();
    }

    private JSONObject updateProfile(Req r) throws JSONException {
        Form f = Form.parse(r.contentType, r.body);
        User me = r.me;
        String email = text(f, "email");
        // Only fields that are present and non-blank change; a blank field leaves the old value in
        // place.
        if (email != null) {
            User other = userByEmail(email);
            if (!email.contains("@")) throw new HttpError(400, "Invalid e-mail");
            // Keeping one's own e-mail, even in another case, passes because the match found is
            // the caller.
            if (other != null && other != me) throw new HttpError(409, "This e-mail is already registered");
            me.email = email;
        }
        if (text(f, "name") != null) me.name = text(f, "name");
        if (text(f, "city") != null) me.city = text(f, "city");
        if (text(f, "state") != null) me.state = text(f, "state");
        if (text(f, "country") != null) me.country = text(f, "country");
        String password = f.fields.get("password");
        // An empty password field leaves the password unchanged.
        if (password != null && !password.isEmpty()) me.password = password;
        byte[] photo = f.files.get("photo");
        if (photo != null && photo.length > 0) me.thumb = store("/uploads/avatars/" + me.id + "-" + (++uploadCount), photo);
        return profile(me, me);
    }

    /** A trimmed form field, null when absent or blank. */
    private static String text(Form f, String name) {
        String v = f.fields.get(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    /**
     * u is the profile shown and me the viewer; following tells whether the viewer follows u, and
     * photos and videos count every item u posted.
     */
    private JSONObject profile(User u, User me) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("name", u.name);
        o.put("email", u.email);
        o.put("thumb", u.thumb);
        o.put("city", u.city);
        o.put("state", u.state);
        o.put("country", u.country);
        o.put("following", me.following.contains(u.id));
        o.put("photos", byUser(photos, u.id).size());
        o.put("videos", byUser(videos, u.id).size());
        return o;
    }

    /**
     * Walks all users in map order, so followers come in user insertion order.
     */
    private List<User> followersOf(User u) {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (other.following.contains(u.id)) list.add(other);
        }
        return list;
    }

    private List<User> followingOf(User u) {
        List<User> list = new ArrayList<>();
        for (int id : u.following) {
            // Ids of users missing from the map are skipped.
            if (users.containsKey(id)) list.add(users.get(id));
        }
        return list;
    }

    /**
     * Every profile is built before paging, so the total counts the whole list.
     */
    private JSONObject friendPage(Req r, List<User> list, String totalKey, String listKey) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (User u : list) rows.add(profile(u, r.me));
        return page(r, rows, totalKey, listKey);
    }

    private JSONObject follow(Req r, boolean on) throws JSONException {
        // userId must name an existing user, else 404.
        User target = user(requiredInt(jsonBody(r), "userId"));
        if (target == r.me) throw new HttpError(400, "You cannot follow yourself");
        // Set operations make both calls idempotent: following twice, or unfollowing someone not
        // followed, still succeeds, and the reply just echoes on.
        if (on) r.me.following.add(target.id);
        else r.me.following.remove(target.id);
        return new JSONObject().put("following", on);
    }

    // ---- spots ----

    private Spot spot(int id) {
        Spot s = spots.get(id);
        if (s == null) throw new HttpError(404, "No such spot");
        return s;
    }

    private JSONObject near(Req r) throws JSONException {
        // NaN marks a missing lat or lon; a present but non-numeric value has already failed with
        // 400 inside doubleParam.
        double lat = doubleParam(r, "lat", Double.NaN);
        double lon = doubleParam(r, "lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) throw new HttpError(400, "lat and lon are required");
        // Radius in kilometres, 50 by default.
        double radius = doubleParam(r, "r", 50);
        String type = r.query.getOrDefault("type", "all");
        if (!type.equals("all") && !type.equals("spots") && !type.equals("skateshop")) throw new HttpError(400, "Unknown type");
        List<Spot> found = new ArrayList<>();
        Map<Spot, Double> distance = new HashMap<>();
        for (Spot s : spots.values()) {
            double d = distanceKm(lat, lon, s.lat, s.lon);
            boolean shop = s.type.equals(SHOP);
            // type=all keeps every spot; otherwise shop must equal whether skateshop was asked, so
            // type=spots keeps only non-shops and type=skateshop only shops.
            if (d <= radius && (type.equals("all") || shop == type.equals("skateshop"))) {
                found.add(s);
                distance.put(s, d);
            }
        }
        // Nearest first; distances are stored per spot so each is computed once.
        found.sort(Comparator.comparing(distance::get));
        return spotPage(r, found);
    }

    private JSONObject search(Req r) throws JSONException {
        // An empty q matches every spot, since every name contains the empty string.
        String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Spot> found = new ArrayList<>();
        for (Spot s : spots.values()) {
            if (s.name.toLowerCase(Locale.ROOT).contains(q)) found.add(s);
        }
        // Sorted by name ignoring case, whatever the seed order.
        found.sort(Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT)));
        return spotPage(r, found);
    }

    private JSONObject spotPage(Req r, List<Spot> list) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Spot s : list) rows.add(spotJson(s));
        return page(r, rows, "totalSpots", "spots");
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km; one degree of latitude at
     * equal longitude gives about 111.2 km.
     */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject createSpot(Req r) throws JSONException {
        JSONObject b = jsonBody(r);
        String name = b.optString("name", "").trim();
        if (name.isEmpty()) throw new HttpError(400, "The name is required");
        // geoLocation is one string "lat,lon", e.g. "40.7,-74.0".
        double[] at = geoLocation(b.optString("geoLocation", ""));
        if (at == null) throw new HttpError(400, "geoLocation must be \"lat,lon\"");
        // An absent type defaults to PUBLIC_PLACE; a present one must match one of SPOT_TYPES
        // exactly, case included.
        String type = b.has("type") ? b.getString("type") : "PUBLIC_PLACE";
        if (!SPOT_TYPES.contains(type)) throw new HttpError(400, "Unknown spot type");
        // The creator's rating is required and becomes the spot's first entry in ratings.
        int rate = requiredInt(b, "rate");
        if (rate < 1 || rate > 5) throw new HttpError(400, "rate must be 1 to 5");
        Spot s = new Spot();
        JSONArray obstacles = b.optJSONArray("obstacles");
        for (int i = 0; obstacles != null && i < obstacles.length(); i++) {
            // Each obstacle is an object with an id; ids outside 1..OBSTACLE_COUNT are refused and
            // repeats are dropped, keeping first-seen order.
            int o = requiredInt(obstacles.getJSONObject(i), "id");
            if (o < 1 || o > OBSTACLE_COUNT) throw new HttpError(400, "Unknown obstacle " + o);
            if (!s.obstacles.contains(o)) s.obstacles.add(o);
        }
        // The id is taken only after every check, so a refused request leaves nextId unchanged.
        s.id = ++nextId;
        s.name = name;
        s.address = b.optString("address", "");
        // The request key is info, while the stored and returned field is information.
        s.information = b.optString("info", "");
        s.lat = at[0];
        s.lon = at[1];
        s.type = type;
        // An empty thumb makes spotJson show the newest photo at the spot instead.
        s.thumb = "";
        s.city = b.optString("city", "");
        s.state = b.optString("state", "");
        s.country = b.optString("country", "");
        s.ratings.put(r.me.id, rate);
        spots.put(s.id, s);
        r.status = 201;
        return spotJson(s);
    }

    private JSONObject rate(Req r) throws JSONException {
        JSONObject b = jsonBody(r);
        Spot s = spot(requiredInt(b, "spotId"));
        int rate = requiredInt(b, "rate");
        if (rate < 1 || rate > 5) throw new HttpError(400, "rate must be 1 to 5");
        // One rating per user: rating again replaces the old value instead of adding one.
        s.ratings.put(r.me.id, rate);
        return new JSONObject().put("rate", rateOf(s));
    }

    private static int rateOf(Spot s) {
        if (s.ratings.isEmpty()) return 0;
        double sum = 0;
        for (int v : s.ratings.values()) sum += v;
        // Rounded mean: ratings 4 and 5 average 4.5 and give 5; 3, 3 and 4 average 3.33 and give
        // 3; no ratings give 0.
        return (int) Math.round(sum / s.ratings.size());
    }

    private JSONObject spotJson(Spot s) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", s.id);
        o.put("name", s.name);
        o.put("address", s.address);
        o.put("information", s.information);
        o.put("lat", s.lat);
        o.put("lon", s.lon);
        JSONArray obstacles = new JSONArray();
        for (int id : s.obstacles) obstacles.put(id);
        o.put("obstacles", obstacles);
        // Photos at the spot come sorted newest first, so index 0 below is the newest.
        List<Item> spotPhotos = bySpot(photos, s.id);
        o.put("photos", spotPhotos.size());
        o.put("videos", bySpot(videos, s.id).size());
        o.put("rate", rateOf(s));
        o.put("type", s.type);
        // The spot's own thumb wins, then the newest photo's thumb; with neither it is empty and
        // thumbAnnotation is left out.
        String thumb = !s.thumb.isEmpty() ? s.thumb : spotPhotos.isEmpty() ? "" : spotPhotos.get(0).thumb;
        o.put("thumb", thumb);
        if (!thumb.isEmpty()) o.put("thumbAnnotation", s.name);
        // The pin image follows the type, e.g. SKATEPARK gives /pins/skatepark.png.
        o.put("pin", "/pins/" + s.type.toLowerCase(Locale.ROOT) + ".png");
        o.put("city", s.city);
        o.put("state", s.state);
        o.put("country", s.country);
        JSONObject tip = new JSONObject();
        List<Comment> list = commentsOf("spot", s.id);
        // The tip is the newest comment, the last in the date-ordered list, or empty strings when
        // there is none.
        Comment last = list.isEmpty() ? null : list.get(list.size() - 1);
        tip.put("comment", last == null ? "" : last.text);
        // The commenter is looked up by id and must exist in users.
        tip.put("userName", last == null ? "" : users.get(last.userId).name);
        tip.put("date", last == null ? "" : last.date);
        o.put("tip", tip);
        return o;
    }

    private JSONObject checkin(Req r) throws JSONException {
        JSONObject b = jsonBody(r);
        Spot s = spot(requiredInt(b, "spotId"));
        Checkin c = new Checkin();
        c.spotId = s.id;
        c.userId = r.me.id;
        // The check-in and its optional comment share one timestamp.
        c.date = now();
        checkins.add(c);
        String comment = b.optString("comment", "").trim();
        // A non-blank comment also becomes a spot comment, so it shows as the spot's tip.
        if (!comment.isEmpty()) commentsOf("spot", s.id).add(new Comment(r.me.id, c.date, comment));
        // Any socialShare key, whatever its value, records a share carrying the whole request body
        // and the spot id.
        if (b.has("socialShare")) shares.add(shareRecord("checkin", r.me, b).put("spotId", s.id));
        return new JSONObject();
    }

    /** Users who checked in at the spot, latest first, once each; the array is keyed "comments" as the app reads it. */
    private JSONObject checkinList(Spot s) throws JSONException {
        JSONArray list = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        // Walking from the newest and skipping users already seen keeps each user once, at their
        // latest visit: check-ins by A, B, A list A then B.
        for (int i = checkins.size() - 1; i >= 0; i--) {
            Checkin c = checkins.get(i);
            if (c.spotId != s.id || !seen.add(c.userId)) continue;
            User u = users.get(c.userId);
            list.put(new JSONObject().put("userId", u.id).put("userThumb", u.thumb).put("userName", u.name).put("date", c.date));
        }
        return new JSONObject().put("comments", list);
    }

    // ---- photos and videos ----

    private List<Item> sorted(List<Item> list) {
        // Newest date first; items with the same date go by higher id first, the later upload
        // since ids only grow.
        list.sort((x, y) -> x.date.equals(y.date) ? Integer.compare(y.id, x.id) : y.date.compareTo(x.date));
        return list;
    }

    private List<Item> byUser(Map<Integer, Item> items, int userId) {
        List<Item> list = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.userId == userId) list.add(it);
        }
        return sorted(list);
    }

    private List<Item> byFollowed(Map<Integer, Item> items, User me) {
        List<Item> list = new ArrayList<>();
        for (Item it : items.values()) {
            if (me.following.contains(it.userId)) list.add(it);
        }
        return sorted(list);
    }

    private List<Item> bySpot(Map<Integer, Item> items, int spotId) {
        List<Item> list = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.spotId == spotId) list.add(it);
        }
        return sorted(list);
    }

    /**
     * The newest item id of this user, or 0 when they have none.
     */
    private int latest(Map<Integer, Item> items, int userId) {
        List<Item> list = byUser(items, userId);
        return list.isEmpty() ? 0 : list.get(0).id;
    }

    private JSONObject photoPage(Req r, List<Item> list) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Item it : list) rows.add(itemJson(it, false, r.me));
        return page(r, rows, "totalPhotos", "photos");
    }

    private JSONObject videoPage(Req r, List<Item> list) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Item it : list) rows.add(itemJson(it, true, r.me));
        return page(r, rows, "totalVideos", "videos");
    }

    /**
     * me is the viewer: liked and following are from their side, while likes and comments are
     * totals.
     */
    private JSONObject itemJson(Item it, boolean video, User me) throws JSONException {
        // The author must exist in users.
        User u = users.get(it.userId);
        JSONObject o = new JSONObject();
        o.put("id", it.id);
        o.put("date", it.date);
        o.put("url", it.url);
        o.put("thumb", it.thumb);
        if (video) o.put("screen", it.screen);
        o.put("label", it.label);
        o.put("userId", u.id);
        o.put("userName", u.name);
        o.put("userThumb", u.thumb);
        o.put("userCity", u.city);
        o.put("userState", u.state);
        o.put("userCountry", u.country);
        o.put("likes", it.likedBy.size());
        o.put("liked", it.likedBy.contains(me.id));
        o.put("comments", commentsOf(video ? "video" : "photo", it.id).size());
        o.put("following", me.following.contains(u.id));
        return o;
    }

    private JSONObject uploadPhoto(Req r) throws JSONException {
        Form f = Form.parse(r.contentType, r.body);
        byte[] photo = f.files.get("photo");
        // The photo part must be present and non-empty; thumb is optional.
        if (photo == null || photo.length == 0) throw new HttpError(400, "A photo file is required");
        byte[] thumb = f.files.get("thumb");
        Item it = newItem(r, f);
        // newItem assigns the id first so file names can use it, e.g. /uploads/photos/31.jpg and
        // /uploads/photos/31_thumb.png.
        it.url = store("/uploads/photos/" + it.id, photo);
        // Without a thumb part the full photo serves as thumb, and the screen image always equals
        // the thumb.
        it.thumb = thumb != null && thumb.length > 0 ? store("/uploads/photos/" + it.id + "_thumb", thumb) : it.url;
        it.screen = it.thumb;
        photos.put(it.id, it);
        r.status = 201;
        return itemJson(it, false, r.me);
    }

    private JSONObject uploadVideo(Req r) throws JSONException {
        Form f = Form.parse(r.contentType, r.body);
        byte[] video = f.files.get("video");
        // The check-in path sends the clip under "photo"/"thumb".
        if (video == null) video = f.files.get("photo");
        if (video == null || video.length == 0) throw new HttpError(400, "A video file is required");
        byte[] thumb = f.files.get("thumb");
        byte[] screen = f.files.get("screen");
        Item it = newItem(r, f);
        it.url = store("/uploads/videos/" + it.id, video);
        // Thumb and screen are kept only when their bytes start like a JPEG, PNG or GIF.
        it.thumb = isImage(thumb) ? store("/uploads/videos/" + it.id + "_thumb", thumb) : "";
        // Fallbacks chain: a missing screen uses the thumb, then a missing thumb uses the screen,
        // so one image fills both; with neither, both are empty.
        it.screen = isImage(screen) ? store("/uploads/videos/" + it.id + "_screen", screen) : it.thumb;
        if (it.thumb.isEmpty()) it.thumb = it.screen;
        videos.put(it.id, it);
        return itemJson(it, true, r.me);
    }

    private Item newItem(Req r, Form f) {
        Item it = new Item();
        // The id is taken before the geoLocation check, so a refused upload still advances nextId.
        it.id = ++nextId;
        it.userId = r.me.id;
        it.label = f.fields.getOrDefault("label", "").trim();
        it.date = now();
        String geo = f.fields.get("geoLocation");
        if (geo != null && !geo.trim().isEmpty()) {
            double[] at = geoLocation(geo);
            if (at == null) throw new HttpError(400, "geoLocation must be \"lat,lon\"");
            // Starts at the link radius, so only spots within 0.5 km qualify.
            double best = LINK_RADIUS_KM;
            for (Spot s : spots.values()) {
                double d = distanceKm(at[0], at[1], s.lat, s.lon);
                // <= lets a later spot at the same distance replace an earlier one, so ties go to
                // the last in map order; with no spot in range spotId stays 0.
                if (d <= best) {
                    best = d;
                    it.spotId = s.id;
                }
            }
        }
        return it;
    }

    private JSONObject like(Req r) throws JSONException {
        JSONObject b = jsonBody(r);
        int id = requiredInt(b, "id");
        // type is matched ignoring case.
        String type = b.optString("type", "").toUpperCase(Locale.ROOT);
        Set<Integer> likedBy = null;
        if (type.equals("VIDEO")) {
            if (videos.containsKey(id)) likedBy = videos.get(id).likedBy;
        } else if (type.equals("PHOTO") || type.equals("FEED")) {
            // FeedDetail sends PHOTO with a feed id; feed ids never collide with photo ids.
            if (type.equals("PHOTO") && photos.containsKey(id)) likedBy = photos.get(id).likedBy;
            else if (feeds.containsKey(id)) likedBy = feeds.get(id).likedBy;
        } else {
            throw new HttpError(400, "type must be PHOTO or VIDEO");
        }
        // An id unknown for the chosen type gives 404.
        if (likedBy == null) throw new HttpError(404, "Nothing to like with this id");
        // Toggles: add succeeds when not yet liked, giving true; otherwise remove succeeds and
        // !true gives false, so a second like from the same user takes it back.
        boolean liked = likedBy.add(r.me.id) || !likedBy.remove(r.me.id);
        // likes is the count after the toggle.
        return new JSONObject().put("liked", liked).put("likes", likedBy.size());
    }

    // ---- comments ----

    private List<Comment> commentsOf(String type, int id) {
        // Creates and stores an empty list on first use, so reading the comments of any id leaves
        // an entry behind.
        return comments.computeIfAbsent(type + ":" + id, k -> new ArrayList<>());
    }

    private void requireTarget(String type, int id) {
        // spot() throws 404 for an unknown spot; photo and video check their maps.
        if (type.equals("spot")) spot(id);
        else if (!(type.equals("photo") ? photos : videos).containsKey(id)) throw new HttpError(404, "No such " + type);
    }

    private JSONObject commentPage(Req r, String type, int id) throws JSONException {
        // The target must exist, even though comments are kept by key alone.
        requireTarget(type, id);
        List<Comment> list = commentsOf(type, id);
        List<JSONObject> rows = new ArrayList<>();
        // Walks the date-ordered list backwards so the newest comment comes first.
        for (int i = list.size() - 1; i >= 0; i--) {
            Comment c = list.get(i);
            User u = users.get(c.userId);
            rows.add(new JSONObject().put("userId", u.id).put("userName", u.name).put("userThumb", u.thumb)
                    .put("date", c.date).put("comment", c.text));
        }
        return page(r, rows, "totalComments", "comments");
    }

    private JSONObject addComment(Req r, String type) throws JSONException {
        JSONObject b = jsonBody(r);
        // The id key follows the type: spotId, photoId or videoId.
        int id = requiredInt(b, type + "Id");
        requireTarget(type, id);
        String text = b.optString("comment", "").trim();
        // Comments are trimmed and a blank one is refused.
        if (text.isEmpty()) throw new HttpError(400, "The comment is empty");
        commentsOf(type, id).add(new Comment(r.me.id, now(), text));
        return new JSONObject();
    }

    // ---- feed, shares, ads ----

    private JSONObject feedPage(Req r) throws JSONException {
        List<Feed> list = new ArrayList<>(feeds.values());
        // Same order as items: newest date first, ties by higher id.
        list.sort((x, y) -> x.date.equals(y.date) ? Integer.compare(y.id, x.id) : y.date.compareTo(x.date));
        List<JSONObject> rows = new ArrayList<>();
        for (Feed f : list) {
            JSONObject o = new JSONObject();
            // Only these keys are copied, and only when present in the seed record.
            for (String key : new String[] {"date", "highlight", "title", "text", "thumb"}) {
                if (f.data.has(key)) o.put(key, f.data.getString(key));
            }
            o.put("id", f.id);
            // Every seed feed needs a media array; without one getJSONArray throws and the request
            // ends in 500.
            o.put("media", f.data.getJSONArray("media"));
            o.put("tags", f.data.has("tags") ? f.data.getJSONArray("tags") : new JSONArray());
            o.put("isAd", f.data.optBoolean("isAd", false));
            o.put("likes", f.likedBy.size());
            // liked is from the caller's side; likes counts every user.
            o.put("liked", f.likedBy.contains(r.me.id));
            rows.add(o);
        }
        return page(r, rows, "totalFeeds", "feeds");
    }

    private JSONObject share(Req r, String type, int itemId) throws JSONException {
        // The request body is stored as sent, under body, next to type and caller.
        JSONObject record = shareRecord(type, r.me, jsonBody(r));
        // An id of 0 means none, so feed shares, and shares by users without items, carry no id.
        if (itemId != 0) record.put(type + "Id", itemId);
        shares.add(record);
        return new JSONObject();
    }

    private static JSONObject shareRecord(String type, User me, JSONObject body) throws JSONException {
        return new JSONObject().put("type", type).put("userId", me.id).put("body", body);
    }

    private JSONObject adsense(Req r) throws JSONException {
        String type = r.query.getOrDefault("type", "");
        JSONArray list = new JSONArray();
        for (JSONObject ad : ads) {
            // Exact, case-sensitive type match; without a type parameter only ads whose type is
            // the empty string come back.
            if (ad.getString("type").equals(type)) list.put(ad);
        }
        return new JSONObject().put("ad", list);
    }

    // ---- paging and request helpers ----

    private static JSONObject page(Req r, List<JSONObject> rows, String totalKey, String listKey) throws JSONException {
        // h is the page size and pg the 1-based page; both are read as doubles and truncated, so
        // h=2.9 gives 2.
        int h = (int) doubleParam(r, "h", DEFAULT_PAGE);
        // Zero or negative h falls back to the default size.
        if (h <= 0) h = DEFAULT_PAGE;
        int pg = Math.max(1, (int) doubleParam(r, "pg", 1));
        JSONArray list = new JSONArray();
        // long arithmetic keeps a huge pg from overflowing the start index.
        long from = (long) (pg - 1) * h;
        // Example: 45 rows, h=20, pg=3 give from=40 and rows 40 to 44; pg=4 gives an empty list.
        for (long i = from; i < Math.min(rows.size(), from + h); i++) {
            list.put(rows.get((int) i));
        }
        JSONObject pagination = new JSONObject();
        pagination.put("currentPage", pg);
        pagination.put("perPage", h);
        // Ceiling division with at least one page: 45 rows at 20 per page give 3, and 0 rows give
        // 1.
        pagination.put("totalPages", Math.max(1, (rows.size() + h - 1) / h));
        return new JSONObject().put("pagination", pagination).put(totalKey, rows.size()).put(listKey, list);
    }

    private static double doubleParam(Req r, String name, double fallback) {
        String v = r.query.get(name);
        // Absent or empty gives the fallback; anything else must parse as a double or the request
        // gets 400.
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad number for " + name);
        }
    }

    private static double[] geoLocation(String text) {
        String[] parts = text.split(",");
        // Exactly one comma is needed: "1,2,3" or "12" give null, which callers turn into 400; no
        // range check is made.
        if (parts.length != 2) return null;
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int requiredInt(JSONObject o, String key) {
        try {
            // A missing key, or a value org.json cannot read as an int, gives 400 naming the key.
            return o.getInt(key);
        } catch (JSONException e) {
            throw new HttpError(400, key + " is required");
        }
    }

    /** The JSON body; bodies sent without a charset may be ISO-8859-1 (StringEntity's default). */
    private static JSONObject jsonBody(Req r) {
        // A charset parameter in Content-Type decides the decoding when present.
        String charset = r.contentType == null ? null : Form.param(r.contentType, "charset");
        String text;
        try {
            if (charset != null) {
                text = new String(r.body, Charset.forName(charset));
            } else {
                // Without a charset, strict UTF-8 is tried first; a malformed sequence throws and
                // the body is reread as ISO-8859-1, so a lone byte 0xE9 becomes é.
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(r.body)).toString();
            }
        } catch (CharacterCodingException e) {
            text = new String(r.body, StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            // An unknown or illegal charset name makes Charset.forName throw an
            // IllegalArgumentException, and the body is then read as UTF-8.
            text = new String(r.body, StandardCharsets.UTF_8);
        }
        try {
            // Anything that is not a JSON object, including an empty body, gives 400.
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new HttpError(400, "The body must be a JSON object");
        }
    }

    private static String now() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the fixed-width
        // format sorts as text in time order, which the date sorts rely on.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Times are New York local time.
        format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return format.format(new Date());
    }

    // ---- media ----

    /** Stores an upload under prefix + an extension taken from its content; returns the media path. */
    private String store(String prefix, byte[] data) {
        // The same prefix with the same kind of content gives the same path, and put then replaces
        // the older bytes.
        String path = prefix + extension(data);
        uploads.put(path, data);
        return path;
    }

    /**
     * Checks well-known file signatures: FF D8 for JPEG, 0x89 then PNG, GIF, and ftyp at offset 4
     * for MP4; anything else gets .bin. The length tests keep short arrays from throwing.
     */
    private static String extension(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return ".jpg";
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return ".png";
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return ".gif";
        if (d.length > 8 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p') return ".mp4";
        return ".bin";
    }

    private static boolean isImage(byte[] d) {
        // Null or empty bytes are not an image.
        if (d == null || d.length == 0) return false;
        String ext = extension(d);
        return ext.equals(".jpg") || ext.equals(".png") || ext.equals(".gif");
    }

    /** Uploads first, then seed files; a leading /680 (the app's list-size prefix) falls back to the plain path. */
    private byte[] mediaBytes(String path) throws IOException {
        // Paths containing .. or not starting with / give null, which media() turns into 404.
        if (path.contains("..") || !path.startsWith("/")) return null;
        byte[] data = findMedia(path);
        // Example: /680/photos/1.jpg is retried as /photos/1.jpg; substring(4) keeps the leading
        // slash.
        if (data == null && path.startsWith("/680/")) data = findMedia(path.substring(4));
        return data;
    }

    private byte[] findMedia(String path) throws IOException {
        // Only the uploads lookup holds the lock; a seed file is read outside it.
        synchronized (this) {
            if (uploads.containsKey(path)) return uploads.get(path);
        }
        // Drops the leading slash so the path resolves under the media folder.
        File f = new File(mediaDir, path.substring(1));
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /**
     * Picked from the path's extension, ignoring case; anything else is application/octet-stream.
     */
    private static String mediaType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private void media(HttpExchange ex, Req r, String path) throws IOException {
        // Only GET and HEAD; HEAD gets the same headers without a body.
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) throw new HttpError(405, "Method not allowed");
        byte[] data = mediaBytes(path);
        if (data == null) throw new HttpError(404, "No such file");
        serve(ex, r, data, mediaType(path));
    }

    /** Sends a file, honouring a single "Range: bytes=" request. */
    private static void serve(HttpExchange ex, Req r, byte[] data, String type) throws IOException {
        int start = 0;
        int end = data.length - 1;
        int code = 200;
        String range = r.headers.getFirst("Range");
        // Only a single byte range is honoured; a list with commas, or another unit, gets the
        // whole file with 200.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    // A suffix range: for a 1000-byte file, bytes=-300 gives start 700 and end
                    // 999.
                    start = Math.max(0, data.length - Integer.parseInt(spec.substring(1)));
                } else if (dash > 0) {
                    // bytes=100- runs to the end; bytes=100-199 stops at 199, and an end past the
                    // file is cut to the last byte.
                    start = Integer.parseInt(spec.substring(0, dash));
                    if (dash < spec.length() - 1) end = Math.min(end, Integer.parseInt(spec.substring(dash + 1)));
                }
                code = 206;
            } catch (NumberFormatException e) {
                // A non-numeric range falls back to the whole file, and code stays 200.
                start = 0;
                end = data.length - 1;
            }
            // A start past the end of the range or of the file gives 416, with the file size in
            // Content-Range and no body.
            if (code == 206 && (start > end || start >= data.length)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (code == 206) ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // An empty file gives length 0 and is sent without a body.
        int length = end - start + 1;
        if (r.method.equals("HEAD") || length <= 0) {
            // -1 tells HttpExchange there is no body.
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, start, length);
        }
    }

    // ---- social network Graph stand-in ----

    private void graph(HttpExchange ex, Req r, String path) throws IOException, JSONException {
        // me resolves the access_token query parameter against the seed identities; an unknown or
        // missing token gets an error body with code 190 and status 400.
        if (path.equals("me")) {
            JSONObject identity = identity("token", r.query.get("access_token"));
            if (identity == null) {
                JSONObject error = new JSONObject().put("message", "Invalid OAuth access token.")
                        .put("type", "OAuthException").put("code", 190);
                sendJson(ex, 400, new JSONObject().put("error", error));
                return;
            }
            sendJson(ex, 200, new JSONObject().put("id", identity.getString("id"))
                    .put("name", identity.getString("name")).put("email", identity.getString("email")));
            return;
        }
        String[] parts = path.split("/");
        // <id>/picture serves the identity's picture path through the same lookup as /media/, so
        // it can name an upload or a seed file.
        if (parts.length == 2 && parts[1].equals("picture")) {
            JSONObject identity = identity("id", parts[0]);
            byte[] data = identity == null ? null : mediaBytes(identity.getString("picture"));
            if (data == null) throw new HttpError(404, "No such picture");
            serve(ex, r, data, mediaType(identity.getString("picture")));
            return;
        }
        throw new HttpError(404, "Not found");
    }

    private JSONObject identity(String key, String value) throws JSONException {
        for (JSONObject o : identities) {
            // A null value matches nothing; an identity lacking the key makes getString throw,
            // which ends in 500.
            if (value != null && o.getString(key).equals(value)) return o;
        }
        return null;
    }

    // ---- microblog OAuth 1.0a stand-in ----

    private void microblog(HttpExchange ex, Req r, String path) throws IOException, JSONException {
        // Parsed before taking the lock; everything after runs under the same lock as the API, one
        // request at a time.
        Map<String, String> p = oauthParams(r);
        synchronized (this) {
            if (path.equals("/oauth/request_token") && r.method.equals("POST")) {
                // Request tokens are rt plus a random hex string.
                String token = "rt" + secret();
                String tokenSecret = secret();
                // Each token keeps its secret, its callback (oob when none was sent) and a
                // verifier that stays null until authorization.
                requestTokens.put(token, new String[] {tokenSecret, p.getOrDefault("oauth_callback", "oob"), null});
                sendText(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + tokenSecret + "&oauth_callback_confirmed=true");
            } else if ((path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) && r.method.equals("GET")) {
                String token = r.query.get("oauth_token");
                String[] rt = token == null ? null : requestTokens.get(token);
                if (rt == null) throw new HttpError(400, "Unknown request token");
                // Every visit makes a new verifier, replacing any earlier one.
                rt[2] = "v" + secret();
                // With oob the verifier comes back as text; otherwise the browser is redirected to
                // the callback.
                if (rt[1].equals("oob")) {
                    sendText(ex, 200, "oauth_verifier=" + rt[2]);
                    return;
                }
                // Token and verifier are URL-encoded and appended with ? or &, depending on
                // whether the callback already has a query.
                String location = rt[1] + (rt[1].contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(rt[2]);
                ex.getResponseHeaders().set("Location", location);
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/oauth/access_token") && r.method.equals("POST")) {
                String token = p.get("oauth_token");
                String[] rt = token == null ? null : requestTokens.get(token);
                // The verifier must equal the last one issued for that token; before authorization
                // it is still null, so the exchange fails.
                if (rt == null || rt[2] == null || !rt[2].equals(p.get("oauth_verifier"))) {
                    throw new HttpError(401, "Invalid request token or verifier");
                }
                // Removed on success, so a request token yields one access token only.
                requestTokens.remove(token);
                // Access tokens start with the account id; the token secret returned is fresh and
                // not stored.
                String access = microblogUserId + "-" + secret();
                accessTokens.add(access);
                sendText(ex, 200, "oauth_token=" + access + "&oauth_token_secret=" + secret() + "&user_id=" + microblogUserId
                        + "&screen_name=" + microblogName);
            } else if (path.equals("/1.1/statuses/update.json") && r.method.equals("POST")) {
                // Only the token is checked, against the issued set.
                if (!accessTokens.contains(p.get("oauth_token"))) {
                    JSONObject error = new JSONObject().put("code", 89).put("message", "Invalid or expired token");
                    sendJson(ex, 401, new JSONObject().put("errors", new JSONArray().put(error)));
                    return;
                }
                String text = p.get("status");
                if (text == null || text.isEmpty()) throw new HttpError(400, "status is required");
                statuses.add(text);
                // The status id grows with each post: the first is 1000001.
                sendJson(ex, 200, status(statuses.size(), text));
            } else {
                throw new HttpError(404, "Not found");
            }
        }
    }

    private JSONObject status(int n, String text) throws JSONException {
        // created_at uses a weekday, month, day, time, zone, year layout in UTC.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date());
        JSONObject user = new JSONObject().put("id", Long.parseLong(microblogUserId)).put("id_str", microblogUserId)
                .put("name", microblogName).put("screen_name", microblogName).put("created_at", date);
        long id = 1000000L + n;
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text).put("created_at", date)
                .put("source", "web").put("truncated", false).put("favorited", false).put("retweeted", false)
                .put("retweet_count", 0).put("user", user);
    }

    /** OAuth parameters from the query, a form body and the "Authorization: OAuth ..." header. */
    private static Map<String, String> oauthParams(Req r) {
        // Later sources override earlier ones: query first, then a non-multipart body parsed as
        // name=value pairs, then the header.
        Map<String, String> p = new HashMap<>(r.query);
        String type = r.contentType == null ? "" : r.contentType.toLowerCase(Locale.ROOT);
        if (!type.startsWith("multipart/")) Form.parseQuery(new String(r.body, StandardCharsets.UTF_8), p);
        String h = r.headers.getFirst("Authorization");
        if (h != null && h.regionMatches(true, 0, "OAuth ", 0, 6)) {
            for (String part : h.substring(6).split(",")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String value = part.substring(eq + 1).trim();
                // Surrounding double quotes are removed before the pair goes through
                // Form.parseQuery like any query.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
                Map<String, String> one = new HashMap<>();
                Form.parseQuery(part.substring(0, eq).trim() + "=" + value, one);
                p.putAll(one);
            }
        }
        return p;
    }

    private String secret() {
        // Masking the sign bit keeps the value non-negative, so the hex string has no minus sign
        // and at most 16 digits.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---- responses ----

    private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 means no body; a length of 0 would instead ask HttpExchange for a chunked body.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static void sendError(HttpExchange ex, int code, String message) {
        // Once headers are sent the status can no longer change, so nothing more is written.
        if (ex.getResponseCode() != -1) return;
        try {
            // Only API 401s ask the client for Basic credentials.
            if (code == 401 && ex.getRequestURI().getPath().startsWith("/api/")) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
            }
            // Errors share one shape: {"messages":[message]}.
            JSONObject body = new JSONObject().put("messages", new JSONArray().put(message));
            sendJson(ex, code, body);
        } catch (IOException | JSONException e) {
            // the client went away
        }
    }
}
