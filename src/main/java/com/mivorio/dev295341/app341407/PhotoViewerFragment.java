/*
 * Built through newInstance with the photo path, texts and caption state in its arguments.
 * onCreate settles the caption state and settings. onCreateView shows the photo from the settings
 * or waits for its callback, wires up the pager and context menu, and places the caption panel.
 * The host activity later toggles captions through setCaptionsVisible.
 */
package com.mivorio.dev295341.app341407;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

/** One photo of a pager, with its title and caption on a sliding panel; a long press opens the screen's context menu. */
public class PhotoViewerFragment extends Fragment {
    private AppSettings appSettings;
    private SlidingPanel panel;
    private boolean captionsVisible;

    public static PhotoViewerFragment newInstance(String path, String title, String caption,
                                                  boolean captionsVisible, AppSettings appSettings) {
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("title", title);
        args.putString("caption", caption);
        args.putBoolean("captionsVisible", captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        // The settings live only in a field, not in the arguments, so after the system recreates
        // the fragment the field is null and onCreate looks them up again.
        fragment.appSettings = appSettings;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved toggle wins over the starting value, so the caption state survives rotation.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("captionsVisible")
                : getArguments().getBoolean("captionsVisible");
        if (appSettings == null) {
            appSettings = AppSettings.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        final PhotoView photo = (PhotoView) view.findViewById(R.id.photo);
        String path = args.getString("path");
        // The tag marks which path the view is waiting for. When loadDrawable returns a drawable
        // at once, it is shown and the tag is cleared; otherwise the callback gets both the view
        // and the path.
        photo.setTag(path);
        BitmapDrawable drawable = appSettings.loadDrawable(path, new PhotoViewTagCallback(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
        photo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (container instanceof PhotoViewPager) {
                    ((PhotoViewPager) container).activeItem = photo;
                }
                // Returning false leaves the event to the photo's own zoom handling; the listener
                // only records which photo the pager should check.
                return false;
            }
        });
        getActivity().registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.summary)).setText(args.getString("caption"));
        panel = (SlidingPanel) view.findViewById(R.id.scrim);
        // No animation here, since the panel is being placed for the first time.
        panel.setPanelShown(captionsVisible, false);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("captionsVisible", captionsVisible);
    }

    /** animate slides the panel in or out; a call for the state it is in does nothing. */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // The field is kept even while the view is absent, so a view made later starts in the new
        // state.
        captionsVisible = visible;
        if (panel != null) {
            panel.setPanelShown(visible, animate);
        }
    }
}
