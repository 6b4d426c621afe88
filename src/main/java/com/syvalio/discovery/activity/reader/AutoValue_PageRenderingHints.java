/*
 * Parcelable form of the page-rendering hints. The gravity is written as its enum name and
 * restored with valueOf, so that single string is the entire parcel format.
 */
package com.syvalio.discovery.activity.reader;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_PageRenderingHints extends $AutoValue_PageRenderingHints {

    public static final Parcelable.Creator<AutoValue_PageRenderingHints> CREATOR = new Parcelable.Creator() {
        @Override
        public AutoValue_PageRenderingHints[] newArray(int size) {
            return new AutoValue_PageRenderingHints[size];
        }

        @Override
        public AutoValue_PageRenderingHints createFromParcel(Parcel in) {
            // Must read exactly what writeToParcel writes. valueOf throws IllegalArgumentException
            // if the string is not a PageGravity constant name.
            return new AutoValue_PageRenderingHints(PageGravity.valueOf(in.readString()));
        }
    };

    AutoValue_PageRenderingHints(PageGravity pageGravity) {
        super(pageGravity);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.pageGravity.name());
    }

    @Override
    public final int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }
}
