/*
 * Parcelable article entry in a magazine index, ordered by its number and identified by its
 * article key and code. Its fields travel through writeToParcel and the Parcel constructor, which
 * must read back the same sequence they write. The index-entry accessors answer from name, title
 * and the two stored PageIndex values.
 */
package com.syvalio.discovery.content.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Locale;

public class Article implements Parcelable, MagazineModel.IndexEntry , Comparable {
    /**
     * Lets Android rebuild Article instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel source) {
            return new Article(source);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Sort key used by compareTo.
     */
    public int number;

    public String label;

    protected String name = "";
    public String articleCode;
    public String articleKey;
    private int startPage;
    private int endPage;
    private int pageCount;
    private Section section;

    private boolean featured;
    public boolean locked;

    public String title;
    public String subtitle;
    public String author;

    public String coverImage;
    public String thumbnail;
    public String description;

    public PageIndex portraitIndex;
    public PageIndex landscapeIndex;

    /**
     * Casts without checking, so comparing with a non-Article throws ClassCastException; equal
     * numbers compare as zero.
     */
    @Override
    public int compareTo(Object o) {
        Article other = (Article) o;

        return Integer.valueOf(this.number).compareTo(other.number);
    }

    public Article() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
     * both methods in step.
     */
    protected Article(Parcel in) {
        this.number = in.readInt();
        this.name = in.readString();
        this.articleCode = in.readString();
        this.articleKey = in.readString();
        this.startPage = in.readInt();
        this.endPage = in.readInt();
        this.pageCount = in.readInt();
        // Booleans travel as one byte each, and any non-zero byte reads as true.
        this.featured = in.readByte() != 0;
        this.locked = in.readByte() != 0;
        this.title = in.readString();
        this.subtitle = in.readString();
        this.author = in.readString();
        this.coverImage = in.readString();
        this.thumbnail = in.readString();
        this.description = in.readString();
        // Nested parcelables are read with their own class loaders so their creators can be found.
        this.section = in.readParcelable(Section.class.getClassLoader());
        this.portraitIndex = in.readParcelable(PageIndex.class.getClassLoader());
        this.landscapeIndex = in.readParcelable(PageIndex.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.number);
        dest.writeString(this.name);
        dest.writeString(this.articleCode);
        dest.writeString(this.articleKey);
        dest.writeInt(this.startPage);
        dest.writeInt(this.endPage);
        dest.writeInt(this.pageCount);
        dest.writeByte(this.featured ? (byte) 1 : (byte) 0);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.author);
        dest.writeString(this.coverImage);
        dest.writeString(this.thumbnail);
        dest.writeString(this.description);
        dest.writeParcelable(this.section, flags);
        dest.writeParcelable(this.portraitIndex, flags);
        dest.writeParcelable(this.landscapeIndex, flags);
    }

    /**
     * Equal only when the other object has the same class and both articleKey and articleCode are
     * non-null here and equal there; two articles with null keys are unequal unless they are the
     * same instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (getClass() != obj.getClass())
            return false;

        if (articleKey != null) {
            if (!articleKey.equals(((Article) obj).articleKey)) {
                return false;
            }

            if (articleCode == null || !articleCode.equals(((Article) obj).articleCode)) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal articles share a hash code.
        return Objects.hashCode(articleKey, articleCode);
    }

    /**
     * The title shown in the index comes from name, which defaults to an empty string.
     */
    @Override
    public final String getTitle() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final String getSubtitle() {
        return title;
    }

    @Override
    public final PageIndex getIndex(PageStack.Orientation orientation) {
        // Any orientation other than PORTRAIT selects the landscape index.
        return orientation.equals(PageStack.Orientation.PORTRAIT)
                ? portraitIndex
                : landscapeIndex;
    }

    @Override
    public final PageIndex getStartIndex() {
        return portraitIndex;
    }

    @Override
    public final PageIndex getEndIndex() {
        return landscapeIndex;
    }

    @Override
    public String toString() {
        // Number 7, code "X1" and title "Intro" format as "A [ 007 : X1 : Intro ]"; numbers pad to
        // three digits.
        return String.format(Locale.US, "A [ %03d : %s : %s ]",
                number,
                articleCode,
                title);
    }
}
