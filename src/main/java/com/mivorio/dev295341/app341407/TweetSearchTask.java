/*
 * Implements the fetch step as a Twitter search, copying the paging's since and max ids into the
 * search query when they are positive.
 */
package com.mivorio.dev295341.app341407;

import java.util.List;
import java.util.Map;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/** Searches tweets for the query, within the paging's since and max ids. */
public class TweetSearchTask extends TweetLoadTask {
    public TweetSearchTask(Map<String, String> extras, TweetLoadListener listener, String consumerKey,
                          String consumerSecret, String accessToken, String accessTokenSecret,
                          Paging paging, boolean newer) {
        super(extras, listener, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
    }

    @Override
    protected List<twitter4j.Status> fetch(Twitter twitter, String text, Paging paging) throws TwitterException {
        Query query = new Query(text);
        // Zero or negative ids, or no paging at all, leave that bound unset; only these two bounds
        // are copied, not the paging's count or page.
        if (paging != null && paging.getSinceId() > 0) {
            query.setSinceId(paging.getSinceId());
        }
        if (paging != null && paging.getMaxId() > 0) {
            query.setMaxId(paging.getMaxId());
        }
        return twitter.search(query).getTweets();
    }
}
