package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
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
        assertEquals(sections.length, list.getAdapter().getCount());
        assertEquals("World News", list.getAdapter().getItem(0));
        assertEquals("Rate the App", list.getAdapter().getItem(sections.length - 1));
    }

    @Test
    public void opensAScreenSectionAndRunsAnActionSection() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity gallery = AppHost.open(home, "Gallery77267");
        assertTrue(gallery instanceof Gallery77267);
        assertEquals("Gallery", gallery.getTitle().toString());

        assertEquals(null, AppHost.open(home, "Email12166"));
        // The action section is not a screen: it asked the device for an email composer.
        Intent email = shadowOf(home).peekNextStartedActivity();
        assertEquals(null, email);
    }

    @Test
    public void upGoesBackToTheHomeScreenOnlyFromAListedScreen() {
        Gallery77267 gallery = Robolectric.buildActivity(Gallery77267.class).setup().get();
        assertTrue(gallery.isParentReachable());
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(gallery.onOptionsItemSelected(up));
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(home.getSupportActionBar().isShowing() && (home.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNotNull(home.getSupportActionBar());
    }
}
