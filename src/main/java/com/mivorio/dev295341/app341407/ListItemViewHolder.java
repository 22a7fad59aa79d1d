/*
 * Looks up a row's title, summary, date, image and scrim views once. A layout listener then keeps
 * the image's height at a set share of its width, driven by imageRatio.
 */
package com.mivorio.dev295341.app341407;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of a list row; a row layout holds those it shows. */
public class ListItemViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView summary;
    final TextView date;
    final ImageView image;
    final View scrim;
    /** The image's height as a share of its width; 0 keeps the layout's height. */
    float imageRatio;

    /**
     * Views the row layout lacks stay null, and the layout listener is attached only when an image
     * view exists.
     */
    public ListItemViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
        summary = (TextView) itemView.findViewById(R.id.summary);
        date = (TextView) itemView.findViewById(R.id.date);
        image = (ImageView) itemView.findViewById(R.id.thumbnail);
        scrim = itemView.findViewById(R.id.scrim);
        if (image != null) {
            image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Example: a 400 px wide image with ratio 0.75 gets height 300. The height
                    // check stops a loop, because the next layout finds the height already set.
                    // requestLayout is posted so it runs after the current layout pass rather than
                    // inside it.
                    int height = Math.round((right - left) * imageRatio);
                    if (imageRatio > 0 && view.getLayoutParams().height != height) {
                        view.getLayoutParams().height = height;
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.requestLayout();
                            }
                        });
                    }
                }
            });
        }
    }
}
