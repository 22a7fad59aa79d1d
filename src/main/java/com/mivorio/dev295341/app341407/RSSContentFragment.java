/*
 * Built by newInstance with all its data in the arguments, so a recreated fragment rebuilds the
 * same page. onCreateView fills the title and date, then either loads the link or renders the
 * stored HTML. The menu's refresh item reloads the web view.
 */
package com.mivorio.dev295341.app341407;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One feed item on a detail page: its title, the time since its date, and its content in a web
 * view, or the linked page itself when links open in the app.
 */
public class RSSContentFragment extends Fragment {
    private ExtendedWebView webView;

    public static RSSContentFragment newInstance(String title, String link, String content, String date, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected here would not receive the refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        webView = (ExtendedWebView) view.findViewById(R.id.content);
        String link = args.getString("link");
        // An empty or null link always falls back to the stored content, even when opening links
        // in the app is on.
        if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
            webView.loadUrl(link);
        } else {
            // The link serves as the base URL, so relative images and links in the content resolve
            // against the item's page; a null link gives no base.
            webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the view exists webView is null, and the item goes to the superclass.
        if (item.getItemId() == R.id.refresh && webView != null) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
