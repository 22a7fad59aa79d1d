package com.mivorio.dev295341.app341407;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b.a;

/**
 * The result is cast to a palette before the listener is checked, so a result of another type
 * throws even without a listener. With a null listener the palette is dropped.
 */
public final class PaletteBitmapTarget extends a
{
	private final int width;
	private final int height;

	PaletteReadyListener listener;

	public PaletteBitmapTarget(PaletteReadyListener list)
	{
		this.listener = list;
		// load at the image's original size
		width = Integer.MIN_VALUE;
		height = Integer.MIN_VALUE;
	}

	public final void a(Drawable drawable)
	{
		super.a(drawable);
	}

	public final void a(com.bumptech.glide.f.b.g sizeready)
	{
		if (!com.bumptech.glide.h.h.a(width, height))
		{
			throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + width + " and height: " + height + ", either provide dimensions in the constructor or call override()");
		} else
		{
			sizeready.a(width, height);
			return;
		}
	}

	public final void a(Exception exception, Drawable drawable)
	{
		super.a(exception, drawable);
	}

	public final void a(Object obj, com.bumptech.glide.f.a.c c)
    {
        android.support.v7.d.b palette = (android.support.v7.d.b)obj;
        if (listener != null)
            listener.onPaletteReady(palette);
    }
}
