/*
 * Items carry only the fields built below, and search returns videos alone in file order, unlike
 * YouTube, which also returns channels and playlists ranked by relevance.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API v3 on port 18087 of this machine, answering channels,
 * playlistItems and search under /youtube/v3/ from the videos of stubs/data/youtube.json. It
 * filters by the ids, channel or query the request gives, pages by maxResults and pageToken, and
 * refuses a request without a key. Run it alone with
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.YouTubeApi
 */
public final class YouTubeApi {
    public static final int PORT = 18087;

    private YouTubeApi() {
    }

    public static HttpServer start(int port) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data", "youtube.json")), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/youtube/v3/", exchange -> {
            try {
                answer(exchange, data);
            } catch (JSONException e) {
                Json.send(exchange, 500, "{}");
            }
        });
        server.start();
        return server;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static void answer(HttpExchange exchange, JSONObject data) throws IOException, JSONException {
        Map<String, String> query = Json.query(exchange);
        String endpoint = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
        // Only the key's presence is checked; YouTube rejects a key it does not recognize.
        if (query.getOrDefault("key", "").isEmpty()) {
            Json.send(exchange, 403, error(403, "The request is missing a valid API key."));
            return;
        }
        // The part parameter is ignored and channels always come back with contentDetails alone,
        // where YouTube returns the parts requested and fails without any.
        if (endpoint.equals("channels")) {
            List<String> ids = Arrays.asList(query.getOrDefault("id", "").split(","));
            JSONArray items = new JSONArray();
            JSONArray channels = data.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                if (ids.contains(channel.getString("id"))) {
                    items.put(new JSONObject().put("kind", "youtube#channel").put("id", channel.getString("id"))
                            .put("contentDetails", new JSONObject().put("relatedPlaylists",
                                    new JSONObject().put("uploads", channel.getString("uploads")))));
                }
            }
            Json.send(exchange, 200, new JSONObject().put("kind", "youtube#channelListResponse").put("items", items));
            return;
        }
        if (!endpoint.equals("playlistItems") && !endpoint.equals("search")) {
            Json.send(exchange, 404, error(404, "Unknown endpoint " + endpoint));
            return;
        }
        boolean search = endpoint.equals("search");
        String playlist = query.get("playlistId");
        String channel = query.get("channelId");
        String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<JSONObject> matches = new ArrayList<>();
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            boolean match = search
                    ? (channel == null || channel.equals(video.getString("channelId")))
                    && (video.getString("title") + " " + video.getString("description")).toLowerCase(Locale.ROOT).contains(text)
                    : video.getJSONArray("playlists").toString().contains("\"" + playlist + "\"");
            if (match) {
                matches.add(video);
            }
        }
        int size = Math.max(0, Math.min(50, Integer.parseInt(query.getOrDefault("maxResults", "5"))));
        // Page tokens are "p" plus the start offset, so p5 follows a first page of 5; YouTube's
        // tokens are opaque strings.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken").substring(1)) : 0;
        JSONArray items = new JSONArray();
        for (JSONObject video : matches.subList(Math.min(start, matches.size()), Math.min(start + size, matches.size()))) {
            JSONObject snippet = new JSONObject().put("publishedAt", video.getString("publishedAt"))
                    .put("channelId", video.getString("channelId")).put("title", video.getString("title"))
                    .put("description", video.getString("description"))
                    .put("thumbnails", new JSONObject().put("medium", new JSONObject().put("url", video.getString("thumbnail"))));
            JSONObject id = new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id"));
            items.put(search ? new JSONObject().put("kind", "youtube#searchResult").put("id", id).put("snippet", snippet)
                    : new JSONObject().put("kind", "youtube#playlistItem").put("snippet", snippet.put("resourceId", id)));
        }
        JSONObject answer = new JSONObject().put("items", items)
                .put("pageInfo", new JSONObject().put("totalResults", matches.size()).put("resultsPerPage", size));
        if (start + size < matches.size()) {
            answer.put("nextPageToken", "p" + (start + size));
        }
        Json.send(exchange, 200, answer);
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("YouTube Data API stand-in on http://localhost:" + PORT + "/youtube/v3/");
    }
}
