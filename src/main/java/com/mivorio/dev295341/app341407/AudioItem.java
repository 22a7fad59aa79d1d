/*
 * Carries a track's title and address between components as a Parcelable. writeToParcel writes the
 * title and then the url, and CREATOR reads them back in that same order, so the two must change
 * together.
 */
package com.mivorio.dev295341.app341407;

import android.os.Parcel;
import android.os.Parcelable;

/** The audio item an audio player reports with its state: its title and address. */
public class AudioItem implements Parcelable {
    public final String title;
    public final String url;

    public AudioItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the title,
            // matching the write order.
            return new AudioItem(in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
