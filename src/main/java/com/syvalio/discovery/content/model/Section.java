/*
 * A named index entry for a publication, holding a title, a sort key and the page index where it
 * falls in each orientation. Sections sort by sort key, count as equal when sort key and title
 * match, and pass between components as a Parcelable; createEmpty builds a placeholder section
 * with a label taken from a string resource.
 */
package com.syvalio.discovery.content.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;

public class Section implements Parcelable, MagazineModel.IndexEntry, Comparable {

    public String title;
    private String sortKey;
    private boolean placeholder;

    public PageIndex portraitIndex;
    public PageIndex landscapeIndex;

    @Override
    public int compareTo(final Object another) {
        // Throws ClassCastException for an argument that is not a Section; an empty sort key, as
        // createEmpty uses, sorts before any non-empty one.
        return sortKey.compareTo(((Section)another).sortKey);
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    public Section(String title, String sortKey) {
        this.title = title;
        this.sortKey = sortKey;
    }

    protected Section(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other garbles every field after the change.
        this.sortKey = in.readString();
        this.title = in.readString();
        this.portraitIndex = in.readParcelable(PageIndex.class.getClassLoader());
        this.landscapeIndex = in.readParcelable(PageIndex.class.getClassLoader());
        this.placeholder = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sortKey);
        dest.writeString(this.title);
        dest.writeParcelable(this.portraitIndex, flags);
        dest.writeParcelable(this.landscapeIndex, flags);
        dest.writeByte(this.placeholder ? (byte)1 : (byte)0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) { return false; }
        if (this == o) { return true; }
        if (getClass() != o.getClass()) { return false; }
        // A null sortKey or title on this side throws NullPointerException; hashCode uses the same
        // two fields, so equal sections hash alike.
        return sortKey.equals(((Section)o).sortKey) && title.equals(((Section)o).title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.sortKey, this.title);
    }

    @Override
    public String getSubtitle() {
        return title;
    }

    @Override
    public String getTitle() {
        // The entry's title is the sort key, while getSubtitle returns the title field.
        return sortKey;
    }

    @Override
    public PageIndex getIndex(final PageStack.Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return portraitIndex;
            case LANDSCAPE:
                return landscapeIndex;
        }
        // A null orientation throws NullPointerException at the switch and never reaches this
        // return.
        return null;
    }

    @Override
    public PageIndex getStartIndex() {
        // Start maps to the portrait index and end to the landscape index.
        return portraitIndex;
    }

    @Override
    public PageIndex getEndIndex() {
        return landscapeIndex;
    }

    @Override
    public String toString(){
        return String.format("S [ %s : %s ]", sortKey, title);
    }

    public static Section createEmpty() {
        String emptyLabel = NimApplication.getInstance().getString(R.string.label_ungrouped);
        // The constructor has already set an empty sort key; the placeholder flag is what marks
        // this section, and it is kept through parceling.
        Section section = new Section(emptyLabel, "");
        section.sortKey = "";
        section.placeholder = true;
        return section;
    }
}
