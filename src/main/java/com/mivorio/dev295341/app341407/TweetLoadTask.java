/*
 * Base for one-shot background loads from Twitter through twitter4j, where subclasses supply only
 * the fetch call. onPreExecute, on the main thread, reads the stored retry time from the listener.
 * doInBackground then builds a client, with application-only OAuth2 when there is no access token
 * and user tokens otherwise, publishes it in the static client field and turns each status into a
 * Tweet. Profile image URLs of authors not yet in extras are collected on the way. onPostExecute
 * reports either a retry time or the tweets.
 */
package com.mivorio.dev295341.app341407;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Loads one page of tweets off the main thread. Without an access token it signs in as the
 * application. While a rate limit's retry time lies ahead no request is made; a rate-limit
 * answer keeps its reset time as the retry time. Every load ends in onTweetsLoaded or
 * onRateLimited; an error is shown first and ends with no tweets.
 */
public abstract class TweetLoadTask extends AsyncTask<String, Void, List<Tweet>> {

    public interface TweetLoadListener {
        void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> extras, boolean newer, Paging paging);
        void onRateLimited(Date retryTime);
        void showError(String message);
        String getRetryTime();
        void setRetryTime(String time);
    }

    /** The client of the last load, which following a user goes through. */
    static Twitter client;

    private final Map<String, String> extras;
    private final TweetLoadListener listener;
    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String accessTokenSecret;
    private final Paging paging;
    private final boolean newer;
    /**
     * Only authors missing from the caller's extras map, keyed by screen name with the profile
     * image URL as value.
     */
    private final HashMap<String, String> newExtras = new HashMap<String, String>();
    /**
     * Set from a still-future stored time in onPreExecute or from a rate-limit answer; non-null
     * makes doInBackground skip the network and onPostExecute report the limit.
     */
    private Date retryTime;
    private String error;

    protected TweetLoadTask(Map<String, String> extras, TweetLoadListener listener, String consumerKey,
                            String consumerSecret, String accessToken, String accessTokenSecret,
                            Paging paging, boolean newer) {
        this.extras = extras;
        this.listener = listener;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.paging = paging;
        this.newer = newer;
    }

    /** The statuses for the query, within the paging's bounds. */
    protected abstract List<twitter4j.Status> fetch(Twitter twitter, String query, Paging paging) throws TwitterException;

    @Override
    protected void onPreExecute() {
        String stored = listener.getRetryTime();
        // The stored value is epoch milliseconds as text; null, empty or past values leave
        // retryTime null and let the load proceed, and a non-numeric value throws
        // NumberFormatException here.
        if (stored != null && !stored.equals("") && Long.parseLong(stored) > System.currentTimeMillis()) {
            retryTime = new Date(Long.parseLong(stored));
        }
    }

    @Override
    protected List<Tweet> doInBackground(String... query) {
        if (retryTime != null) {
            return null;
        }
        try {
            ConfigurationBuilder config = new ConfigurationBuilder()
                    .setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret);
            Twitter twitter;
            if (accessToken == null || accessToken.equals("")) {
                twitter = new TwitterFactory(config.setApplicationOnlyAuthEnabled(true).build()).getInstance();
                // Application-only auth needs a bearer token before any request; this call fetches
                // it over the network.
                twitter.getOAuth2Token();
            } else {
                twitter = new TwitterFactory(config.setOAuthAccessToken(accessToken)
                        .setOAuthAccessTokenSecret(accessTokenSecret).build()).getInstance();
            }
            // Published before fetching, so a follow can use this client even if the fetch then
            // fails.
            client = twitter;
            List<Tweet> tweets = new ArrayList<Tweet>();
            // Only query[0] is used, so execute must be given at least one string.
            for (twitter4j.Status status : fetch(twitter, query[0], paging)) {
                tweets.add(new Tweet(status.getId(), status.getUser().getName(), status.getUser().getScreenName(),
                        status.getText(), status.getCreatedAt()));
                // Repeat authors within one page just put the same key again.
                if (!extras.containsKey(status.getUser().getScreenName())) {
                    newExtras.put(status.getUser().getScreenName(), status.getUser().getProfileImageURL());
                }
            }
            return tweets;
        } catch (TwitterException e) {
            if (e.exceededRateLimitation() && e.getRateLimitStatus() != null) {
                // Example: 120 seconds until reset gives now + 120000 ms, which onPostExecute
                // stores so later tasks skip the network until then.
                retryTime = new Date(System.currentTimeMillis() + e.getRateLimitStatus().getSecondsUntilReset() * 1000L);
            } else {
                error = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
            }
            // Both failure paths return null; the retryTime or error field tells onPostExecute
            // which one happened.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Tweet> tweets) {
        if (retryTime != null) {
            // Saved as epoch milliseconds text, the form onPreExecute parses back.
            listener.setRetryTime(String.valueOf(retryTime.getTime()));
            listener.onRateLimited(retryTime);
            return;
        }
        if (error != null) {
            listener.showError(error);
        }
        // Also reached after an error, with tweets null, so the listener must handle a null list.
        listener.onTweetsLoaded(tweets, newExtras, newer, paging);
    }
}
