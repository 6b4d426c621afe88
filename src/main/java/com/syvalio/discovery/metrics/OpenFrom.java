/*
 * Records where a screen or issue was opened from as an array of string slots at fixed Position
 * indexes, and can be passed between components as a Parcelable. Static factories fill the parent,
 * parent extra and section slots. The with methods copy the array into a new instance and change
 * one or two slots, leaving the receiver unchanged. toString joins every slot with colons and
 * prints null slots as empty.
 */
package com.syvalio.discovery.metrics;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import java.util.Arrays;

import timber.log.Timber;

public class OpenFrom implements Parcelable {

    private static final String DEEP_LINK = "DeepLink";

    private static final String FAVORITES = "Favorites";

    private static final String ALL_TITLES = "AllTitles";

    private static final String CATEGORY = "Category";

    private static final String DOWNLOADS = "Downloads";

    private static final String SEARCH = "Search";

    private static final String HOME_SCREEN = "HomeScreen";

    private static final String USER_COLLECTIONS = "UserCollections";

    private static final String TOP_STORIES = "TopStories";

    private static final String COLLECTIONS = "Collections";

    private static final String COLLECTION = "Collection";

    private static final String ALL_COLLECTIONS = "AllCollections";

    private static final String ALL_TOP_STORIES = "AllTopStories";

    private static final String ISSUES = "Issues";

    /**
     * List of analytic fields.
     */
    public final String[] fields;

    /**
     * Keeps the caller's array length; because the array is copied, later changes to the caller's
     * array do not show here.
     */
    public OpenFrom(final String[] fields) {
        this.fields = Arrays.copyOf(fields, fields.length);
    }

    /**
     * Always resizes to nine slots: a shorter source is padded with nulls and a longer one is cut,
     * so any instance derived this way can be written at every Position index.
     */
    public OpenFrom(final OpenFrom rhs) {
        this.fields = Arrays.copyOf(rhs.fields, 9);
    }

    public OpenFrom() {
        // Nine slots, all null; Position names only indexes 0 to 5, and the remaining slots still
        // show up in toString as empty parts.
        this.fields = new String[9];
    }

    /**
     * Class represents position of analytic fields. Please, do not change fields or fields order.
     */
    public static final class Position {
        /**
         * From where we start - parent.
         */
        public static final int PARENT = 0;

        /**
         * Extra information for parent.
         */
        public static final int PARENT_EXTRA = 1;

        /**
         * Which tab is being viewed.
         */
        public static final int SECTION = 2;

        /**
         * Additional information of section.
         */
        public static final int EXTRA = 3;

        /**
         * Mode of collection screen.
         */
        public static final int COLLECTIONS_MODE = 4;

        /**
         * Collection id is being viewed.
         */
        public static final int COLLECTION_ID = 5;

        private Position() {
        }
    }

    /**
     * Define behavior for android.os.Parcelable.
     */
    public static final Creator<OpenFrom> CREATOR = new Creator<OpenFrom>() {
        @Override
        public OpenFrom createFromParcel(Parcel in) {
            return new OpenFrom(in);
        }

        @Override
        public OpenFrom[] newArray(int size) {
            return new OpenFrom[size];
        }
    };

    /**
     * Marks the parent as a deep link and keeps the text after the first question mark as the
     * parent extra: a/b?id=7&x=1 gives id=7&x=1, a link with no question mark gives an empty
     * string, and an empty or null link leaves the extra null.
     */
    public static OpenFrom fromDeepLink(final String linkUri) {
        OpenFrom from = new OpenFrom();
        from.fields[Position.PARENT] = DEEP_LINK;
        if (TextUtils.isEmpty(linkUri)) {
            Timber.d("Link URI is empty.");
            return from;
        }

        final int paramIdx = linkUri.indexOf('?');
        try {
            from.fields[Position.PARENT_EXTRA] = paramIdx < 0 ? "" : linkUri.substring(paramIdx + 1);
        } catch (final IndexOutOfBoundsException e) {
            Timber.d(e, "Bad deep link parameters: %s", linkUri);
        }

        return from;
    }

    public static OpenFrom fromDownloads() {
        return create(DOWNLOADS, null, ISSUES);
    }

    public static OpenFrom fromSearch() {
        return create(SEARCH, null, null);
    }

    public static OpenFrom fromHomeScreen() {
        return create(HOME_SCREEN, null, TOP_STORIES);
    }

    public static OpenFrom fromFavorites() {
        return create(FAVORITES, null, ISSUES);
    }

    public static OpenFrom fromUserCollections() {
        return create(USER_COLLECTIONS, null, COLLECTIONS);
    }

    public static OpenFrom fromAllTitles() {
        return create(ALL_TITLES, null, ISSUES);
    }

    public static OpenFrom fromCategory(final long siteTitleId) {
        return create(CATEGORY, Long.toString(siteTitleId), ISSUES);
    }

    /**
     * Used by the named factories; it sets the first three slots and clears EXTRA, which is
     * already null on a fresh instance.
     */
    private static OpenFrom create(final String parent, final String parentExtra, final String section) {
        OpenFrom from = new OpenFrom();
        from.fields[Position.PARENT] = parent;
        from.fields[Position.PARENT_EXTRA] = parentExtra;
        from.fields[Position.SECTION] = section;
        from.fields[Position.EXTRA] = null;

        return from;
    }

    @Override
    public String toString() {
        // For example fromCategory(42) prints as Category:42:Issues followed by six colons, one
        // per remaining empty slot of the nine.
        return Joiner.on(':')
                .useForNull("")
                .join(fields);
    }

    /**
     * @return copy of fields array.
     */
    public final String[] copyFields() {
        return Arrays.copyOf(fields, fields.length);
    }

    /**
     * @return true if deep link, false otherwise.
     */
    public final boolean isDeepLink() {
        return DEEP_LINK.equals(fields[Position.PARENT]);
    }

    /**
     * Switches to all-collections mode and drops any collection id, so no stale id carries over.
     */
    public final OpenFrom withAllCollections() {
        final OpenFrom from = new OpenFrom(this);
        from.fields[Position.COLLECTIONS_MODE] = ALL_COLLECTIONS;
        from.fields[Position.COLLECTION_ID] = null;

        return from;
    }

    public final boolean isAllTopStories() {
        return ALL_TOP_STORIES.equals(fields[Position.COLLECTIONS_MODE]);
    }

    public final OpenFrom withTopStories() {
        final OpenFrom from = new OpenFrom(this);
        from.fields[Position.SECTION] = TOP_STORIES;

        return from;
    }

    public final OpenFrom withCollections() {
        final OpenFrom from = new OpenFrom(this);
        from.fields[Position.SECTION] = COLLECTIONS;

        return from;
    }

    /**
     * Sets the collection mode and its id together, whereas withId changes only the id and keeps
     * the mode already there.
     */
    public final OpenFrom withCollection(final String collectionId) {
        final OpenFrom from = new OpenFrom(this);
        from.fields[Position.COLLECTIONS_MODE] = COLLECTION;
        from.fields[Position.COLLECTION_ID] = collectionId;

        return from;
    }

    public final OpenFrom withId(final String id) {
        final OpenFrom from = new OpenFrom(this);
        from.fields[Position.COLLECTION_ID] = id;

        return from;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(fields);
    }

    /**
     * Restores the array written by writeToParcel with its length as it was, so a parcelled
     * instance keeps whatever size it had.
     */
    private OpenFrom(Parcel in) {
        fields = in.createStringArray();
    }

    /**
     * Assign extra information of section.
     *
     * @param extra extra information of section
     *
     * @return new OpenFrom with extra arguments which you provide.
     */
    public final OpenFrom withExtra(final String extra) {
        final OpenFrom from = new OpenFrom(this);
        from.fields[Position.EXTRA] = extra;

        return from;
    }
}
