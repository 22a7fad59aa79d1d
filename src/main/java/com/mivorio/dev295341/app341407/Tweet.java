/*
 * Immutable tweet value: id, author names, text and creation time, plus a share string built from
 * them.
 */
package com.mivorio.dev295341.app341407;

import java.util.Date;

/** One tweet as the lists show and share it. */
public class Tweet {
    private final long id;
    final String userName;
    final String screenName;
    final String text;
    final Date createdAt;

    public Tweet(long id, String userName, String screenName, String text, Date createdAt) {
        this.id = id;
        this.userName = userName;
        this.screenName = screenName;
        this.text = text;
        this.createdAt = createdAt;
    }

    public boolean hasId() {
        // An id of 0 or below counts as no id; only positive ids make this true.
        return id > 0;
    }

    public long getId() {
        return id;
    }

    /** The share text: "@name: text" and the tweet's address. */
    public String getText() {
        // Built fresh on each call from screenName, text and id, so the share text always matches
        // the fields.
        return "@" + screenName + ": " + text + " https://twitter.com/" + screenName + "/status/" + id;
    }
}
