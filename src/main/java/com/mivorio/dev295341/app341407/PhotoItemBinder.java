/*
 * Binds a photo card on top of the base binder. The scrim is first painted with the accent colour
 * at a fixed alpha. When a thumbnail address exists, Glide loads it as a bitmap, the transcoder
 * turns it into a palette, and the listener repaints the scrim from that palette.
 */
package com.mivorio.dev295341.app341407;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * A photo card: the image with its title and text on a scrim, which takes the loaded image's dark
 * muted colour, else its dominant one. Without an image the scrim stays in the item's accent colour.
 */
public class PhotoItemBinder extends DefaultItemBindingUtils {
    /**
     * 0xCC is 204 of 255, so the scrim stays mostly opaque while the image shows through.
     */
    private static final int SCRIM_ALPHA = 0xCC;

    /** Turns a loaded bitmap into its palette. */
    static final class PaletteTranscoder implements ResourceTranscoder<Bitmap, Palette> {
        @Override
        public Resource<Palette> transcode(Resource<Bitmap> bitmap) {
            return new SimpleResource<Palette>(Palette.from(bitmap.get()).generate());
        }

        @Override
        public String getId() {
            return "PaletteTranscoder";
        }
    }

    @Override
    protected boolean showsDate() {
        return false;
    }

    @Override
    public void bind(ListItem item, final ListItemViewHolder holder) {
        super.bind(item, holder);
        if (holder.scrim == null) {
            return;
        }
        final int fallback = withScrimAlpha(item.accentColor);
        // Painting the fallback first keeps a recycled row from showing the colour of the image it
        // held before.
        holder.scrim.setBackgroundColor(fallback);
        if (item.thumbnailUrl != null && !item.thumbnailUrl.equals("")) {
            Glide.with(item.context).load(item.thumbnailUrl).asBitmap()
                    .transcode(new PaletteTranscoder(), Palette.class).signature(item.thumbnailKey)
                    .into(new PaletteBitmapTarget(new PaletteReadyListener() {
                        @Override
                        public void onPaletteReady(Palette palette) {
                            // getDarkMutedColor returns its argument when the palette has no dark
                            // muted swatch, and getDominantColor does the same, so the chain ends
                            // at the accent colour.
                            holder.scrim.setBackgroundColor(withScrimAlpha(palette.getDarkMutedColor(palette.getDominantColor(fallback))));
                        }
                    }));
        }
    }

    private static int withScrimAlpha(int color) {
        // Keeps the RGB and replaces the alpha, e.g. 0xFF3F51B5 becomes 0xCC3F51B5.
        return Color.argb(SCRIM_ALPHA, Color.red(color), Color.green(color), Color.blue(color));
    }
}
