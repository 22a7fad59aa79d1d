package com.mivorio.dev295341.app341407;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.BaseTarget;

/**
 * The result is cast to a palette before the listener is checked, so a result of another type
 * throws even without a listener. With a null listener the palette is dropped.
 */
public final class PaletteBitmapTarget extends BaseTarget<android.support.v7.graphics.Palette>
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

	@Override
	public final void onLoadCleared(Drawable drawable)
	{
		super.onLoadCleared(drawable);
	}

	public final void getSize(com.bumptech.glide.request.target.SizeReadyCallback sizeready)
	{
		if (!com.bumptech.glide.util.Util.isValidDimensions(width, height))
		{
			throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + width + " and height: " + height + ", either provide dimensions in the constructor or call override()");
		} else
		{
			sizeready.onSizeReady(width, height);
			return;
		}
	}

	@Override
	public final void onLoadFailed(Exception exception, Drawable drawable)
	{
		super.onLoadFailed(exception, drawable);
	}

	@Override
	public final void onResourceReady(android.support.v7.graphics.Palette obj, com.bumptech.glide.request.animation.GlideAnimation<? super android.support.v7.graphics.Palette> c)
    {
        android.support.v7.graphics.Palette palette = (android.support.v7.graphics.Palette)obj;
        if (listener != null)
            listener.onPaletteReady(palette);
    }
}
