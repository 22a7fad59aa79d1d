/*
 * An ImageView that tints its drawable through a color filter taken from a ColorStateList, which
 * is read from the tint attribute or set in code. It reapplies the color for the current drawable
 * state whenever that state changes.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadTintAttributes(context, attrs, defStyle);
	}

	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context != null) {
			try {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource id is resolved through AppCompatResources so that color-state-list
				// resources work; otherwise the attribute is read as an inline color.
				tintList = tintId != 0 ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId) : a.getColorStateList(R.styleable.TintableImageView_tint);
				a.recycle();

				applyTint();
			} catch (Resources.NotFoundException ignored) {}
		}
	}

	private void applyTint() {
		if (tintList != null)
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
	}

	public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
		tintList = tint;
		this.tintMode = tintMode;

		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else
			super.clearColorFilter();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A stateless list keeps one color, so only stateful ones need reapplying on pressed,
		// focused and similar changes.
		if (tintList != null && tintList.isStateful())
			applyTint();
	}
}
