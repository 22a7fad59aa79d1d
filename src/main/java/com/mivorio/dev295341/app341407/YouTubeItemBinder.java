/*
 * Switches off two flags of DefaultItemBindingUtils, so video rows bind without summary or date.
 */
package com.mivorio.dev295341.app341407;

/** A video row: its thumbnail and title. */
public class YouTubeItemBinder extends DefaultItemBindingUtils {
    @Override
    protected boolean showsSummary() {
        return false;
    }

    @Override
    protected boolean showsDate() {
        return false;
    }
}
