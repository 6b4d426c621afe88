/*
 * Parcelable form of the page-index value: it writes the page number followed by the orientation's
 * enum name and reads them back in that order.
 */
package com.syvalio.discovery.content.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_PageIndex extends $AutoValue_PageIndex {
    public static final Parcelable.Creator<AutoValue_PageIndex> CREATOR = new Parcelable.Creator<AutoValue_PageIndex>() {
        @Override
        public AutoValue_PageIndex createFromParcel(Parcel in) {
            // Orientation.valueOf throws IllegalArgumentException when the parcelled name matches
            // no constant, and NullPointerException for a null name.
            return new AutoValue_PageIndex(in.readInt(),
                    PageStack.Orientation.valueOf(in.readString()));
        }

        @Override
        public AutoValue_PageIndex[] newArray(int size) {
            return new AutoValue_PageIndex[size];
        }
    };

    AutoValue_PageIndex(int pageNumber,
                        PageStack.Orientation orientation) {
        super(pageNumber, orientation);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.pageNumber);
        // Writing the name rather than the ordinal keeps parcels readable if constants are
        // reordered.
        out.writeString(this.orientation.name());
    }
}
