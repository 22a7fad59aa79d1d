/*
 * Turns on the date line of the photo card by answering true to showsDate.
 */
package com.mivorio.dev295341.app341407;

/** A photo card that also shows the time since the item's date. */
public class DatedPhotoItemBinder extends PhotoItemBinder {
    @Override
    protected boolean showsDate() {
        return true;
    }
}
