package com.evbetia.player.model.widget.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the requests of the Twitter API (v1.1 JSON) on the API address set in the environment
 * configuration as "twitter.apiUrl".
 */
public class TwitterApi {

    /**
     * Tweets matching the query; the response holds them in "statuses".
     */
    public void search(String query, int maxEntries, TwitterRequest request) throws UnsupportedEncodingException {
        request.init(getApiUrl() + "/1.1/search/tweets.json?q=" + URLEncoder.encode(query, "UTF-8") + count('&', maxEntries), "statuses");
    }

    /**
     * Tweets of the account the token belongs to; the response is their array.
     */
    public void getUserTimeline(int maxEntries, TwitterRequest request) {
        request.init(getApiUrl() + "/1.1/statuses/user_timeline.json" + count('?', maxEntries), null);
    }

    private static String count(char separator, int maxEntries) {
        return maxEntries > 0 ? separator + "count=" + maxEntries : "";
    }

    private static String getApiUrl() {
        String apiUrl = AppContext.getInstance().getEnvConf().getString("twitter.apiUrl", "");
        if (StringUtils.isBlank(apiUrl)) {
            throw new IllegalStateException("no Twitter API address is set");
        }
        return StringUtils.removeEnd(apiUrl.trim(), "/");
    }

    /**
     * One request: its URL, and where its response holds the tweets.
     */
    public static class TwitterRequest {
        private String url;
        private String listKey;

        void init(String url, String listKey) {
            this.url = url;
            this.listKey = listKey;
        }

        /**
         * Requests are signed with the token, so one must be given.
         */
        public void initToken(TwitterTokenData tokenData) {
            if (tokenData == null || StringUtils.isBlank(tokenData.getToken())) {
                throw new IllegalArgumentException("no Twitter token");
            }
        }

        public String getUrl() {
            return url;
        }

        /**
         * Reads the tweets of a response, at most maxEntries when it is above 0.
         */
        public List<TwitterEntry> parseResult(File file, int maxEntries) throws IOException {
            JsonElement root;
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader);
            } catch (RuntimeException e) {
                throw new IOException("invalid Twitter response", e);
            }
            JsonArray statuses = listKey != null ? root.getAsJsonObject().getAsJsonArray(listKey) : root.getAsJsonArray();
            List<TwitterEntry> entries = new ArrayList<>();
            for (JsonElement status : statuses) {
                if (maxEntries > 0 && entries.size() >= maxEntries) {
                    break;
                }
                JsonObject tweet = status.getAsJsonObject();
                JsonObject user = tweet.getAsJsonObject("user");
                entries.add(new TwitterEntry(user != null ? user.get("name").getAsString() : null, tweet.get("text").getAsString()));
            }
            return entries;
        }
    }
}
