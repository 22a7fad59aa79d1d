/*
 * Spaces and draws dividers between RecyclerView items laid out by a LinearLayoutManager in either
 * orientation. getItemOffsets reserves padding around each item plus room for a divider before it,
 * and onDraw paints the divider drawable into that reserved band, so both must agree on which
 * items divide. shouldDivide makes that choice for each view holder. The drawable, orientation and
 * spacing are fixed at construction.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	/**
	 * Lets a view holder choose whether a divider goes before its item; holders that do not
	 * implement it fall back to showDefault.
	 */
	public interface DividerAware {
		boolean isDividerEnabled();
	}

	private boolean showDefault;
	private final Drawable divider;
	private int orientation;
	private int spacing = 0;
	private int edgeSpacing = 0;
	private boolean hasHeader = false;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		final TypedArray a =
				context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
		divider = a.getDrawable(0);
		a.recycle();

		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		// Treating position 0 as a header makes position 1 the first content item, which is the
		// one that receives the leading edge spacing.
		this.hasHeader = true;
		this.spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		this.edgeSpacing = spacing;
	}

	private boolean shouldDivide(View view, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if (holder instanceof DividerAware) {
			return ((DividerAware) holder).isDividerEnabled();
		} else {
			return showDefault;
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// The layout position picks the edge case: with the header, position 1 gets edgeSpacing
		// before it and the last position gets it after; because of the else-if, a single content
		// item that is also last gets only the leading spacing.
		int pos = parent.getChildLayoutPosition(view);
		int count = parent.getAdapter().getItemCount();
		int startSpacing = 0;
		int endSpacing = 0;
		if (pos == (hasHeader ? 1 : 0)) {
			startSpacing = edgeSpacing;
		}
		else if (pos == parent.getAdapter().getItemCount() - 1) {
			endSpacing = edgeSpacing;
		}

		// Position 0 never gets a divider. For example, vertical with spacing 16, edgeSpacing 16
		// and a 1px divider: position 1 ends with top 1+16+16=33 and bottom 0, a middle item with
		// top 17, and the last item with top 17 and bottom 16.
		if (pos > 0 && shouldDivide(view, parent)) {
			int startOffset = startSpacing + spacing;
			int endOffset = endSpacing;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, divider.getIntrinsicHeight() + startOffset, 0, endOffset);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + startOffset, 0, endOffset, 0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, startSpacing, 0, endSpacing);
			}
			else {
				outRect.set(startSpacing, 0, endSpacing, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}

	private void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		int height = divider.getIntrinsicHeight();
		// Starting at index 1 skips the first attached child, whatever adapter position it holds,
		// so no divider is drawn above the topmost visible item.
		for (int i = 1; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (shouldDivide(child, parent)) {
				final RecyclerView.LayoutParams params =
						(RecyclerView.LayoutParams) child.getLayoutParams();
				// The divider fills the band ending at the child's outer top edge, inside the
				// gap reserved by getItemOffsets.
				int top = child.getTop() - params.topMargin - height;
				int bottom = top + height;

				// Since by now the entire view has been translated, we
				// need to account for these translation offsets.
				int trans = (int) (child.getTranslationY() + 0.5f);
				top += trans;
				bottom += trans;

				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}

	private void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		final int width = divider.getIntrinsicWidth();
		for (int i = 1; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (shouldDivide(child, parent)) {
				final RecyclerView.LayoutParams params =
						(RecyclerView.LayoutParams) child.getLayoutParams();
				// Same band logic as drawVertical, on the x axis: the divider ends at the child's
				// outer left edge and is as wide as the drawable's intrinsic width.
				int left = child.getLeft() - params.leftMargin - width;
				int right = left + width;

				// Since by now the entire view has been translated, we
				// need to account for these translation offsets.
				int trans = (int) (child.getTranslationX() + 0.5f);
				left += trans;
				right += trans;

				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}

}
