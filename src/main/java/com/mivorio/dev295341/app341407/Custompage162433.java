/*
 * Hosts a WebView screen with a toolbar and an ad slot, and picks its first page from an intent
 * extra naming a bundled asset, then from saved state, then from a string resource. Every link the
 * page follows passes through UrlLoadingClient.handleUrl, which opens the URL in another app by
 * its scheme or lets the WebView load it. The page start and finish callbacks toggle the loading
 * flag and the refresh action view, and onCreateOptionsMenu reads that flag. A web geolocation
 * prompt is parked in geoCallback and geoOrigin while the runtime permission request is pending,
 * and onRequestPermissionsResult answers it. Cookie syncing and the WebView's own pause and resume
 * follow the activity's lifecycle.
 */
package com.mivorio.dev295341.app341407;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage162433 extends MivorioActivity {

    /**
     * A value of -1 means the theme has not been resolved yet; onCreate asks ThemeHelper only
     * while it is still -1.
     */
    int themeId = -1;

    /**
     * Both location permissions are requested together under request code 1, which is the only
     * code onRequestPermissionsResult answers for the geolocation prompt.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentAccessChecker helper = new MivorioActivity.ParentAccessChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
       return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage162433_activity_title);
    }

    /**
     * The loading indicator is the refresh item's expanded action view, and onPageFinished
     * collapses it again; before the menu exists this does nothing.
     */
    protected final void showRefreshIndicator() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }


    // When true, non-http links are handed to an external app instead of the webview.
    private boolean externalHandling = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * indicator for a load that began before the menu was built.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and GeoChromeClient's prompt handling; while
     * false, every page request for location is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate
     * together.
     */
    private boolean zoomEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        setToolbarTitle(R.string.Custompage162433_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which throw IllegalStateException if no instance exists.
        CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new UrlLoadingClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLightTouchEnabled(true);
		settings.setDatabaseEnabled(true);
        settings.setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Allow third party cookies for webviews on Lollipop
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7)
            settings.setPluginState(WebSettings.PluginState.ON);

        // Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) keeps the on-screen
        // zoom buttons hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are never saved by the WebView; the URL and MIME type go to an ACTION_VIEW
		// intent, and when no activity accepts it the URL opens in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
	        @Override
	        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	            Intent intent = new Intent(Intent.ACTION_VIEW);        
	            intent.setDataAndType(Uri.parse(url), mimetype);
	            try {
	                startActivity(intent);
	            } catch (ActivityNotFoundException ex) {
                    DeviceCapabilities.openInBrowser(webView.getContext(), url);
	            }
	        }
	    });

        // Starts empty so the check below falls through to saved state or the default page when
        // there is no intent.
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is absent, which is why the check below
            // tests for null as well as empty.
            navigationPage = intent.getStringExtra("com.mivorio.dev295341.app341407.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String targetUrl = "file:///android_asset/" + Custompage162433.class.getSimpleName() + navigationPage;
            webView.loadUrl(targetUrl);
        } else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage162433_webview_content));
		}

        // onDelayedAdLoad repeats this same call with the same layout and position.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.NONE, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.NONE, false);
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the WebView's back and forward history into the same bundle that onCreate later
		// hands to restoreState.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	private final class UrlLoadingClient extends WebViewClient {
		/**
		 * Remembers the last URL this client handled, so an about:blank navigation can replay it.
		 */
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url)
		{
            // A null or empty URL is swallowed so the WebView loads nothing, and lastUrl takes
            // that same value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
		}

        /**
         * The request-based overload used from API 24 feeds the same handleUrl path as the string
         * overload.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true once the activity starts and false on any exception, showing the toast only
         * when fallbackMessage is not 0. The callers in handleUrl ignore this result and always
         * return true.
         */
        private boolean openIntentWithFallback(final String action, final Uri data, final int fallbackMessage)
        {
            lastUrl = data.toString();
            try
            {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            }
            catch(Exception ex)
            {
                if (fallbackMessage != 0)
                    Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Unlike openIntentWithFallback, the intent comes from DeviceCapabilities.buildIntent with
         * the scheme, and a failure always shows the generic no-app toast.
         */
        private boolean openExternalIntent(final Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent open = DeviceCapabilities.buildIntent(uri, scheme);
                startActivity(open);
                return true;
            }
            catch(Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        
        /**
         * Returning true stops the WebView from loading the URI, and false lets it load. The
         * checks run in a fixed order: downloadable URIs, then schemes handed to other apps, then
         * the externalHandling branch, then the special asset and about:blank cases, and finally a
         * normal load.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // A downloadable URI is never loaded in the page; if no app opens it, a toast shows
            // its display form.
            if (UriHelper.isDownloadable(uri)) {
                if (!DeviceCapabilities.tryOpenUri(Custompage162433.this, uri)) {
                    String loc = getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), loc, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // ACTION_DIAL only fills in the dialer, and the number is normalized before being
                // resolved.
                openIntentWithFallback(Intent.ACTION_DIAL, DeviceCapabilities.resolveUri(
                        UriHelper.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // While externalHandling is true, sms and smsto skip this branch and continue down
            // handleUrl.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme) ))
            {
                openExternalIntent(DeviceCapabilities.resolveUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme))
            {
                openIntentWithFallback(Intent.ACTION_VIEW, DeviceCapabilities.resolveUri(
                        uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                openIntentWithFallback(Intent.ACTION_VIEW, DeviceCapabilities.resolveUri(
                        uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                openIntentWithFallback(Intent.ACTION_VIEW, DeviceCapabilities.resolveUri(
                        uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                openIntentWithFallback(Intent.ACTION_VIEW, DeviceCapabilities.resolveUri(
                        uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode, only URIs that UriHelper marks as internal load in the WebView; every
            // other URI goes to the browser in its external form, and the page stays put.
            if (externalHandling) 
            {
                String externalUrl = null;
                Uri externalUri = null;
                try
                {
                    if (UriHelper.shouldLoadInternally(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = DeviceCapabilities.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try
                    {
                        // A missing browser is caught here, so the toast shows and the method
                        // still returns true.
                        DeviceCapabilities.openInBrowser(view.getContext(), externalUrl);
                    }
                    catch(ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                }
                catch(Exception ignored)
                {
                }

                // This point is reached only when something above threw. A non-null externalUri
                // means normalization succeeded before the failure.
                if (UriHelper.shouldLoadInternally(uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriHelper.formatForDisplay(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null)
                {
                    String loc = getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(externalUri));
                    Toast.makeText(getApplicationContext(), loc, Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                }
                else
                {
                    String loc = getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), loc, Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

            // This exact asset URL loads normally and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(url))
            {
                // For example, after tapping a mailto link, lastUrl holds that mailto URI, so a
                // following about:blank sends it through handleUrl again and reopens the mail app.
                // For any other last scheme, that URL is reloaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean overrideLastUrl = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    overrideLastUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (overrideLastUrl)
                {
                    handleUrl(view, lastUri);
                    return true;
                }
                else
                {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Everything not caught above loads in the WebView and becomes the URL that
            // about:blank replays.
            lastUrl = url;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished (WebView view, String url)
        {
            // Clears the flag read by onCreateOptionsMenu, hides the indicator and pushes the
            // page's cookies to persistent storage.
            loading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            // Also runs before the menu exists, in which case only the flag records the load.
            loading = true;
            showRefreshIndicator();
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Picks up a load that started before the menu existed, such as the first page load from
		// onCreate.
		refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showRefreshIndicator();
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let the back key navigate the webview history first
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				// The refresh item reloads the current page, and that reload brings the indicator
				// back through onPageStarted.
				if (webView != null)
					webView.reload();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}	
	}

    /**
     * Looks up a public no-argument WebView method by name and calls it, doing nothing when
     * webView is null. A failed lookup or call is swallowed, so a missing method is skipped
     * silently.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException unused) {
            } catch (IllegalAccessException unused) {
            } catch (InvocationTargetException unused) {

            }
        }
    }

    @Override
	protected void onPause()
	{
		super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume restarts both in the same order
        // after super.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

    /**
     * Holds the pending prompt between onGeolocationPermissionsShowPrompt and
     * onRequestPermissionsResult; both stay null when nothing is waiting.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Other request codes, or a result with no pending prompt, go to the superclass unchanged.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location is allowed only if every result is granted; for example [GRANTED, DENIED]
        // denies. An empty array, which the platform returns when the request is interrupted, also
        // counts as a denial.
        boolean allAllowed = true;
        if (grantResults.length > 0) {
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    allAllowed = false;
                    break;
                }
            }
        } else {
            allAllowed = false;
        }
        // Answers the page once, without asking the WebView to remember the decision, then clears
        // the pending pair so the next prompt starts fresh.
        geoCallback.invoke(geoOrigin, allAllowed, false);
        geoCallback = null;
        geoOrigin = null;
    }

	@Override
	protected void onResume()
	{
		super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class GeoChromeClient extends WebChromeClient {

            @Override
            public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota,
                                                 long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the estimated size, so an estimate of 5 MB becomes a 10 MB quota.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                if (!geolocationEnabled) {
                    callback.invoke(origin, false, false);
                    return;
                }

                // When both permissions are already held, the page is allowed at once with no
                // dialog.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage162433.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage162433.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before asking because the answer arrives asynchronously, either in the
                // dialog listeners or in onRequestPermissionsResult.
                geoCallback = callback;
                geoOrigin = origin;
                // The explanation dialog is shown only when the system says a rationale is due for
                // either permission; otherwise the permission request goes out at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage162433.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage162433.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                                // The negative button denies the parked origin directly, while the
                                // positive button asks for the permissions and lets
                                // onRequestPermissionsResult answer.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage162433.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            // Dismissing the dialog by back or an outside tap is treated as a
                            // denial.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    final android.support.v7.app.AlertDialog.Builder settingsBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage162433.this)
                            .setMessage(getString(R.string.location_permission_request))
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener);
                    settingsBuilder.create().show();

                } else {
                    // The result comes back to onRequestPermissionsResult under request code 1.
                    ActivityCompat.requestPermissions(Custompage162433.this, locationPermissions, 1);
                }
            }
        }
}
