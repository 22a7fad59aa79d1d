package com.mivorio.dev295341.app341407;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class PhotoViewTagCallback
    implements AppSettings.ImageListener
{
    /**
     * A soft reference keeps a pending load from holding the view alive. If the view was
     * collected, the image is dropped.
     */
    private final SoftReference<ImageView> viewRef;
    private final String tag;

    public PhotoViewTagCallback(ImageView photoview, String s)
    {
        viewRef = new SoftReference<ImageView>(photoview);
        tag = s;
    }

    public final void onImageLoaded(BitmapDrawable bitmapdrawable)
    {
        ImageView photoview;
        Object obj;
        photoview = viewRef.get();
        // only apply the image if the view still waits for this tag
        if(photoview != null && (obj = photoview.getTag()) != null && (obj instanceof String))
        {
            String s = (String)obj;
            boolean flag;
            if(s != null)
                flag = s.equalsIgnoreCase(tag);
            else
                flag = true;
            if(flag)
            {
                photoview.setImageDrawable(bitmapdrawable);
                // Clearing the tag makes any later callback for this view do nothing until a new
                // tag is set.
                photoview.setTag(null);
            }
        }
    }
}
