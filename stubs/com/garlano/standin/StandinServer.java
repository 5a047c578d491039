/*
 * Stand-in for the app's servers: its own API (/api/...), the iTunes-style song catalogue calls of
 * AppleSongsAPI (/itunes/...), the cross-selling Ping server (/API/Ping), radio streams with ICY
 * metadata (/stream/<radio id>), their playlists (/listen/<radio id>.pls|.m3u), a short audio file
 * (/media/...) and generated pictures (/art/...). It listens on 127.0.0.1, reads
 * standin-data.json, keeps what clients send in memory and computes each answer from those.
 */
package com.garlano.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class StandinServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8642;
    private static final int RATE = 8000; // audio: 8 kHz, 8-bit mono PCM; one ICY block per second
    private static StandinServer sRunning;

    private final HttpServer mHttp;
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject mData;
    private final String mDataText;
    private String mCaller; // address of the API call being answered
    private final String mBase;
    private final Random mRandom = new Random();

    // What clients sent.
    private final Map<String, JsonObject> mDevices = new HashMap<>();     // device token -> device
    private final Map<String, JsonObject> mUsers = new HashMap<>();       // email / facebook:id / google:token -> user
    private final Map<String, Map<String, JsonObject>> mFavorites = new HashMap<>(); // owner -> "type:id" -> element
    private final Map<String, List<String>> mAchievements = new HashMap<>();
    private final Map<String, List<JsonObject>> mEvents = new HashMap<>(); // playback, podcast, song, usage, suggestions, invites
    private final Map<String, String> mResetCodes = new HashMap<>();
    private final Map<Long, JsonObject> mCsDevices = new HashMap<>();     // cross-selling IDID -> device
    private final List<Map<String, String>> mPings = new ArrayList<>();

    private StandinServer(int port) throws IOException {
        String path = System.getProperty("standin.data", "stubs/com/garlano/standin/standin-data.json");
        mDataText = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        mData = mGson.fromJson(mDataText, JsonObject.class);
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBase = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        mHttp.createContext("/", this);
        mHttp.setExecutor(mPool);
        mHttp.start();
    }

    /** Starts the server on the port (0 picks a free one), stopping one started before. */
    public static synchronized StandinServer start(int port) throws IOException {
        stop();
        sRunning = new StandinServer(port);
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mHttp.stop(0);
            sRunning.mPool.shutdownNow();
            sRunning = null;
        }
    }

    public static void main(String[] args) throws Exception {
        StandinServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in server listening on " + server.getBaseUrl() + "/");
        Thread.currentThread().join();
    }

    public String getBaseUrl() {
        return mBase;
    }

    /** The password-reset code last issued for the email, or null. */
    public synchronized String getPasswordResetCode(String email) {
        return mResetCodes.get(email.toLowerCase(Locale.US));
    }

    /** Every cross-selling ping received, as its query parameters. */
    public synchronized List<Map<String, String>> getPings() {
        return new ArrayList<>(mPings);
    }

    /** What clients sent of a kind: playback, podcast, song, usage, suggestions, invites. */
    public synchronized List<JsonObject> getEvents(String kind) {
        return new ArrayList<>(events(kind));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonObject in = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                JsonObject body = mGson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                if (body != null) {
                    body.entrySet().forEach(e -> in.add(e.getKey(), e.getValue()));
                }
            }
            Matcher m = Pattern.compile("/listen/(\\d+)\\.(pls|m3u)").matcher(path);
            if (path.startsWith("/stream/")) {
                stream(ex, radio(Long.parseLong(path.substring(8))));
            } else if (m.matches() && radio(Long.parseLong(m.group(1))) != null) {
                String url = mBase + "/stream/" + m.group(1), name = radio(Long.parseLong(m.group(1))).get("name").getAsString();
                send(ex, 200, "audio/x-" + (m.group(2).equals("pls") ? "scpls" : "mpegurl"), (m.group(2).equals("pls")
                        ? "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=" + name + "\nLength1=-1\nVersion=2\n"
                        : "#EXTM3U\n#EXTINF:-1," + name + "\n" + url + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && mDataText.contains("\"" + path + "\"")) { // only the files the data names
                ByteArrayOutputStream wav = new ByteArrayOutputStream();
                wav.write(wavHeader(RATE * 3));
                wav.write(tone(0, RATE * 3));
                send(ex, 200, "audio/x-wav", wav.toByteArray());
            } else if (path.startsWith("/art/")) {
                send(ex, 200, "image/png", png(path));
            } else {
                JsonElement answer;
                synchronized (this) {
                    mCaller = ex.getRemoteAddress().getAddress().getHostAddress();
                    answer = path.startsWith("/api/") ? api(path.substring(5), in)
                            : path.equals("/API/Ping") ? ping(in)
                            : path.startsWith("/itunes/") ? itunes(path.substring(8), in) : null;
                }
                if (answer == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- the app's API

    private JsonElement api(String call, JsonObject in) throws Exception {
        String device = str(in, "device_token");
        switch (call) {
            case "register_device": {
                String token = "device-" + UUID.randomUUID();
                mDevices.put(token, obj("codename", str(in, "codename"), "app_version", str(in, "app_version")));
                JsonObject answer = ok("device_token", token);
                location(answer);
                return answer;
            }
            case "register_email":
            case "login_email": {
                String email = str(in, "email").trim().toLowerCase(Locale.US);
                JsonObject user = mUsers.get(email);
                if (call.equals("register_email")) {
                    if (user != null) {
                        return error(1, "This email is already registered");
                    }
                    user = newUser(email);
                    user.addProperty("password", hash(str(in, "password")));
                } else if (user == null || !hash(str(in, "password")).equals(str(user, "password"))) {
                    return error(2, "Wrong email or password");
                }
                return login(device, user);
            }
            case "register_facebook":
            case "register_google": {
                String key = call.equals("register_facebook") ? "facebook:" + str(in, "facebook_id") : "google:" + str(in, "google_token");
                JsonObject user = mUsers.containsKey(key) ? mUsers.get(key) : newUser(key);
                return login(device, user);
            }
            case "request_password_recovery": {
                String email = str(in, "email").trim().toLowerCase(Locale.US);
                if (!mUsers.containsKey(email)) {
                    return error(3, "No account with this email");
                }
                mResetCodes.put(email, String.format(Locale.US, "%06d", mRandom.nextInt(1000000)));
                return ok();
            }
            case "recover_password": {
                String email = str(in, "email").trim().toLowerCase(Locale.US);
                String code = mResetCodes.get(email);
                if (code == null || !code.equals(str(in, "code").trim())) {
                    return error(4, "Wrong recovery code");
                }
                mResetCodes.remove(email);
                mUsers.get(email).addProperty("password", hash(str(in, "password")));
                return ok();
            }
            case "suggest_radio":
                if (str(in, "name") == null || str(in, "name").trim().isEmpty()) {
                    return error(5, "The radio needs a name");
                }
                events("suggestions").add(in);
                return ok();
            case "register_invites":
                events("invites").add(in);
                return ok();
            case "register_push_token":
                device(device).add("push_token", in.get("push_token"));
                return ok();
            case "ad_settings": {
                JsonObject ads = mData.getAsJsonObject("ads"), answer = ok();
                JsonObject priorities = obj("interstitial", ads.get("interstitial_priorities"), "banner", ads.get("banner_priorities"));
                answer.add("ad_network_priorities", priorities);
                answer.add("ad_settings", obj("show_interstitial_every", ads.get("show_interstitial_every")));
                JsonArray banners = new JsonArray();
                for (JsonObject banner : list(ads, "app_banners")) {
                    if (!str(banner, "codename").equals(str(in, "codename"))) {
                        banners.add(obj("name", banner.get("codename"), "image_url", url(banner, "image_url"), "url", banner.get("url")));
                    }
                }
                answer.add("app_banners", banners);
                return answer;
            }
            case "home_tabs": {
                JsonArray tabs = new JsonArray();
                for (JsonObject tab : list(mData, "home_tabs")) {
                    JsonObject out = obj("key", tab.get("key"), "name", tab.get("name"));
                    if ("country_radios".equals(str(tab, "items"))) {
                        out.add("tab_items", array(countryRadios(str(in, "country_code")).stream().map(r -> obj("radio_id", r.get("id")))));
                    } else if ("country_podcasts".equals(str(tab, "items"))) {
                        out.add("tab_items", array(countryPodcasts(str(in, "country_code")).stream().map(p -> obj("podcast", podcast(p)))));
                    }
                    tabs.add(out);
                }
                return ok("tabs", tabs);
            }
            case "search":
                return ok("results", array(search(str(in, "query"), str(in, "country_code")).stream()));
            case "podcasts":
                return ok("podcasts", array(countryPodcasts(str(in, "country_code")).stream().map(this::podcast)));
            case "podcast": {
                JsonObject p = podcastById(lng(in, "podcast_id"));
                return p == null ? error(6, "No such podcast") : ok("podcast", podcast(p));
            }
            case "podcast_episodes": {
                JsonObject p = podcastById(lng(in, "podcast_id"));
                JsonArray episodes = new JsonArray();
                for (JsonObject e : p == null ? new ArrayList<JsonObject>() : list(p, "episodes")) {
                    episodes.add(obj("id", e.get("id"), "rank", episodes.size() + 1, "title", e.get("title"),
                            "publish_date", e.get("publish_date"), "media_url", url(e, "media_url")));
                }
                return ok("episodes", episodes);
            }
            case "related_podcasts": {
                JsonObject p = podcastById(lng(in, "podcast_id"));
                return ok("podcasts", array(list(mData, "podcasts").stream().filter(o -> p != null && o != p
                        && (str(o, "artist_name").equals(str(p, "artist_name")) || shared(o.getAsJsonArray("genres"), p.getAsJsonArray("genres"))))
                        .map(this::podcast)));
            }
            case "radio_podcasts":
                return ok("podcasts", array(list(mData, "podcasts").stream()
                        .filter(p -> p.getAsJsonArray("radios").contains(new JsonPrimitive(lng(in, "radio_id")))).map(this::podcast)));
            case "charts":
                return ok("songs", array(chart(str(in, "country_code"), str(in, "kind")).stream().map(s -> obj("id", s.get("id"),
                        "name", s.get("name"), "artist", s.get("artist"), "image_url", url(s, "artwork_url"),
                        "preview_url", url(s, "preview_url"), "country_code", str(in, "country_code")))));
            case "update_radios":
                return updateRadios(in.has("server_timestamp") ? lng(in, "server_timestamp") : 0);
            case "add_favorite":
            case "remove_favorite":
                favorite(owner(device), call.startsWith("add"), in.getAsJsonObject("element"), in.get("timestamp"));
                return ok();
            case "sync_favorites": {
                String owner = owner(device);
                for (JsonElement op : in.has("operations") ? in.getAsJsonArray("operations") : new JsonArray()) {
                    JsonObject o = op.getAsJsonObject();
                    favorite(owner, "add".equals(str(o, "action")), o.getAsJsonObject("element"), null);
                }
                JsonArray favorites = array(favorites(owner).values().stream());
                achievements(owner).forEach(a -> favorites.add(obj("achievement", a)));
                return ok("favorites", favorites);
            }
            case "statistics": {
                String user = str(in, "user_token");
                if (device != null) {
                    link(device, user == null || user.isEmpty() ? null : user);
                }
                for (String kind : new String[]{"playback", "podcast", "song", "usage"}) {
                    for (JsonElement e : in.has(kind) && in.get(kind).isJsonArray() ? in.getAsJsonArray(kind) : new JsonArray()) {
                        e.getAsJsonObject().addProperty("device_token", device);
                        events(kind).add(e.getAsJsonObject());
                    }
                }
                for (JsonElement a : in.has("achievements") && in.get("achievements").isJsonArray() ? in.getAsJsonArray("achievements") : new JsonArray()) {
                    if (!achievements(owner(device)).contains(a.getAsString())) {
                        achievements(owner(device)).add(a.getAsString());
                    }
                }
                return ok();
            }
            default:
                return null;
        }
    }

    private JsonObject newUser(String key) {
        JsonObject user = obj("user_token", "user-" + UUID.randomUUID());
        mUsers.put(key, user);
        return user;
    }

    private JsonObject login(String device, JsonObject user) {
        link(device, str(user, "user_token"));
        return ok("user_token", str(user, "user_token"));
    }

    /** Links a device to a user (null unlinks); the device's favorites join the user's. */
    private void link(String device, String user) {
        if (user != null && !user.equals(str(device(device), "user"))) {
            favorites(device).forEach(favorites(user)::putIfAbsent);
        }
        device(device).addProperty("user", user);
    }

    private String owner(String device) {
        String user = str(device(device), "user");
        return user != null ? user : String.valueOf(device);
    }

    private JsonObject device(String token) {
        return mDevices.computeIfAbsent(String.valueOf(token), t -> new JsonObject());
    }

    private Map<String, JsonObject> favorites(String owner) {
        return mFavorites.computeIfAbsent(owner, o -> new LinkedHashMap<>());
    }

    private List<String> achievements(String owner) {
        return mAchievements.computeIfAbsent(owner, o -> new ArrayList<>());
    }

    private List<JsonObject> events(String kind) {
        return mEvents.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private void favorite(String owner, boolean add, JsonObject element, JsonElement timestamp) {
        for (String type : new String[]{"radio", "podcast", "music", "app_music"}) {
            if (element.has(type)) {
                String key = type + ":" + element.get(type).getAsLong();
                if (!add) {
                    favorites(owner).remove(key);
                    return;
                }
                JsonObject fav = obj(type, element.get(type).getAsLong(), "country_code", element.get("country_code"),
                        "timestamp", timestamp != null && !timestamp.isJsonNull() ? timestamp.getAsLong() : System.currentTimeMillis() / 1000);
                favorites(owner).put(key, fav);
                return;
            }
        }
    }

    private void location(JsonObject answer) {
        JsonObject location = mData.getAsJsonObject("ip_location").getAsJsonObject(mCaller); // none for an unknown address
        if (location != null) {
            answer.add("latitude", location.get("latitude"));
            answer.add("longitude", location.get("longitude"));
        }
    }

    private JsonObject updateRadios(long since) {
        long newest = since;
        Map<String, JsonArray> rows = new LinkedHashMap<>();
        for (String table : new String[]{"countries", "states", "cities", "genres", "radios", "radio_cities", "radio_genres", "streams"}) {
            rows.put(table, new JsonArray());
        }
        for (String table : new String[]{"countries", "states", "cities", "genres", "radios"}) {
            for (JsonObject row : list(mData, table)) {
                long updated = row.has("updated") ? lng(row, "updated") : lng(mData, "catalogue_updated");
                if (updated <= since) {
                    continue;
                }
                newest = Math.max(newest, updated);
                if (!table.equals("radios")) {
                    rows.get(table).add(row);
                    continue;
                }
                long id = lng(row, "id");
                rows.get(table).add(obj("id", id, "name", row.get("name"), "country", row.get("country"), "ord", row.get("ord"),
                        "hidden", row.has("hidden") && row.get("hidden").getAsBoolean(),
                        "image_url", mBase + "/art/radios/" + id + ".png",
                        "has_metadata", !row.has("has_metadata") || row.get("has_metadata").getAsBoolean(),
                        "ignore_metadata", false, "geolocation_codes", row.get("geolocation_codes")));
                for (JsonElement city : row.getAsJsonArray("cities")) {
                    rows.get("radio_cities").add(obj("radio", id, "city", city.getAsJsonArray().get(0), "frequency", city.getAsJsonArray().get(1)));
                }
                for (JsonElement genre : row.getAsJsonArray("genres")) {
                    rows.get("radio_genres").add(obj("radio", id, "genre", genre));
                }
                for (JsonElement stream : row.getAsJsonArray("streams")) {
                    String url = stream.getAsJsonArray().get(1).getAsString();
                    rows.get("streams").add(obj("id", stream.getAsJsonArray().get(0), "radio", id, "url", url.startsWith("/") ? mBase + url : url));
                }
            }
        }
        JsonObject answer = ok("server_timestamp", newest, "update_interval", mData.get("update_interval"));
        location(answer);
        rows.forEach(answer::add);
        return answer;
    }

    /** Radios (as {radio_id}) and podcasts (as {podcast}) whose names hold every word of the query. */
    private List<JsonObject> search(String query, String countryCode) {
        String[] words = fold(query).split("[^\\p{L}\\p{N}]+");
        JsonObject country = countryByCode(countryCode);
        List<Object[]> found = new ArrayList<>(); // {own country first, radios before podcasts, rank, item}
        for (JsonObject r : list(mData, "radios")) {
            if (!(r.has("hidden") && r.get("hidden").getAsBoolean()) && matches(str(r, "name"), words)) {
                boolean own = country != null && lng(r, "country") == lng(country, "id");
                found.add(new Object[]{own ? 0 : 1, 0, lng(r, "ord"), obj("radio_id", r.get("id"))});
            }
        }
        for (JsonObject p : list(mData, "podcasts")) {
            if (matches(str(p, "name"), words)) {
                found.add(new Object[]{str(p, "country").equals(countryCode) ? 0 : 1, 1, lng(p, "position"), obj("podcast", podcast(p))});
            }
        }
        found.sort(Comparator.comparing((Object[] o) -> (Integer) o[0]).thenComparing(o -> (Integer) o[1]).thenComparing(o -> (Long) o[2]));
        return found.stream().map(o -> (JsonObject) o[3]).collect(Collectors.toList());
    }

    private static boolean matches(String name, String[] words) {
        String folded = fold(name);
        return Arrays.stream(words).allMatch(folded::contains) && !(words.length == 1 && words[0].isEmpty());
    }

    /** Lower case without accents: "Ópera" gives "opera". */
    private static String fold(String text) {
        return Normalizer.normalize(String.valueOf(text), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private List<JsonObject> countryRadios(String countryCode) {
        JsonObject country = countryByCode(countryCode);
        return list(mData, "radios").stream().filter(r -> country != null && lng(r, "country") == lng(country, "id")
                && !(r.has("hidden") && r.get("hidden").getAsBoolean())).sorted(Comparator.comparing(r -> lng(r, "ord"))).collect(Collectors.toList());
    }

    private List<JsonObject> countryPodcasts(String countryCode) {
        return list(mData, "podcasts").stream().filter(p -> str(p, "country").equals(countryCode))
                .sorted(Comparator.comparing(p -> lng(p, "position"))).collect(Collectors.toList());
    }

    private JsonObject podcast(JsonObject p) {
        return obj("podcast_id", p.get("id"), "name", p.get("name"), "artist_name", p.get("artist_name"), "description", p.get("description"),
                "artwork_url", mBase + "/art/podcasts/" + lng(p, "id") + "/100x100bb.png", "position", p.get("position"));
    }

    private JsonObject podcastById(long id) {
        return list(mData, "podcasts").stream().filter(p -> lng(p, "id") == id).findFirst().orElse(null);
    }

    private JsonObject countryByCode(String code) {
        return list(mData, "countries").stream().filter(c -> str(c, "code").equalsIgnoreCase(String.valueOf(code))).findFirst().orElse(null);
    }

    private JsonObject radio(long id) {
        return list(mData, "radios").stream().filter(r -> lng(r, "id") == id).findFirst().orElse(null);
    }

    private static boolean shared(JsonArray a, JsonArray b) {
        for (JsonElement e : a) {
            if (b.contains(e)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- charts from song events

    /** Plays per song id on the country's radios whose start date is at most maxAgeSeconds old. */
    private Map<Long, Integer> plays(String countryCode, long maxAgeSeconds) {
        Map<Long, Integer> plays = new HashMap<>();
        long now = System.currentTimeMillis() / 1000;
        JsonObject country = countryByCode(countryCode);
        for (JsonObject e : events("song")) {
            JsonObject radio = e.has("radio_id") && !e.get("radio_id").isJsonNull() ? radio(lng(e, "radio_id")) : null;
            long start = str(e, "start_date") != null && !str(e, "start_date").isEmpty() ? Long.parseLong(str(e, "start_date")) : now;
            if (radio == null || country == null || lng(radio, "country") != lng(country, "id") || now - start > maxAgeSeconds) {
                continue;
            }
            JsonObject song = songById(e.has("song_id") && !e.get("song_id").isJsonNull() ? lng(e, "song_id") : 0);
            for (JsonObject s : list(mData, "songs")) { // no song id: the metadata names the song
                if (song == null && fold(str(s, "artist") + " - " + str(s, "name")).equals(fold(str(e, "metadata")))) {
                    song = s;
                }
            }
            if (song != null) {
                plays.merge(lng(song, "id"), 1, Integer::sum);
            }
        }
        return plays;
    }

    private List<JsonObject> chart(String countryCode, String kind) {
        Comparator<JsonObject> newest = Comparator.comparing((JsonObject s) -> str(s, "release_date")).reversed();
        List<JsonObject> songs = list(mData, "songs");
        if ("new-songs".equals(kind)) {
            return songs.stream().sorted(newest).limit(25).collect(Collectors.toList());
        }
        Map<Long, Integer> plays = plays(countryCode, "most-played-on-radio".equals(kind) ? 7 * 86400L : "last-year-top".equals(kind) ? 365 * 86400L : Long.MAX_VALUE);
        Comparator<JsonObject> mostPlayed = Comparator.comparing((JsonObject s) -> -plays.getOrDefault(lng(s, "id"), 0));
        if ("local-artists-top".equals(kind)) {
            return songs.stream().filter(s -> str(s, "artist_country").equals(countryCode)).sorted(mostPlayed.thenComparing(newest)).collect(Collectors.toList());
        }
        return songs.stream().filter(s -> plays.containsKey(lng(s, "id"))).sorted(mostPlayed.thenComparing(newest)).collect(Collectors.toList());
    }

    private JsonObject songById(long id) {
        return list(mData, "songs").stream().filter(s -> lng(s, "id") == id).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- iTunes-style song catalogue

    private JsonElement itunes(String path, JsonObject in) {
        Matcher feed = Pattern.compile("(\\w+)/rss/topsongs/limit=(\\d+)(?:/genre=(\\d+))?/json").matcher(path);
        Matcher lookup = Pattern.compile("(\\w+)/lookup").matcher(path);
        if (path.equals("search")) {
            String[] words = fold(str(in, "term")).split("[^\\p{L}\\p{N}]+");
            // Reads only term and limit; the iTunes Search API also filters by country, media and
            // entity and caps limit at 200, which this stub does not.
            return results(list(mData, "songs").stream().filter(s -> matches(str(s, "artist") + " " + str(s, "name"), words))
                    .limit(in.has("limit") ? lng(in, "limit") : 50).collect(Collectors.toList()));
        } else if (lookup.matches()) {
            // Reads a single id; the iTunes lookup also accepts several comma-separated ids, which
            // fail to parse here and end in a 500 answer.
            JsonObject song = songById(lng(in, "id"));
            return results(song == null ? new ArrayList<>() : Arrays.asList(song));
        } else if (feed.matches()) {
            Map<Long, Integer> plays = plays(feed.group(1), Long.MAX_VALUE);
            // Ranks by the plays clients reported, then by newest release, and takes only songs
            // whose artist_country is the storefront, whereas the iTunes feed gives Apple's own
            // chart for that storefront.
            JsonArray entries = array(list(mData, "songs").stream()
                    .filter(s -> str(s, "artist_country").equalsIgnoreCase(feed.group(1))) // the storefront's songs
                    .filter(s -> feed.group(3) == null || lng(s, "genre") == Long.parseLong(feed.group(3)))
                    .sorted(Comparator.comparing((JsonObject s) -> -plays.getOrDefault(lng(s, "id"), 0))
                            .thenComparing(Comparator.comparing((JsonObject s) -> str(s, "release_date")).reversed()))
                    .limit(Long.parseLong(feed.group(2)))
                    .map(s -> obj("id", obj("label", mBase + "/itunes/" + feed.group(1) + "/lookup?id=" + lng(s, "id"), "attributes", obj("im:id", str(s, "id"))),
                            "im:name", obj("label", s.get("name")), "im:artist", obj("label", s.get("artist")),
                            "im:image", array(Arrays.asList(55, 60, 170).stream().map(size -> obj("label",
                                    url(s, "artwork_url").getAsString().replace("100x100bb", size + "x" + size + "bb"), "attributes", obj("height", "" + size)))),
                            "link", array(Arrays.asList(obj("attributes", obj("rel", "enclosure", "href", url(s, "preview_url"), "im:assetType", "preview"))).stream()))));
            return obj("feed", obj("entry", entries));
        }
        return null;
    }

    private JsonObject results(List<JsonObject> songs) {
        // Each result holds only these fields; iTunes Search API results also carry wrapperType,
        // kind, collection and price fields, which are absent here.
        return obj("resultCount", songs.size(), "results", array(songs.stream().map(s -> obj("trackId", s.get("id"),
                "trackName", s.get("name"), "artistName", s.get("artist"), "previewUrl", url(s, "preview_url"),
                "artworkUrl60", url(s, "artwork_url").getAsString().replace("100x100bb", "60x60bb"), "artworkUrl100", url(s, "artwork_url"),
                "releaseDate", s.get("release_date"), "primaryGenreId", s.get("genre")))));
    }

    // ---------------------------------------------------------------- cross-selling pings

    /**
     * Reads the ping by the attribute names of AGCS2_MATRIX_DEFAULT: p ping type (pi initial, ps session, pu update,
     * pt tracking, pk token, pg goal), i IDID ("" before one was given), a app id, tk push token, gi goal id, m/mb/mt/tt
     * message id, button, type and trigger type. Answers success "true", a new IDID (i) to a device without one on its
     * initial ping, and on other pings the next in-app message (iam) of the app id that the device was not given yet.
     */
    private JsonElement ping(JsonObject in) {
        Map<String, String> ping = new LinkedHashMap<>();
        in.entrySet().forEach(e -> ping.put(e.getKey(), e.getValue().getAsString()));
        mPings.add(ping);
        JsonObject answer = obj("success", "true");
        String type = ping.get("p"), idid = ping.get("i");
        JsonObject device = idid != null && !idid.isEmpty() ? mCsDevices.get((long) Double.parseDouble(idid)) : null;
        if (device == null && "pi".equals(type) || idid != null && !idid.isEmpty() && device == null) {
            long id = idid != null && !idid.isEmpty() ? (long) Double.parseDouble(idid) : 1000 + mCsDevices.size() + 1;
            device = obj("app_id", ping.get("a"), "given", new JsonArray(), "tracking", new JsonArray(), "goals", new JsonArray());
            mCsDevices.put(id, device);
            answer.addProperty("i", id);
            return answer;
        }
        if (device == null) {
            return answer;
        }
        device.add("attributes", mGson.toJsonTree(ping));
        if ("pk".equals(type)) {
            device.addProperty("token", ping.get("tk"));
        } else if ("pg".equals(type)) {
            device.getAsJsonArray("goals").add(ping.get("gi"));
        } else if ("pt".equals(type)) {
            device.getAsJsonArray("tracking").add(obj("m", ping.get("m"), "mb", ping.get("mb"), "mt", ping.get("mt"), "tt", ping.get("tt")));
        }
        JsonObject messages = mData.getAsJsonObject("crossselling");
        String app = ping.containsKey("a") ? ping.get("a") : str(device, "app_id");
        for (JsonObject message : messages.has(app) ? list(messages, app) : new ArrayList<JsonObject>()) {
            if (!"pk".equals(type) && !"pg".equals(type) && !device.getAsJsonArray("given").contains(message.get("id"))) {
                device.getAsJsonArray("given").add(message.get("id"));
                JsonObject iam = mGson.fromJson(message, JsonObject.class);
                for (String key : new String[]{"portrait_url", "landscape_url"}) {
                    if (iam.has(key)) {
                        iam.add(key, url(iam, key));
                    }
                }
                answer.add("iam", iam);
                break;
            }
        }
        return answer;
    }

    // ---------------------------------------------------------------- audio and pictures

    /** A WAV header for dataSize bytes of 8 kHz 8-bit mono samples. */
    private static byte[] wavHeader(int dataSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
        le(out, dataSize + 36, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, RATE, 4); le(out, RATE, 4); le(out, 1, 2); le(out, 8, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
        le(out, dataSize, 4);
        return out.toByteArray();
    }

    /** Samples from..from+count of a soft 440 Hz tone. */
    private static byte[] tone(long from, int count) {
        byte[] samples = new byte[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (byte) (128 + (int) (20 * Math.sin(2 * Math.PI * 440 * (from + i) / RATE)));
        }
        return samples;
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** Ten minutes of tone at real pace; with Icy-MetaData: 1, a StreamTitle from the song table every second. */
    private void stream(HttpExchange ex, JsonObject radio) throws Exception {
        if (radio == null) {
            send(ex, 404, "text/plain", "no such radio".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.getResponseHeaders().set("icy-name", str(radio, "name"));
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(RATE));
        }
        ex.sendResponseHeaders(200, 0);
        List<JsonObject> songs = list(mData, "songs");
        OutputStream out = ex.getResponseBody();
        byte[] header = wavHeader(Integer.MAX_VALUE - 36);
        for (int second = 0; second < 600; second++) { // block n holds bytes n * RATE .. (n + 1) * RATE of header + tone
            if (second == 0) {
                out.write(header);
            }
            out.write(tone(second == 0 ? 0 : (long) second * RATE - header.length, second == 0 ? RATE - header.length : RATE));
            if (icy) {
                JsonObject song = songs.get((int) ((lng(radio, "id") + second / 20) % songs.size())); // a new song every 20 s
                byte[] title = ("StreamTitle='" + str(song, "artist") + " - " + str(song, "name") + "';").getBytes(StandardCharsets.UTF_8);
                out.write((title.length + 15) / 16);
                out.write(Arrays.copyOf(title, (title.length + 15) / 16 * 16));
            }
            out.flush();
            Thread.sleep(1000);
        }
    }

    /** A PNG in a colour of the path, sized by the last "WxH" in it (300x300 by default). */
    private static byte[] png(String path) throws IOException {
        Matcher size = Pattern.compile("(\\d{1,4})x(\\d{1,4})").matcher(path);
        int w = 300, h = 300;
        while (size.find()) {
            w = Math.min(Integer.parseInt(size.group(1)), 2000);
            h = Math.min(Integer.parseInt(size.group(2)), 2000);
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.replaceAll("/tvos_radios/", "/radios/").hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- JSON and HTTP helpers

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static JsonObject query(String raw) throws IOException {
        JsonObject in = new JsonObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                in.addProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return in;
    }

    private JsonElement url(JsonObject o, String key) {
        String url = str(o, key);
        return new JsonPrimitive(url != null && url.startsWith("/") ? mBase + url : String.valueOf(url));
    }

    private static String hash(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new java.math.BigInteger(1, digest));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long lng(JsonObject o, String key) {
        return o.get(key).getAsBigDecimal().longValue();
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        o.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private JsonArray array(java.util.stream.Stream<?> items) {
        JsonArray array = new JsonArray();
        items.forEach(i -> array.add(mGson.toJsonTree(i)));
        return array;
    }

    private JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : mGson.toJsonTree(v));
        }
        return o;
    }

    private JsonObject ok(Object... keysAndValues) {
        JsonObject o = obj(keysAndValues);
        o.addProperty("error_code", 0);
        return o;
    }

    private JsonObject error(int code, String message) {
        return obj("error_code", code, "error_message", message);
    }
}
