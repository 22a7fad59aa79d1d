/*
 * Checks the photo feed screens: their image cards, the photo pager opened from a card, the
 * actions its menu offers, and how RssService picks photo and thumbnail URLs out of a feed.
 * Sections are opened through AppHost from a fresh HomeActivity, and images come from the test
 * server under IMG. Some tests write channel and entry rows straight into the content provider to
 * set up a screen. Background work such as saving a photo is waited on by polling for its toast.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import stubs.AppHost;

public class PhotoFeedTest extends AppTest {
    /**
     * Base for the image URLs; names such as photo_1 or thumb_1 are joined to it with a .png
     * suffix.
     */
    private static final String IMG = "http://localhost:18086/img/";
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity openFromHome(String section) {
        return AppHost.open(Robolectric.buildActivity(HomeActivity.class).setup().get(), section);
    }

    /**
     * True only once Glide has put its bitmap in the view. A fade-in wraps that bitmap in a
     * TransitionDrawable whose second layer is the final image, so a placeholder alone returns
     * false.
     */
    private static boolean loaded(ImageView image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return drawable instanceof GlideBitmapDrawable;
    }

    /**
     * Polls up to 50 times, 100 ms apart, so about five seconds at most, and settles queued
     * main-thread work between sleeps. It returns as soon as any toast exists, which is why
     * callers reset ShadowToast before waiting for a second one.
     */
    private static void waitForToast() throws InterruptedException {
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            AppHost.settle();
        }
    }

    @Test
    public void photoFeedShowsImageCardsWithTitleAndDate() {
        Activity list = openFromHome("Flickr4099");
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The feed for Flickr4099 yields three items. The first card must show its title, its
        // summary, a visible date and a loaded thumbnail.
        assertEquals(3, recycler.getAdapter().getItemCount());
        View card = recycler.getChildAt(0);
        assertEquals("First snow", RssFeedTest.text(card, R.id.title));
        assertEquals("First snow: the story in brief.", RssFeedTest.text(card, R.id.summary));
        assertEquals(View.VISIBLE, card.findViewById(R.id.date).getVisibility());
        assertTrue(loaded((ImageView) card.findViewById(R.id.thumbnail)));
        // Refresh must start RssService rather than fetch within the screen.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(RssService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tappedCardOpensItsPhotoWithTextAndSetsWallpaperOrSavesIt() throws Exception {
        Activity list = openFromHome("Flickr4098");
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Activity detail = AppHost.follow(list);
        assertTrue(detail instanceof RSSPhotoContentActivity);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Tapping the card at index 1 opens the pager on that same index.
        assertEquals(1, pager.getCurrentItem());
        View page = RssFeedTest.page(pager, "City lights");
        assertEquals("City lights: the story in brief.", RssFeedTest.text(page, R.id.summary));
        // Captions start out visible, so the scrim shows until the captions action hides it at the
        // end.
        assertEquals(View.VISIBLE, page.findViewById(R.id.scrim).getVisibility());
        // The page shows the media link (64x36), not the thumbnail (16x9).
        assertEquals(64, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth());

        // Setting the wallpaper reports its result with a toast, so the test waits for that toast
        // before checking the system wallpaper bitmap.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.set_as_wallpaper));
        waitForToast();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // Cleared so that waitForToast waits for the save's own message instead of returning at
        // once on the wallpaper one.
        ShadowToast.reset();
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.save_photo));
        waitForToast();
        assertEquals(app.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The saved file lies in a folder named after app_name under the public pictures
        // directory.
        assertTrue(new File(new File(pictures, app.getString(R.string.app_name)), "photo_2.png").isFile());
        // Captions toggles the text overlay off, and settling lets the change apply before the
        // scrim is checked.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
        AppHost.settle();
        assertEquals(View.GONE, page.findViewById(R.id.scrim).getVisibility());
    }

    @Test
    public void photoExtrasTurnTheActionsOnAndOff() {
        // Each extra is paired by index with the menu action it should enable.
        String[] extras = { "PHOTO_WALLPAPER", "PHOTO_DOWNLOAD", "PHOTO_TEXT" };
        int[] actions = { R.id.set_as_wallpaper, R.id.save_photo, R.id.captions };
        ContentValues row = new ContentValues();
        row.put("link", "http://localhost:18086/feeds/none.xml");
        // The same ContentValues is reused for the entry after the channel insert. The entry
        // therefore also carries the channel's link, along with channel_id, title and description.
        row.put("channel_id", ContentUris.parseId(app.getContentResolver().insert(FeedContract.ChannelsColumns.channelsUri, row)));
        row.put("title", "Photo");
        row.put("description", "Its text");
        app.getContentResolver().insert(FeedContract.EntriesColumns.entriesUri, row);
        // With on at -1 the screen opens with no extra; 0 to 2 switch on only extras[on]. Each
        // time exactly the matching action appears, share is always present, and the scrim shows
        // only with PHOTO_TEXT at index 2.
        for (int on = -1; on < extras.length; on++) {
            Intent intent = new Intent(app, RSSPhotoContentActivity.class).putExtra("CHANNELID", row.getAsLong("channel_id"));
            if (on >= 0) {
                intent.putExtra(extras[on], true);
            }
            RSSPhotoContentActivity detail = Robolectric.buildActivity(RSSPhotoContentActivity.class, intent).setup().get();
            Menu menu = shadowOf(detail).getOptionsMenu();
            for (int i = 0; i < actions.length; i++) {
                assertEquals(extras[i] + " with " + on, i == on, menu.findItem(actions[i]) != null);
            }
            assertNotNull(menu.findItem(R.id.share));
            View page = RssFeedTest.page((ViewPager) detail.findViewById(R.id.pager), "Photo");
            assertEquals(on == 2, page.findViewById(R.id.scrim).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void mediaLinkIsThePhotoAndTheThumbnailTheCard() throws Exception {
        String feed = "<rss xmlns:media='http://search.yahoo.com/mrss/'><channel><title>C</title>"
                + "<item><title>Both</title><media:content url='" + IMG + "photo_1.png'/><media:thumbnail url='" + IMG + "thumb_1.png'/></item>"
                + "<item><title>Media</title><media:content url='" + IMG + "photo_2.png'/></item>"
                + "<item><title>Thumb</title><media:thumbnail url='" + IMG + "thumb_3.png'/></item>"
                + "<item><title>Enclosure</title><enclosure url='" + IMG + "photo_4.png' type='image/png'/></item>"
                + "</channel></rss>";
        // The second argument true keeps the media fields. With false, as parsed further down,
        // neither media_link nor thumb appears at all.
        List<ContentValues> items = RssService.parseFeed(new ByteArrayInputStream(feed.getBytes("UTF-8")), true);
        // These are the expected media_link and thumb names per item. With both tags each field
        // gets its own URL, and media:content alone also fills thumb. media:thumbnail alone leaves
        // media_link null, and an image enclosure fills both fields.
        String[][] expected = { { "photo_1", "thumb_1" }, { "photo_2", "photo_2" }, { null, "thumb_3" }, { "photo_4", "photo_4" } };
        MatrixCursor cursor = new MatrixCursor(new String[] { "media_link", "thumb" });
        for (int i = 0; i < expected.length; i++) {
            ContentValues item = items.get(i);
            assertEquals(expected[i][0] == null ? null : IMG + expected[i][0] + ".png", item.getAsString("media_link"));
            assertEquals(IMG + expected[i][1] + ".png", item.getAsString("thumb"));
            cursor.addRow(new Object[] { item.getAsString("media_link"), item.getAsString("thumb") });
        }
        // getPhotoUrl prefers media_link and falls back to thumb, so the third item, which has
        // only a thumbnail, yields thumb_3.
        String[] photos = { "photo_1", "photo_2", "thumb_3", "photo_4" };
        for (int i = 0; cursor.moveToNext(); i++) {
            assertEquals(IMG + photos[i] + ".png", RSSPhotoContentActivity.getPhotoUrl(cursor));
        }
        for (ContentValues item : RssService.parseFeed(new ByteArrayInputStream(feed.getBytes("UTF-8")), false)) {
            assertFalse(item.containsKey("media_link") || item.containsKey("thumb"));
        }

        Activity list = openFromHome("Flickr4100");
        FeedCursorAdapter adapter = (FeedCursorAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // The card built for the first item shows the thumbnail in the list and keeps the media
        // link as the full image.
        ListItem card = adapter.createListItem(list, adapter.getItemCursor(0), 0);
        assertEquals(IMG + "thumb_1.png", card.thumbnailUrl);
        assertEquals(IMG + "photo_1.png", card.imageUrl);
    }

    @Test
    public void missingImageLeavesThePlaceholderAndTheAccentScrim() {
        // The channel link equals the Flickr4098 feed URL. The screen then finds this same channel
        // row and lists the inserted entries together with the feed's own.
        ContentValues channel = new ContentValues();
        channel.put("link", app.getString(R.string.Flickr4098_rss_feed_url));
        long channelId = ContentUris.parseId(app.getContentResolver().insert(FeedContract.ChannelsColumns.channelsUri, channel));
        String[][] items = { { "Lost photo", IMG + "missing.png" }, { "No photo", null } };
        for (int i = 0; i < items.length; i++) {
            ContentValues item = new ContentValues();
            item.put("channel_id", channelId);
            item.put("title", items[i][0]);
            item.put("link", "http://localhost:18086/articles/" + i + ".html");
            item.put("summary", "Gone");
            // The first entry gets the later pubdate, so the two sort in inserted order at the top
            // of the list.
            item.put("pubdate", "2099-01-0" + (2 - i) + " 00:00:00.000");
            item.put("media_link", items[i][1]);
            // One entry points at an image the server does not have; the other has no image URL at
            // all.
            item.put("thumb", items[i][1]);
            app.getContentResolver().insert(FeedContract.EntriesColumns.entriesUri, item);
        }
        Activity list = openFromHome("Flickr4098");
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Six items: the two inserted entries plus the four the feed yields.
        assertEquals(6, recycler.getAdapter().getItemCount());
        int accent = ThemeHelper.getAttrColor(list, R.attr.colorPrimary);
        for (int i = 0; i < items.length; i++) {
            View card = recycler.getChildAt(i);
            assertEquals(items[i][0], RssFeedTest.text(card, R.id.title));
            assertFalse(loaded((ImageView) card.findViewById(R.id.thumbnail)));
            assertNotNull(((ImageView) card.findViewById(R.id.thumbnail)).getDrawable());
            // Both colours are forced opaque before comparing, so only the RGB of the scrim must
            // match colorPrimary, whatever its alpha.
            assertEquals(accent | 0xFF000000, ((ColorDrawable) card.findViewById(R.id.scrim).getBackground()).getColor() | 0xFF000000);
        }
        // The first feed item, at index 2, still loads, which shows the failures above affect only
        // their own cards.
        assertTrue(loaded((ImageView) recycler.getChildAt(2).findViewById(R.id.thumbnail)));

        recycler.getChildAt(0).performClick();
        ViewPager pager = (ViewPager) AppHost.follow(list).findViewById(R.id.pager);
        for (String[] item : items) {
            View page = RssFeedTest.page(pager, item[0]);
            // In the pager neither page gets a photo drawable, yet each summary still shows.
            assertNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
            assertEquals("Gone", RssFeedTest.text(page, R.id.summary));
        }
    }
}
