/*
 * Applies a loaded image to an ImageView only while the view still carries the matching string
 * tag, compared case-insensitively, then clears the tag so a second result for the same tag is
 * ignored. The view is held through a SoftReference, so this callback alone does not keep it from
 * being reclaimed.
 */
package com.mivorio.dev295341.app341407;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class PhotoViewTagCallback
    implements AppSettings.ImageListener
{
    private final SoftReference<ImageView> viewRef;
    private final String tag;

    public PhotoViewTagCallback(ImageView view, String tag)
    {
        viewRef = new SoftReference<ImageView>(view);
        this.tag = tag;
    }

    public final void onImageLoaded(BitmapDrawable drawable)
    {
        ImageView view = viewRef.get();
        // only apply the image if the view still waits for this tag
        if(view != null && view.getTag() instanceof String && ((String) view.getTag()).equalsIgnoreCase(tag))
        {
            view.setImageDrawable(drawable);
            view.setTag(null);
        }
    }
}
