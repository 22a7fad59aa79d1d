/*
 * Answers in the shape of v1.1, but tweets carry only id, id_str, text, created_at and user, and
 * the HTTP method is never checked, though Twitter wants GET for reads and POST for follows.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the Twitter REST API v1.1 on port 18088 of this machine, where
 * src/main/resources/twitter4j.properties points twitter4j. It issues app-only bearer tokens,
 * answers user timelines and searches from the tweets of stubs/data/tweets.json (filtered by
 * screen name or query, paged by count, since_id and max_id), records follows, and answers "rate
 * limit exceeded" with its reset time once the requests of a 15-minute window reach the limit that
 * the system property stubs.twitter.limit sets (180 unless set). Run it alone with
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.TwitterApi
 */
public final class TwitterApi {
    public static final int PORT = 18088;
    private static final long WINDOW_MILLIS = 15 * 60 * 1000L;

    private final JSONArray tweets;
    private final List<String> follows = Collections.synchronizedList(new ArrayList<>());
    private String token;
    private long windowStart;
    private int used;

    private TwitterApi(JSONArray tweets) {
        this.tweets = tweets;
    }

    /** The screen names followed so far. */
    public List<String> follows() {
        return follows;
    }

    /** The API requests answered in the current window. */
    public synchronized int used() {
        return used;
    }

    public static TwitterApi start(int port) throws IOException {
        TwitterApi api;
        try {
            api = new TwitterApi(new JSONArray(new String(Files.readAllBytes(Paths.get("stubs", "data", "tweets.json")),
                    StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                api.answer(exchange);
            } catch (JSONException e) {
                Json.send(exchange, 500, "{}");
            }
        });
        server.start();
        return api;
    }

    private static JSONObject errors(int code, String message) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
    }

    private synchronized void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/oauth2/token")) {
            // Any Basic header passes here; Twitter rejects wrong consumer credentials.
            if (!auth.startsWith("Basic ")) {
                Json.send(exchange, 403, errors(99, "Unable to verify your credentials"));
                return;
            }
            // Each token request replaces the token, so older ones stop working; Twitter returns
            // the same app token until it is invalidated.
            token = UUID.randomUUID().toString();
            Json.send(exchange, 200, new JSONObject().put("token_type", "bearer").put("access_token", token));
            return;
        }
        if (token == null || !auth.equals("Bearer " + token)) {
            Json.send(exchange, 401, errors(89, "Invalid or expired token."));
            return;
        }
        // One counter spans every endpoint here, while Twitter keeps a separate window per
        // endpoint.
        int limit = Integer.parseInt(System.getProperty("stubs.twitter.limit", "180"));
        long now = System.currentTimeMillis();
        if (now - windowStart >= WINDOW_MILLIS) {
            windowStart = now;
            used = 0;
        }
        long reset = (windowStart + WINDOW_MILLIS) / 1000;
        exchange.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(limit));
        exchange.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(reset));
        if (used >= limit) {
            exchange.getResponseHeaders().set("x-rate-limit-remaining", "0");
            Json.send(exchange, 429, errors(88, "Rate limit exceeded"));
            return;
        }
        used++;
        exchange.getResponseHeaders().set("x-rate-limit-remaining", String.valueOf(limit - used));
        Map<String, String> query = Json.query(exchange);
        switch (path) {
            case "/1.1/statuses/user_timeline.json":
                Json.send(exchange, 200, select(query, query.getOrDefault("screen_name", ""), true));
                return;
            case "/1.1/search/tweets.json":
                String text = query.getOrDefault("q", "");
                Json.send(exchange, 200, new JSONObject().put("statuses", select(query, text, false))
                        .put("search_metadata", new JSONObject().put("query", text).put("completed_in", 0.0)));
                return;
            // Twitter accepts follows only with user-context authentication, not with this bearer
            // token.
            case "/1.1/friendships/create.json":
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String name = Json.query(exchange).getOrDefault("screen_name", body.replaceAll(".*screen_name=([^&]*).*", "$1"));
                follows.add(name);
                Json.send(exchange, 200, user(name, name));
                return;
            default:
                Json.send(exchange, 404, errors(34, "Sorry, that page does not exist"));
        }
    }

    /** Newest first: the user's tweets, or those whose text or author contains the query; within since_id, max_id and count. */
    private JSONArray select(Map<String, String> query, String match, boolean timeline) throws JSONException {
        long since = Long.parseLong(query.getOrDefault("since_id", "0"));
        long max = Long.parseLong(query.getOrDefault("max_id", String.valueOf(Long.MAX_VALUE)));
        // Twitter caps count at 200 for timelines and 100 for search, and defaults search to 15;
        // here there is no cap and both default to 20.
        int count = Integer.parseInt(query.getOrDefault("count", "20"));
        String lower = match.toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (int i = tweets.length() - 1; i >= 0 && out.length() < count; i--) {
            JSONObject tweet = tweets.getJSONObject(i);
            long id = tweet.getLong("id");
            String author = tweet.getString("screen_name");
            boolean hit = timeline ? author.equalsIgnoreCase(match)
                    : (tweet.getString("text") + " " + author).toLowerCase(Locale.ROOT).contains(lower);
            if (hit && id > since && id <= max) {
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                out.put(new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", tweet.getString("text"))
                        .put("created_at", format.format(java.util.Date.from(Instant.parse(tweet.getString("created_at")))))
                        .put("user", user(author, tweet.getString("name"))));
            }
        }
        return out;
    }

    private static JSONObject user(String screenName, String name) throws JSONException {
        return new JSONObject().put("id", Math.abs(screenName.hashCode())).put("screen_name", screenName).put("name", name)
                .put("profile_image_url", "http://localhost:" + FeedHost.PORT + "/img/thumb_1.png");
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("Twitter API stand-in on http://localhost:" + PORT + "/1.1/");
    }
}
