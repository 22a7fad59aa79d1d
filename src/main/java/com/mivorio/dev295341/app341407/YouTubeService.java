/*
 * Refreshes one YouTube feed per incoming intent. onHandleIntent reads the channel id and URL from
 * the extras, sends a FEED_STARTING broadcast, stamps the refresh time in preferences and checks
 * connectivity. It then picks a YouTubeFeedLoader method from the URL's last path segment.
 * Failures appear as toasts posted through a Handler created in onCreate, because onHandleIntent
 * runs on the IntentService worker thread. After a successful load it can delete the channel's
 * older entries, and the static activeCount decides when the closing FEED_PROCESSED broadcast goes
 * out.
 */
package com.mivorio.dev295341.app341407;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {
    
    /**
     * Overwritten from the extras for each intent; Bundle.getLong yields 0 when CHANNEL_ID is
     * absent.
     */
    private long channelId = -1;
    private String feedUrl = "";
    private Handler handler = null;
    /**
     * Static, so every instance of the service shares it. It is raised after the start broadcast
     * and lowered after the load, and FEED_PROCESSED is sent only when it is back to zero.
     */
    private static int activeCount = 0;
    
    public YouTubeService() {
        super("YouTubeService");
    }

    /**
     * Does nothing until onCreate has set the handler.
     */
    private void showToast(String message) {
        if (handler != null) {
            handler.post(new ToastRunnable(message, this.getApplicationContext()));
        }
    }

    private static final class ToastRunnable implements Runnable {
        
        private final String message;
        private final Context appContext;
        
        public ToastRunnable(String message, Context context) {
            this.message = message;
            // Keeps the application context rather than the service itself, so the posted runnable
            // does not hold on to the service.
            this.appContext = context.getApplicationContext(); 
        }
        
        @Override
        public final void run() {
            if (appContext != null) {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread that calls onCreate, so posted toasts run there instead of on the
        // worker thread that runs onHandleIntent.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        
        // Cleared because the field would otherwise still hold the previous intent's URL.
        feedUrl = "";
        if (bundle != null) {
            channelId = bundle.getLong("CHANNEL_ID");
            feedUrl = bundle.getString("URL");
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev295341.app341407.intent.action.FEED_STARTING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("URL", feedUrl);
            broadcastIntent.putExtra("STARTING", true);
            sendBroadcast(broadcastIntent);
            
            activeCount++;
        } else {
            // Without extras there is no channel or URL, so no broadcast is sent and activeCount
            // is left unchanged.
            return;
        }

        // Save the last update time
        final String lastUpdateDate = FeedDates.currentDateString();
        // The preference key is the channel id as text; for example, channel 42 is stored under
        // "42".
        final String feedId = String.valueOf(channelId);
        
        // Get a SharedPreferences instance
        final SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev295341.app341407.YouTubeRefreshDates", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(feedId, lastUpdateDate);
                // commit writes synchronously on this worker thread, so the stamp is stored before
                // the load begins.
                editor.commit();
            }
        }
        
        // Assigned only on the two failure paths; a successful load never sets it.
        final String errorMessage;
        
        final ContentResolver resolver = getContentResolver();

        // See if we have an Internet connection
        boolean connected = false;
        if (NetworkUtils.isReachable("http://www.youtube.com/")) {
            connected = true;
        }
        
        if (!connected) {
            // Once checked is set, later intents reuse the cached NetworkUtils.permissionGranted
            // instead of asking again.
            if (!NetworkUtils.checked) {
                NetworkUtils.permissionGranted = NetworkUtils.hasPermission(
                        this.getApplicationContext(),
                        Manifest.permission.ACCESS_NETWORK_STATE
                        );
                NetworkUtils.checked = true;
            }
            if (NetworkUtils.permissionGranted) {
                if (NetworkUtils.isConnected(this)) {
                    connected = true;
                }
            }            
        }

        
        boolean result = false;
        if (connected) {
            final YouTubeFeedLoader loader = new YouTubeFeedLoader(this);
            // A null or empty URL or a missing API key skips loading, so result stays false and
            // the loader's lastError is shown.
            if (feedUrl != null && !feedUrl.equals("") && loader.apiKey != null) {
                final Uri uri = Uri.parse(feedUrl);
                if (uri != null) {
                    // Pick the loader by the API endpoint the URL points to
                    int feedType = -1;
                    // The query string is not part of the path; for example,
                    // ".../youtube/v3/search?q=x" gives "search" and feed type 2.
                    final String lastPathSegment = uri.getLastPathSegment();
                    if (lastPathSegment != null && !lastPathSegment.equals("")) {
                        if (lastPathSegment.equals("channels")) {
                            feedType = 0;
                        } else if (lastPathSegment.equals("playlistItems")) {
                            feedType = 1;
                        } else if (lastPathSegment.equals("search")) {
                            feedType = 2;
                        }
                    }
                    switch (feedType) {
                        case 0:
                            result = loader.loadChannels(uri, channelId, resolver);
                            break;
                        case 1:
                            result = loader.loadPlaylistItems(uri, channelId, resolver);
                            break;
                        case 2:
                            result = loader.loadSearch(uri, channelId, resolver);
                            break;
                        default:
                            // Any other endpoint leaves the type at -1 and records error 51 for
                            // lastError.
                            loader.setError(51);
                            result = false;
                            break;
                    }
                }
            }
            
            if (!result) {
                errorMessage = loader.lastError;
                showToast(errorMessage);
            }
        } else {
            errorMessage = getString(R.string.no_data_connection);
            showToast(errorMessage);
        }
        
        // Decremented whatever the outcome, including no connection, to balance the earlier
        // increment.
        activeCount--;
        
        // Remove this channel's items that were not updated by this refresh.
        boolean removeOldItems = false;
        if (bundle != null) {
            removeOldItems = bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);
        }        
        // Also requires the REMOVE_ITEMS_NOT_IN_FEED extra, which defaults to false.
        if (removeOldItems && result) {
            final String where = "channel_id= ? AND last_update < ?";
            // Only after a load that succeeded, rows with a last_update earlier than the stamp
            // taken before this refresh are removed.
            final String[] whereArgs = { String.valueOf(channelId), lastUpdateDate };
            resolver.delete(FeedContract.EntriesColumns.entriesUri, where, whereArgs);
        }
        
        // Post a broadcast Intent to say that processing has finished
        if (activeCount == 0) {
            Intent brdIntent = new Intent();
            brdIntent.setAction("com.mivorio.dev295341.app341407.intent.action.FEED_PROCESSED");
            brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
            brdIntent.putExtra("URL", feedUrl);
            brdIntent.putExtra("STARTING", false);
            sendBroadcast(brdIntent);
        }
    }
}
