/*
 * Drives the two shipped web-page screens through Robolectric's shadow WebView. Helpers open a
 * section from the home screen, check that a link exists in the page's asset, and route it through
 * the screen's WebViewClient the way a web view would. Only links the client declines are loaded
 * and recorded in history. Tests then check the intents the client starts, the toasts shown when
 * nothing resolves, back navigation, refresh progress, downloads, location requests and state
 * across recreation. Because open and route push history entries by hand, a new navigation helper
 * must do the same for back and canGoBack to work.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import stubs.AppHost;

public class CustomPageTest extends AppTest {
    /**
     * Prefix of pages served from the app's assets; tap strips it to open the same file as an
     * asset stream.
     */
    private static final String ASSETS = "file:///android_asset/";

    /** Opens the section from the home screen; the host has loaded its first page. */
    private static Activity open(String section) {
        Activity page = AppHost.open(Robolectric.buildActivity(HomeActivity.class).setup().get(), section);
        WebView web = web(page);
        // Records the first page in history, as route does for later loads, so back and canGoBack
        // see it.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        return page;
    }

    private static WebView web(Activity page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    /** Taps a link of the shipped page shown; true when the page's client kept the web view from loading it. */
    private static boolean tap(Activity page, String url) throws Exception {
        String shown = web(page).getUrl();
        try (InputStream in = page.getAssets().open(shown.substring(ASSETS.length()))) {
            // Fails unless the page contains href="url", so a test can only tap links the shipped
            // page really has; the \A delimiter makes next() return the whole file.
            assertTrue(url, new Scanner(in).useDelimiter("\\A").next().contains("href=\"" + url + "\""));
        }
        return route(page, url.contains(":") ? url : shown.substring(0, shown.lastIndexOf('/') + 1) + url);
    }

    private static void back(Activity page) {
        // Sends both the press and the release of the back key.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** As the web view does: asks the page's client about a link and loads what the client leaves to it. */
    private static boolean route(Activity page, final String url) {
        WebView web = web(page);
        // Builds a main-frame GET with a user gesture that is not a redirect, and calls the
        // request-based overload of shouldOverrideUrlLoading.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.<String, String>emptyMap(); }
        });
        // A declined link is loaded and pushed to history, so later back steps land on it.
        if (!handled) {
            web.loadUrl(url);
            shadowOf(web).pushEntryToHistory(url);
        }
        return handled;
    }

    private static Intent next(Activity page) {
        // Each call takes the next started intent off the shadow's queue and returns null once
        // none is left.
        return shadowOf(page).getNextStartedActivity();
    }

    private static void noAppTakesLinks() {
        // From here on, starting an intent that no activity resolves fails, which drives the
        // not-found paths.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void showsItsShippedPageAndAMivorioLinkOpensTheOtherOnItsPage() throws Exception {
        Activity about = open("Custompage162295");
        assertEquals("About Us", about.getTitle().toString());
        assertEquals(about.getString(R.string.Custompage162295_webview_content), web(about).getUrl());
        // The client handles a link in the app's custom scheme: it starts the named screen, which
        // loads the path after the scheme from assets.
        assertTrue(tap(about, "mivorio://Custompage162433/index.html"));
        Activity contact = AppHost.follow(about);
        assertTrue(contact instanceof Custompage162433);
        assertEquals(ASSETS + "Custompage162433/index.html", shadowOf(web(contact)).getLastLoadedUrl());
        // Opening the same section from home loads its configured page URL instead.
        assertEquals(contact.getString(R.string.Custompage162433_webview_content), web(open("Custompage162433")).getUrl());
    }

    @Test
    public void refreshShowsProgressUntilTheReloadEndsAndBackStepsThroughThePages() throws Exception {
        Activity page = open("Custompage162295");
        WebView web = web(page);
        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        // Refresh reloads the web view; the action view stays expanded only between onPageStarted
        // and onPageFinished.
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        assertTrue(refresh.isActionViewExpanded());
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertFalse(refresh.isActionViewExpanded());

        // Relative links are left to the web view, so history becomes index, history, index. Two
        // backs walk it back, and the third, with nothing left, finishes the screen.
        assertFalse(tap(page, "history.html"));
        assertFalse(tap(page, "index.html"));
        back(page);
        assertEquals(ASSETS + "Custompage162295/history.html", web.getUrl());
        back(page);
        assertEquals(ASSETS + "Custompage162295/index.html", web.getUrl());
        assertFalse(page.isFinishing());
        back(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePageAndItsHistorySurviveRecreation() throws Exception {
        ActivityController<Custompage162433> controller = Robolectric.buildActivity(Custompage162433.class).setup();
        WebView web = web(controller.get());
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        // An asset URL of the other section loads in place, giving the screen a two-entry history
        // that recreate must restore.
        assertFalse(tap(controller.get(), ASSETS + "Custompage162295/index.html"));
        controller.recreate();
        web = web(controller.get());
        assertEquals(ASSETS + "Custompage162295/index.html", web.getUrl());
        assertTrue(web.canGoBack());
    }

    @Test
    public void routesTheLinksOfTheShippedPages() throws Exception {
        Activity about = open("Custompage162295");
        // Each row holds the link, the expected action and the expected data, where null means the
        // link itself; only tel: goes to ACTION_DIAL.
        String[][] links = {
                {"tel:5550100", Intent.ACTION_DIAL, "tel:5550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, null},
                {"geo:0,0?q=Main+Street+1", Intent.ACTION_VIEW, null},
                {"sms:5550100", Intent.ACTION_SENDTO, null},
                {"market://details?id=com.mivorio.dev295341.app341407", Intent.ACTION_VIEW, null},
                {"vnd.youtube:standin0001", Intent.ACTION_VIEW, null}};
        for (String[] link : links) {
            assertTrue(tap(about, link[0]));
            Intent intent = next(about);
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[2] != null ? link[2] : link[0], intent.getDataString());
        }
        // The client does not take the http article link, so it loads in the web view and starts
        // nothing.
        assertFalse(tap(about, "http://localhost:18086/articles/Rss90675/1.html"));
        assertNull(next(about));

        Activity contact = open("Custompage162433");
        assertTrue(tap(contact, "tel://5550199"));
        assertEquals("tel:5550199", next(contact).getDataString());
        assertTrue(tap(contact, "smsto:5550199"));
        assertEquals(Intent.ACTION_SENDTO, next(contact).getAction());
        // This screen's client takes the PDF link itself and starts it with the application/pdf
        // type.
        assertTrue(tap(contact, "http://localhost:18086/files/catalogue.pdf"));
        Intent download = next(contact);
        assertEquals("http://localhost:18086/files/catalogue.pdf", download.getDataString());
        assertEquals("application/pdf", download.getType());
        // An asset page of the other section still loads in place here.
        assertFalse(tap(contact, ASSETS + "Custompage162295/index.html"));
        assertNull(next(contact));
    }

    @Test
    public void aDownloadGoesToAnAppForItsTypeElseToTheBrowser() throws Exception {
        Activity page = open("Custompage162295");
        String file = "http://localhost:18086/files/lookbook.pdf";
        // On this screen the client declines the PDF, so the file reaches the web view's download
        // listener, which is tested next.
        assertFalse(tap(page, file));
        // While some app takes the typed intent, the download opens as ACTION_VIEW with the given
        // MIME type.
        shadowOf(web(page)).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 1024);
        Intent viewer = next(page);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());

        noAppTakesLinks();
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With only a browser registered for untyped http VIEW intents, the listener falls back to
        // the bare URL without a type.
        shadowOf(web(page)).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 1024);
        Intent opened = next(page);
        assertEquals(file, opened.getDataString());
        assertNull(opened.getType());
    }

    @Test
    public void aPageAskingForTheLocationIsRefused() {
        for (String section : new String[] {"Custompage162295", "Custompage162433"}) {
            Activity page = open(section);
            // Both values start true, so the assert only passes if the callback is called with
            // false for both. The chrome client must refuse and not retain, and must request no
            // runtime permission.
            final boolean[] answer = {true, true};
            shadowOf(web(page)).getWebChromeClient().onGeolocationPermissionsShowPrompt(ASSETS,
                    new GeolocationPermissions.Callback() {
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer[0] = allow;
                            answer[1] = retain;
                        }
                    });
            assertFalse(answer[0] || answer[1]);
            assertNull(shadowOf(page).getLastRequestedPermission());
        }
    }

    @Test
    public void withNoAppForALinkItsToastShows() {
        noAppTakesLinks();
        // Each scheme maps to its own toast text; sms: and vnd.youtube: share the generic one.
        String[][] links = {
                {"tel:1", "No dialer available"}, {"mailto:a@example.com", "No email clients configured"},
                {"geo:0,0", "No app found to open the map location"}, {"sms:1", "No app found to open the link"},
                {"market://details?id=x", "No app found to open the store link"},
                {"vnd.youtube:x", "No app found to open the link"}};
        for (String section : new String[] {"Custompage162295", "Custompage162433"}) {
            Activity page = open(section);
            for (String[] link : links) {
                assertTrue(route(page, link[0]));
                assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
                // Reset so that each link's toast is read fresh.
                ShadowToast.reset();
            }
        }
        // A custom-scheme link to a missing screen and a download that cannot be opened are both
        // handled with a toast naming the last path segment.
        assertTrue(route(open("Custompage162295"), "mivorio://Missing/index.html"));
        assertEquals("Failed to open index.html", ShadowToast.getTextOfLatestToast());
        assertTrue(route(open("Custompage162433"), "http://localhost/a.zip"));
        assertEquals("Failed to open a.zip", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalHandlingSendsAllButWebLinksToTheBrowser() {
        for (String section : new String[] {"Custompage162295", "Custompage162433"}) {
            Activity page = open(section);
            assertFalse(route(page, "ftp://localhost/a.txt"));
            // Sets the screen's externalHandling field by reflection; before this, ftp was left to
            // the web view.
            ReflectionHelpers.setField(page, "externalHandling", true);
            // https still loads in the web view and starts nothing.
            assertFalse(route(page, "https://localhost/a.html"));
            assertNull(next(page));
            // Every other URL, an asset page included, is handed to a plain ACTION_VIEW intent
            // carrying the URL.
            for (String url : new String[] {"ftp://localhost/a.txt", "sms:1", ASSETS + "a.html"}) {
                assertTrue(route(page, url));
                Intent browser = next(page);
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals(url, browser.getDataString());
            }
            noAppTakesLinks();
            assertTrue(route(page, "ftp://localhost/a.txt"));
            assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
            // Turns the resolution check off again so the next section starts with apps available.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void aBlankPageReplaysTheLastLinkAndAnEmptyOneLoadsNothing() {
        for (String section : new String[] {"Custompage162295", "Custompage162433"}) {
            Activity page = open(section);
            WebView web = web(page);
            // The handled tel: link is remembered; next(page) takes its first intent off the queue
            // so that the replay is the one checked.
            assertTrue(route(page, "tel:5550100"));
            next(page);
            // about:blank starts the remembered tel: link again.
            assertTrue(route(page, "about:blank"));
            assertEquals("tel:5550100", next(page).getDataString());
            // The last routed link is now the http page, which the web view loads.
            assertFalse(route(page, "http://localhost/a.html"));
            web.loadUrl("file:///other.html");
            // Even after the web view moves to another URL, about:blank reloads the last routed
            // link, not the current page.
            assertTrue(route(page, "about:blank"));
            assertEquals("http://localhost/a.html", shadowOf(web).getLastLoadedUrl());

            // The string overload with an empty URL is reported as handled, loads nothing new and
            // starts nothing.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ""));
            assertEquals("http://localhost/a.html", shadowOf(web).getLastLoadedUrl());
            assertNull(next(page));
        }
    }
}
