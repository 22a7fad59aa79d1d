/*
 * Binds an in-memory list of Tweet objects to tweet_row rows showing "name @screen", the text and
 * the time elapsed since creation. The list is held by reference, so prepend and append change it
 * in place and then notify the exact inserted index. Each row registers itself for a context menu
 * whose group id is the row's adapter position. followUser takes a position and an action code,
 * runs the follow request on a background task through the client TweetLoadTask left behind, and
 * toasts the result.
 */
package com.mivorio.dev295341.app341407;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import twitter4j.TwitterException;

/**
 * Tweet rows: author, text and time, with dividers between them. A row's context menu offers
 * share and follow user, with the row's position as the group id.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.TweetHolder> {
    /**
     * The only action code followUser acts on; any other value makes it return at once.
     */
    static final int ACTION_FOLLOW = 1;
    private final Activity activity;
    private final List<Tweet> tweets;

    static final class TweetHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerAware {
        final TextView author;
        final TextView text;
        final TextView time;

        TweetHolder(View view) {
            super(view);
            author = (TextView) view.findViewById(R.id.title);
            text = (TextView) view.findViewById(R.id.summary);
            time = (TextView) view.findViewById(R.id.date);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The position is read when the menu opens and stored as the group id, so whoever
            // handles the selected item can tell which row it came from; share is ordered first.
            menu.add(getAdapterPosition(), R.id.share, 0, R.string.options_menu_share);
            menu.add(getAdapterPosition(), R.id.follow_user, 1, R.string.follow_user);
        }

        @Override
        public boolean isDividerEnabled() {
            // Every tweet row asks for a divider from the decoration added in
            // onAttachedToRecyclerView.
            return true;
        }
    }

    public TweetAdapter(Activity activity, List<Tweet> tweets) {
        this.activity = activity;
        this.tweets = tweets;
    }

    public Tweet getTweet(int position) {
        return tweets.get(position);
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    public void prependTweet(Tweet tweet) {
        tweets.add(0, tweet);
        // Notifying the single index lets the list animate one insert instead of rebinding every
        // row; the list and the notify call must stay paired.
        notifyItemInserted(0);
    }

    public void appendTweet(Tweet tweet) {
        tweets.add(tweet);
        // The index is size - 1 after adding: 5 tweets become 6 and row 5 is reported as inserted.
        notifyItemInserted(tweets.size() - 1);
    }

    /** Follows the author of the tweet at the position through the client of the last load. */
    public void followUser(final Activity context, int position, int action) {
        // Out-of-range positions, other actions, or no load yet having set a client end the call
        // without any message.
        if (action != ACTION_FOLLOW || position < 0 || position >= tweets.size() || TweetLoadTask.client == null) {
            return;
        }
        final String screenName = tweets.get(position).screenName;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... none) {
                try {
                    TweetLoadTask.client.createFriendship(screenName);
                    return context.getString(R.string.now_following, screenName);
                } catch (TwitterException e) {
                    // Prefers the service's error text and falls back to the exception's own
                    // message.
                    return e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The divider decoration is added when the adapter is attached, so each list showing these
        // tweets gets its own.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public TweetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TweetHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tweet_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TweetHolder holder, int position) {
        Tweet tweet = tweets.get(position);
        holder.author.setText(tweet.userName + " @" + tweet.screenName);
        holder.text.setText(tweet.text);
        // Elapsed time is measured against now at bind time, so it only changes when the row is
        // bound again; a missing date shows blank.
        holder.time.setText(tweet.createdAt != null ? FeedDates.formatElapsed(tweet.createdAt, new Date()) : "");
    }
}
