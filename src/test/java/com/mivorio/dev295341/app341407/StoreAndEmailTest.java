/*
 * Taps entries 25 and 26 of the home screen's list and checks the intents they start: an email
 * compose intent plus an analytics log entry, then store links whose form depends on which VIEW
 * handlers the package manager knows and on Build.MANUFACTURER. Each test builds its own
 * HomeActivity. installAppFor registers handlers through Robolectric's package manager shadow.
 * checkActivities(true) then makes a start with no matching handler fail, so the app's fallback
 * branches run. The manufacturer is changed by reflection and reset after every test.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Email12166 and Market23614 from the home screen, and the store branches they rest on. */
public class StoreAndEmailTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume to visible, so its list is laid
     * out and can take clicks.
     */
    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Passes a null view and uses the position as the row id too, so only the position reaches the
     * click handler as a real value.
     */
    private static void tap(HomeActivity home, int position) {
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, position, position);
    }

    /** Lets an app of the device take VIEW intents with the scheme. */
    private static void installAppFor(String scheme) {
        // Registers an activity under a package named after the scheme, with a VIEW filter for
        // that scheme; once activity checks are on, only intents with a registered scheme resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName app = new ComponentName("some.app." + scheme, "some.app.Main");
        // The component is registered before its filter is attached, so the filter belongs to an
        // activity the package manager already lists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @After
    public void resetManufacturer() {
        // Build.MANUFACTURER is a static shared by every test in the JVM, so the Amazon and
        // samsung values set below must not carry over.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
    }

    @Test
    public void emailOpensTheComposerAndLogsTheEvent() {
        // Cleared first so the analytics check below sees only this test's log lines.
        ShadowLog.clear();
        HomeActivity home = home();
        // Position 25 is the email entry and 26 the store entry, by their order in the home list.
        tap(home, 25);
        Intent email = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("info@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I would like to know more.", email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.equals("event: Email / info@example.com / Hello")));

        // Without an email app, a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No SENDTO handler is registered, so with checks on this second tap cannot start a
        // composer and must toast instead.
        tap(home, 25);
        assertEquals("No email clients configured", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marketOpensTheLinkInGooglePlayWhereItsAppIsInstalled() {
        HomeActivity home = home();
        // Only market: is handled, so the store app's own link is started.
        installAppFor("market");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(home, 26);
        assertEquals("market://details?id=com.mivorio.dev295341.app341407",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void marketFallsBackToTheStoresWebAddressWithoutTheStoreApp() {
        HomeActivity home = home();
        // Only the web schemes resolve, so the market: link fails and the app falls back to a web
        // address chosen by Build.MANUFACTURER.
        installAppFor("http");
        installAppFor("https");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(home, 26);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev295341.app341407",
                shadowOf(home).getNextStartedActivity().getDataString());

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        tap(home, 26);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev295341.app341407",
                shadowOf(home).getNextStartedActivity().getDataString());

        // Samsung's own store link when its app is there, else its web page.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        // No Samsung store package is installed here, so the samsung branch gives its https page
        // rather than the samsungapps: link checked in the last test.
        tap(home, 26);
        assertEquals("https://galaxystore.samsung.com/detail/com.mivorio.dev295341.app341407",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinksFollowTheSublinkForm() {
        // details?id=X becomes android?p=X and developer?id=X becomes android?s=X&showAll=1; any
        // other path gives an empty string.
        assertEquals("android?p=a.b", DeviceCapabilities.toAmazonSublink("details?id=a.b"));
        assertEquals("android?s=Maker&showAll=1", DeviceCapabilities.toAmazonSublink("developer?id=Maker"));
        assertEquals("", DeviceCapabilities.toAmazonSublink("collection/topselling"));

        android.content.Context app = RuntimeEnvironment.getApplication();
        assertEquals("", DeviceCapabilities.getSamsungAppsLink(app, "dev?id=1"));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertEquals("samsungapps://ProductDetail/a.b", DeviceCapabilities.getSamsungAppsLink(app, "details?id=a.b"));
    }
}
