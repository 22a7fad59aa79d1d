/*
 * Implements the fetch step as a user-timeline request for the screen name passed to execute.
 */
package com.mivorio.dev295341.app341407;

import java.util.List;
import java.util.Map;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/** Loads a user's timeline; the query is the screen name. */
public class UserTimelineTask extends TweetLoadTask {
    public UserTimelineTask(Map<String, String> extras, TweetLoadListener listener, String consumerKey,
                           String consumerSecret, String accessToken, String accessTokenSecret,
                           Paging paging, boolean newer) {
        super(extras, listener, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
    }

    @Override
    protected List<twitter4j.Status> fetch(Twitter twitter, String screenName, Paging paging) throws TwitterException {
        // A null paging becomes an empty Paging, which sets no count, page or id bounds, so the
        // service's defaults apply.
        return twitter.getUserTimeline(screenName, paging != null ? paging : new Paging());
    }
}
