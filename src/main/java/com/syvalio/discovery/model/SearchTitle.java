/*
 * Holds a selectable title (name, tkc, count) and whether it is checked; the copy constructor
 * duplicates its fields, and parcelling writes and reads them in the same order.
 */
package com.syvalio.discovery.model;

import android.os.Parcel;
import android.os.Parcelable;

/** This object holds the data for a selectable title */
public class SearchTitle implements Parcelable {
    public String titleName;
    public String tkc;
    public int count;

    public boolean checked;

    public SearchTitle(final String titleName, final String tkc, final int count) {
        this.titleName = titleName;
        this.tkc = tkc;
        this.count = count;
        // New titles always start unchecked.
        this.checked = false;
    }

    /**
     * Copies field values, so toggling checked on the copy leaves the original unchanged.
     */
    public SearchTitle(final SearchTitle toCopy) {
        this.titleName = toCopy.titleName;
        this.tkc = toCopy.tkc;
        this.count = toCopy.count;
        this.checked = toCopy.checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.titleName);
        dest.writeString(this.tkc);
        dest.writeInt(this.count);
        // The boolean is stored as a byte (1 or 0) and read back as true for any non-zero value;
        // the field order must match the Parcel constructor.
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
    }

    private SearchTitle(final Parcel in) {
        this.titleName = in.readString();
        this.tkc = in.readString();
        this.count = in.readInt();
        this.checked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SearchTitle> CREATOR = new Parcelable.Creator<SearchTitle>() {
        @Override
        public SearchTitle createFromParcel(final Parcel source) {
            return new SearchTitle(source);
        }

        @Override
        public SearchTitle[] newArray(final int size) {
            return new SearchTitle[size];
        }
    };
}
