/*
 * Hosts a single WebView page inside the app's toolbar activity, sends links with special schemes
 * to other apps, and answers page geolocation requests through Android runtime permissions.
 * onCreate configures the WebView and picks the start page from an intent extra, saved state or a
 * string resource, in that order. PageWebViewClient decides per navigation whether the WebView
 * loads a URL or an intent takes it, and remembers the last such URL in lastUrl. The loading flag
 * and refreshItem are shared by the page callbacks and the options menu. pendingLocationCallback
 * and pendingLocationOrigin carry a geolocation request from LocationChromeClient to
 * onRequestPermissionsResult or the rationale dialog.
 */
package com.mivorio.dev295341.app341407;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

public class Custompage162295 extends MivorioActivity {
	WebView webView;
	private int pendingIndex = -1;
	/**
	 * When true, links that no scheme branch in handleUrlOverride takes are opened in a browser
	 * unless UriHelper.shouldLoadInternally keeps them. When false, they load in the WebView and
	 * sms links go through launchIntentForUri.
	 */
	private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because the
     * menu can be built after a page has already started loading.
     */
    private boolean loading = false;
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only while it still holds -1.
     */
    int ownerId;

    private boolean geolocationEnabled;
    /**
     * Drives all five zoom and viewport settings in onCreate, so one flag turns pinch zoom and the
     * wide overview layout on or off together.
     */
    private boolean zoomEnabled;
    /**
     * Fine and coarse location are requested together with request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.ParentAccessChecker themeStyleChecker = new MivorioActivity.ParentAccessChecker();
    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * open, so the answer can be given later from another callback.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    public Custompage162295() {
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.ownerId = -1;
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method or any access or invocation failure is swallowed, so the call does nothing in
     * those cases or while webView is null.
     */
    private void invokeWebViewMethod(final String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name).invoke(this.webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {}
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage162295_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" style key.
        return themeStyleChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (this.ownerId == -1) {
            this.ownerId = ThemeHelper.getThemeId(this);
        }
		this.setToolbarTitle(R.string.Custompage162295_activity_title);
        // CookieSyncManager.getInstance in onPause, onResume and onPageFinished needs this
        // instance to have been created first.
        CookieSyncManager.createInstance(this);
        (this.webView = (WebView)this.findViewById(R.id.webView1)).setWebChromeClient(new LocationChromeClient());
        // Only enabling it here is not enough for a page to get a position; LocationChromeClient
        // checks the same flag again before granting.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from API 21, so older versions
        // keep their defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // The built-in zoom stays active for pinch gestures while the on-screen zoom buttons stay
        // hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // An app registered for the download's MIME type is tried first, with the browser as the
        // fallback.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage162295.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    DeviceCapabilities.openInBrowser(Custompage162295.this.webView.getContext(), url);
                }
            }
        });

		// The page extra wins over saved state, then saved state over the default URL. Because the
		// same intent comes back after a configuration change, a page opened through the extra
		// reloads from its asset instead of restoring history.
		String stringExtra = "";
		final Intent intent = this.getIntent();
		if (intent != null) {
			stringExtra = intent.getStringExtra("com.mivorio.dev295341.app341407.NAVIGATION_PAGE");
		}
        if (stringExtra != null && !stringExtra.equals("")) {
            stringExtra = "file:///android_asset/Custompage162295" + stringExtra;
            this.webView.loadUrl(stringExtra);
        }
        else if (bundle != null) {
            this.webView.restoreState(bundle);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Custompage162295_webview_content));
        }
        
        // onDelayedAdLoad repeats this same call into the same layout.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Kept in a field so the page callbacks can expand and collapse it. If a page is already
        // loading when the menu is built, it is expanded at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back steps back through the page history before it leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is consumed even when webView is null, so the item never falls through to the
        // parent handler.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync pair with the resume and start steps in
        // onResume.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 with a pending callback is answered here; anything else goes to the
        // parent. An empty result array, as from a cancelled request, counts as denied. All
        // entries must be granted, so fine granted with coarse denied gives false.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean success = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
            } else {
                success = false;
            }

            // The last argument asks the WebView not to retain the decision, so the origin is
            // asked again on its next request. The pending pair is then cleared.
            pendingLocationCallback.invoke(pendingLocationOrigin, success, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
	
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Writes the WebView's back/forward state into the bundle that onCreate restores when no
        // page extra is present.
        this.webView.saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

    /**
     * Expands the refresh item's action view. Before the menu exists refreshItem is null and
     * nothing happens; onCreateOptionsMenu catches up from the loading flag.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private final class LocationChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB sets the quota to
            // 10 MB, whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // While geolocation is disabled, every origin is denied without any prompt.
            if (geolocationEnabled) {
                // With both permissions already held, the origin is allowed at once and nothing is
                // stored.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage162295.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage162295.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // A direct system request is made when no rationale is needed for either
                    // permission. Otherwise the rationale dialog comes first and leads to the same
                    // request on OK.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage162295.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage162295.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage162295.this, locationPermissions, 1);
                    } else {
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request, whose answer arrives in
                                // onRequestPermissionsResult. Cancel denies the origin straight
                                // away.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage162295.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button, such as with Back, denies the
                        // origin like Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage162295.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

	/**
	 * lastUrl records the URL most recently loaded or handed to another app. An about:blank
	 * navigation later reads it to repeat that step.
	 */
	private final class PageWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * lastUrl is recorded before the attempt, so it holds the URI even when no app is found.
         * Any exception, not only a missing activity, shows the toast and returns false.
         */
        private boolean launchIntentForUri(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = DeviceCapabilities.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Generic sender for a given action and URI. An errorMessageId of 0 suppresses the failure
         * toast; the result is still false.
         */
        private boolean launchIntent(final String action, final Uri uri, final int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                Custompage162295.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(Custompage162295.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should.
         * Checks run in a fixed order: app links, then fixed schemes, then either the
         * external-handling branch or the in-WebView branch.
         */
        private boolean handleUrlOverride(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // App links are taken before any scheme test and always consumed. A failure only shows
            // a toast naming the display URL.
            if (UriHelper.isMivorioLink(uri)) {
                if (!DeviceCapabilities.tryOpenUri(Custompage162295.this, uri)) {
                    Toast.makeText(Custompage162295.this.getApplicationContext(), Custompage162295.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The number is normalized before resolving. The link is consumed even when no
                // dialer exists, because launchIntent's result is not used.
                this.launchIntent(Intent.ACTION_DIAL, DeviceCapabilities.resolveUri(UriHelper.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else {
                // With external handling on, sms and smsto skip this branch and fall through to
                // the external-handling branch below.
                if (!Custompage162295.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    this.launchIntentForUri(DeviceCapabilities.resolveUri(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    this.launchIntent(Intent.ACTION_VIEW, DeviceCapabilities.resolveUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    this.launchIntent(Intent.ACTION_VIEW, DeviceCapabilities.resolveUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    this.launchIntent(Intent.ACTION_VIEW, DeviceCapabilities.resolveUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    this.launchIntent(Intent.ACTION_VIEW, DeviceCapabilities.resolveUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // URLs that UriHelper wants loaded internally are returned to the WebView. Any
                // other URL is converted and opened in a browser, with the converted string
                // recorded in lastUrl.
                if (Custompage162295.this.externalHandling) {
                    Uri intentURI = null;
                    String intentStr = null;
                    try {
                        if (UriHelper.shouldLoadInternally(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        intentURI = DeviceCapabilities.toExternalUri(uri);
                        intentStr = intentURI.toString();
                        // A missing browser only shows a toast here; the link is still consumed
                        // and lastUrl set to the converted string.
                        try {
                            DeviceCapabilities.openInBrowser(webView.getContext(), intentStr);
                        }
                        catch (final ActivityNotFoundException ex) {
                            Toast.makeText(Custompage162295.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = intentStr;
                        return true;
                    }
                    catch (final Exception ex) {
                        // Opening externally failed; the error is reported below.
                    }
                    // Reached only when a step above threw. A non-null intentURI means the
                    // conversion worked and a later step failed, so the toast names the converted
                    // URI. Each path returns true, so the WebView never loads the URL after a
                    // failure.
                    if (UriHelper.shouldLoadInternally(uri)) {
                        Toast.makeText(Custompage162295.this.getApplicationContext(), Custompage162295.this.getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else {
                        if (intentURI != null) {
                            Toast.makeText(Custompage162295.this.getApplicationContext(), Custompage162295.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(intentURI)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = intentStr;
                            return true;
                        } else {
                            Toast.makeText(Custompage162295.this.getApplicationContext(), Custompage162295.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = url;
                            return true;
                        }
                    }
                }
                else {
                    // This asset address is always left for the WebView to load.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    }
                    if ("about:blank".equalsIgnoreCase(url)) {
                        final Uri lastUri = Uri.parse(this.lastUrl);
                        boolean forward = false;
                        if (lastUri != null) {
                            final String lastScheme = lastUri.getScheme();
                            forward = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                        }
                        if (forward) {
                            this.handleUrlOverride(webView, lastUri);
                        }
                        else {
                            webView.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // Ordinary links load in the WebView and become the URL to repeat on a later
                    // about:blank.
                    this.lastUrl = url;
                    return false;
                }
            }
        }
		
		@Override
		public final void onLoadResource(final WebView webView, final String url) {
		}
		
        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            // Clears the loading state, collapses the refresh item's action view and flushes
            // cookies to storage once the page is done.
            Custompage162295.this.loading = false;
            if (Custompage162295.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage162295.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

		@Override
		public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            // Marks loading and expands the refresh item's action view, or leaves it to
            // onCreateOptionsMenu if the menu is not built yet.
            Custompage162295.this.loading = true;
            updateRefreshIcon();
		}

		@Override
		public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
		}

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * From API 24 the WebView calls this request-based overload; it shares all routing with
         * the string overload below.
         */
        @Override
        @TargetApi(24)
		public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
			return this.handleUrlOverride(webView, request.getUrl());
		}

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
            if (url != null && !url.equals("")) {
				return this.handleUrlOverride(webView, Uri.parse(url));
			}
            this.lastUrl = url;
            return true;
		}
	}
}
