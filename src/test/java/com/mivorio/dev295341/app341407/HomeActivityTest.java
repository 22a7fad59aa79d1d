/*
 * Checks the home screen's section list and the up navigation between it and the screens it opens.
 * The list adapter must mirror the activity_000_classes string array entry for entry, where some
 * entries open a screen and at least one runs an action instead. Activities are built directly
 * with Robolectric, and started intents are read back from the shadow instead of being launched.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import stubs.AppHost;

public class HomeActivityTest extends AppTest {

    @Test
    public void listsEverySectionWithItsTitle() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        String[] sections = home.getResources().getStringArray(R.array.activity_000_classes);
        // There are 27 titles in all: index 0 is the first section, 24 is the Gallery screen and
        // 26 is the last entry.
        assertEquals(27, sections.length);
        assertEquals(sections.length, list.getAdapter().getCount());
        assertEquals("World News", list.getAdapter().getItem(0));
        assertEquals("Gallery", list.getAdapter().getItem(24));
        assertEquals("Rate the App", list.getAdapter().getItem(26));
    }

    @Test
    public void opensAScreenSectionAndRunsAnActionSection() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity gallery = AppHost.open(home, "Gallery77267");
        assertTrue(gallery instanceof Gallery77267);
        assertEquals("Gallery", gallery.getTitle().toString());

        ListView list = (ListView) home.findViewById(android.R.id.list);
        // Clicks position 25, id 25, with no view, so the handler must work from the position
        // alone. This entry starts an email intent instead of a screen.
        list.performItemClick(null, 25, 25);
        Intent email = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
    }

    @Test
    public void upLeadsFromAListedScreenToTheHomeScreen() {
        Gallery77267 gallery = Robolectric.buildActivity(Gallery77267.class).setup().get();
        // A listed screen shows the up arrow. Pressing home starts HomeActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, so an existing home instance is brought back rather than a new
        // one stacked on top.
        assertTrue((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(gallery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(gallery).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The home screen has no parent, and a detail screen's up only closes it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Gallery77267_Content viewer = Robolectric.buildActivity(Gallery77267_Content.class).setup().get();
        // On the Gallery77267_Content detail screen, pressing home only finishes it, so no
        // activity is started.
        viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(viewer.isFinishing());
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
    }
}
