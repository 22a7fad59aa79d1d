/*
 * A LinearLayout panel that slides up from and down to the bottom of a RelativeLayout parent.
 * setPanelShown records the requested state in a field. When animating, it builds a translate
 * animation, plus a fade when hiding, with the configured duration. On hide, the listener sets
 * GONE only after the slide ends, so the panel stays drawn while it moves.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	/**
	 * Holds the requested state, not what is on screen; it starts false, so a first call with
	 * shown false returns at once.
	 */
	private boolean visible = false;

	private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		try {
            // Duration in milliseconds, 300 when the attribute is absent.
            duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        } finally {
            a.recycle();
        }

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	public final void setPanelShown(boolean shown, boolean animate) {
		if (shown == this.visible)
			return;

		Rect r = new Rect();
		// Whether any part of the panel is currently on screen; this local shadows the field and
		// only decides whether a hide is animated.
		boolean visible = getLocalVisibleRect(r);

		TranslateAnimation trans = null;
		AnimationSet animation = new AnimationSet(true);

		this.visible = shown;
		
		if (this.visible) {
			// Showing forces bottom alignment in the parent and starts the slide one panel height
			// below, so the panel rises into place.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(lp);
			
			setVisibility(View.VISIBLE);

			if (animate)
				trans = new TranslateAnimation(0, 0, getHeight(), 0);
		} else {
			// A hide is animated only when it is requested and the panel is on screen; otherwise
			// the panel becomes GONE at once, and because trans stays null no animation starts.
			if (animate && visible) {
				trans = new TranslateAnimation(0, 0, 0, getHeight());
				trans.setAnimationListener(hideListener);

				animation.addAnimation(fadeAnimation);
			} else {
				setVisibility(View.GONE);
			}
		}
		
		if (animate && trans != null) {
			animation.addAnimation(trans);

			animation.setDuration(duration);
			animation.setInterpolator(new AccelerateInterpolator(1.0f));
			this.startAnimation(animation);
		}
		
	}

	/**
	 * Parcels the visibility after the base state; the constructor must read fields in the same
	 * order that writeToParcel writes them.
	 */
	static class SavedState extends View.BaseSavedState {
	    int savedVisibility;

	    private SavedState(Parcel in) {
	        super(in);
	        savedVisibility = in.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(savedVisibility);
	    }

	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	        @Override
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        @Override
	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}

	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

	};

}
