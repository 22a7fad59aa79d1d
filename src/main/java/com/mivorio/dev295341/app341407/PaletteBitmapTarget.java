/*
 * Receives a Palette made from a loaded image, instead of showing the image in a view, and hands
 * it to a listener when the load finishes. Glide asks the target for its size through getSize, and
 * this one always answers with the original image size. Failures and clears only reach the base
 * class, so the listener hears nothing in those cases.
 */
package com.mivorio.dev295341.app341407;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.BaseTarget;

public final class PaletteBitmapTarget extends BaseTarget<android.support.v7.graphics.Palette>
{
	private final int width;
	private final int height;

	PaletteReadyListener listener;

	public PaletteBitmapTarget(PaletteReadyListener listener)
	{
		this.listener = listener;
		// load at the image's original size
		width = Integer.MIN_VALUE;
		height = Integer.MIN_VALUE;
	}

	@Override
	public final void onLoadCleared(Drawable drawable)
	{
		super.onLoadCleared(drawable);
	}

	public final void getSize(com.bumptech.glide.request.target.SizeReadyCallback callback)
	{
		// Both fields hold Glide's SIZE_ORIGINAL value, which isValidDimensions accepts, so the
		// callback gets the size right away; the exception fires only for other non-positive
		// values.
		if (!com.bumptech.glide.util.Util.isValidDimensions(width, height))
		{
			throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + width + " and height: " + height + ", either provide dimensions in the constructor or call override()");
		} else
		{
			callback.onSizeReady(width, height);
		}
	}

	@Override
	public final void onLoadFailed(Exception exception, Drawable drawable)
	{
		super.onLoadFailed(exception, drawable);
	}

	@Override
	public final void onResourceReady(android.support.v7.graphics.Palette palette, com.bumptech.glide.request.animation.GlideAnimation<? super android.support.v7.graphics.Palette> animation)
    {
        // With no listener the palette is dropped.
        if (listener != null)
            listener.onPaletteReady(palette);
    }
}
