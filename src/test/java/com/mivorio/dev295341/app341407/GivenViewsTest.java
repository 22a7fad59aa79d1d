/*
 * Checks that the app's own view subclasses appear where its screens place them and behave as
 * those screens need. Each test opens a section from a set-up HomeActivity through AppHost, taps a
 * row, follows the activity that the tap started, and then searches the resulting view tree with
 * find. The first test walks three sections in turn, and the second repeats a hide call on the
 * caption panel.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AppHost;

/** The given views serve in their screens. */
public class GivenViewsTest extends AppTest {

    /**
     * Depth-first search that tests the view itself before its children, so the first match in
     * pre-order wins. A plain View simply fails the loop condition, and null comes back when
     * nothing in the subtree has the type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void eachGivenViewShowsInItsScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        Activity feed = AppHost.open(home, "Rss90675");
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        // Position 0 must already be laid out, or findViewHolderForAdapterPosition gives null. The
        // click starts the detail screen that AppHost.follow then builds.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity detail = AppHost.follow(feed);
        assertTrue(detail.findViewById(R.id.pager) instanceof WebViewPager);
        ScrollingTextView title = find(detail.findViewById(R.id.pager), ScrollingTextView.class);
        assertEquals("Markets open higher", title.getText().toString());
        // The title must hold focus, not only show the right text, for this to pass.
        assertTrue(title.isFocused());
        assertNotNull(find(detail.findViewById(R.id.pager), ExtendedWebView.class));

        Activity videos = AppHost.open(home, "Youtube99349");
        TintableImageView play = find(((RecyclerView) videos.findViewById(R.id.recycler)).getChildAt(0),
                TintableImageView.class);
        // Compared by value against a fresh SRC_IN filter in the accent colour, so the play icon
        // must be tinted with exactly that colour and that mode.
        assertEquals(new PorterDuffColorFilter(videos.getResources().getColor(R.color.accent),
                android.graphics.PorterDuff.Mode.SRC_IN), play.getColorFilter());

        Activity tweets = AppHost.open(home, "Twitter20082");
        RecyclerView timeline = (RecyclerView) tweets.findViewById(R.id.recycler);
        assertTrue(timeline.getItemDecorationAt(0) instanceof SelectiveDividerItemDecoration);
        // A positive gap between the first row's bottom and the second row's top shows that the
        // decoration reserves space between rows.
        assertTrue(timeline.getChildAt(1).getTop() > timeline.getChildAt(0).getBottom());
        // The divider lies in the gap above a row, not under the row's top edge.
        Bitmap drawn = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap starts fully transparent, so a nonzero alpha at the sampled centre pixel
        // means something was painted there.
        timeline.draw(new Canvas(drawn));
        int top = timeline.getChildAt(1).getTop();
        assertTrue(Color.alpha(drawn.getPixel(timeline.getWidth() / 2, top - 1)) > 0);
        assertEquals(0, Color.alpha(drawn.getPixel(timeline.getWidth() / 2, top)));
    }

    @Test
    public void theCaptionPanelIgnoresACallForTheStateItIsIn() {
        Gallery77267 grid = (Gallery77267) AppHost.open(
                Robolectric.buildActivity(HomeActivity.class).setup().get(), "Gallery77267");
        ((RecyclerView) grid.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity viewer = AppHost.follow(grid);
        // The panel is looked for inside the pager, which holds the viewer's pages.
        SlidingPanel panel = find(viewer.findViewById(R.id.pager), SlidingPanel.class);
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.setPanelShown(false, true);
        // Hiding with true as the second argument must start an animation, and the repeated call
        // must keep that same Animation object rather than start another.
        Animation hiding = panel.getAnimation();
        assertNotNull(hiding);
        panel.setPanelShown(false, true);
        assertSame(hiding, panel.getAnimation());
        // Lets the animation run out, after which the panel is GONE rather than merely invisible.
        AppHost.settle();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
