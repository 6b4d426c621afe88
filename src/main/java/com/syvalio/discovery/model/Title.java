/*
 * Holds a title's per-user state on top of the catalogue fields inherited from TitleJson:
 * subscription type, the auto-download and opened flags, and the favorite state. Instances come
 * from JSON, a database cursor or a parcel. createContentValues writes the combined fields back as
 * one row, while the static setters update a single column of a stored title through the content
 * resolver without touching any instance. Favorite changes use the FavoritedState enum;
 * toggleFavorite sets its pending states, and its favorite check also depends on whether the user
 * is logged in.
 */
package com.syvalio.discovery.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.metrics.AutoDownloadEventData;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.provider.IssueContract;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Title extends TitleJson implements Parcelable, Serializable {

    /**
     * Shared by all instances; getTitlesBeingRemoved reads it under the class lock and returns a
     * copy, so callers neither see later changes nor can alter the shared set.
     */
    private static Set<Long> titleIdsBeingRemoved = new HashSet<>();

    private SubscriptionType subscriptionType;
    private boolean isAutoDownload;
    private boolean wasOpened;
    private FavoritedState favorite;

    public Title(String titleNkc) {
        super(titleNkc);
    }

    public Title(JSONObject jsonTitle) throws JSONException {
        super(jsonTitle);
    }

    public Title(Cursor cursor) {
        // Reads the row id from the _id column and delegates to the id-taking constructor, which
        // fills the inherited fields and then this class's own state.
        this(cursor.getInt(cursor.getColumnIndex(TitleTable.Columns._id.name())), cursor);
    }

    public Title(long titleId, Cursor cursor) {
        super(titleId, cursor);
        initFromCursor(cursor);
    }

    private void initFromCursor(Cursor cursor) {
        isAutoDownload = cursor.getInt(cursor.getColumnIndex(TitleTable.Columns.is_auto_download.name())) != 0;
        wasOpened = cursor.getInt(cursor.getColumnIndex(TitleTable.Columns.opened.name())) != 0;

        String subscriptionType = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.subscription_type.name()));
        // An empty or null value leaves the field null; a non-empty value must match a
        // SubscriptionType constant name exactly, or valueOf throws IllegalArgumentException.
        if (!TextUtils.isEmpty(subscriptionType)) {
            this.subscriptionType = SubscriptionType.valueOf(subscriptionType);
        }

        // A missing favorite column value means the title is not a favorite.
        String favoriteString = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.favorite.name()));
        if (!TextUtils.isEmpty(favoriteString)) {
            this.favorite = FavoritedState.valueOf(favoriteString);
        } else {
            this.favorite = FavoritedState.NOT_FAVORITE;
        }
    }

    public ContentValues createContentValues() {
        final ContentValues values = super.createTitleContentValues();
        values.put(IssueContract.Title.isAutoDownload, isAutoDownload);
        values.put(IssueContract.Title.opened, wasOpened);
        // Favorite and subscription type are stored by enum name, and their keys are left out of
        // the values entirely when null rather than written as null.
        if (favorite != null) {
            values.put(IssueContract.Title.favorite, favorite.name());
        }
        if (subscriptionType != null) {
            values.put(IssueContract.Title.subscriptionType, subscriptionType.name());
        }
        return values;
    }

    /**
     * Updates only the auto-download column of the title's row through its content URI; a Title
     * already loaded keeps its old isAutoDownload value until it is read again.
     */
    public static void setAutoDownload(long titleId, boolean isAutoDownload) {
        final ContentResolver resolver = NimApplication.getInstance().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(IssueContract.Title.isAutoDownload, isAutoDownload);
        resolver.update(IssueContract.titleUri(titleId), values, null, null);
    }

    public static void setWasOpened(long titleId, boolean wasOpened) {
        final ContentResolver resolver = NimApplication.getInstance().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(IssueContract.Title.opened, wasOpened);
        resolver.update(IssueContract.titleUri(titleId), values, null, null);
    }

    public boolean wasOpened() {
        return wasOpened;
    }

    public boolean isAutoDownload() {
        return isAutoDownload;
    }

    public boolean getIsFavorite() {
        // Null counts as not favorite; otherwise the enum decides, which also requires the user to
        // be logged in.
        return favorite != null && favorite.isFavorite();
    }

    public FavoritedState getFavorite() {
        return favorite;
    }

    public void toggleFavorite() {
        // Flips to a pending state based on the current effective status: FAVORITE or
        // FAVORITE_PENDING while logged in becomes UNFAVORITE_PENDING, while null, NOT_FAVORITE,
        // UNFAVORITE_PENDING, or any state while logged out becomes FAVORITE_PENDING.
        if (favorite != null && favorite.isFavorite()) {
            favorite = FavoritedState.UNFAVORITE_PENDING;
        } else {
            favorite = FavoritedState.FAVORITE_PENDING;
        }
    }

    public void setFavorite(FavoritedState favorite) {
        this.favorite = favorite;
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public static synchronized Set<Long> getTitlesBeingRemoved() {
        return new HashSet<>(titleIdsBeingRemoved);
    }

    @Override
    public String toString() {
        return String.format("Title [ %6d : %s ]", getTitleId(), getName());
    }

    /**
     * Send a metrics event for saving the auto-download settings of titles
     *
     * @param setFrom the view that is the source of the action
     */
    public static void sendAutoDownloadMetrics(AutoDownloadEventData.From setFrom) {
        // The ids come from the entitlement database at send time, not from any Title in memory,
        // and are joined with commas.
        final String joinedTitleIds =
                TextUtils.join(",", EntitlementDatabase.getInstance().getAutoDownloadTitleIds());

        final UserAnalytics userAnalytics = UserAnalytics.getInstance();
        // The payload is built by string formatting, not by a JSON library: ids 12 and 34 with a
        // From constant named X give {"label":"12,34","setFrom":"X"}.
        userAnalytics.sendEvent(
                UserAction.AUTODL_SETTINGS_SAVE,
                String.format("{\"label\":\"%s\",\"setFrom\":\"%s\"}",
                        joinedTitleIds,
                        setFrom.name()
                )
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the order in which Title(Parcel) reads them. Enums are
        // written as ordinals, with -1 standing for null, so reordering the SubscriptionType or
        // FavoritedState constants changes how a parcel decodes.
        dest.writeInt(this.subscriptionType == null ? -1 : this.subscriptionType.ordinal());
        dest.writeByte(this.isAutoDownload ? (byte) 1 : (byte) 0);
        dest.writeByte(this.wasOpened ? (byte) 1 : (byte) 0);
        dest.writeInt(this.favorite != null ? this.favorite.ordinal() : -1);
        // The inherited TitleJson fields follow this class's own fields; TitleJson is not
        // Parcelable, so each of its fields is written here one by one.
        dest.writeLong(this.titleId);
        dest.writeString(this.titleName);
        dest.writeString(this.titleNkc);
        dest.writeLong(this.latestIssueId);
        dest.writeString(this.imageResourceBase);
        dest.writeString(this.coverSortDate);
        dest.writeString(this.coverDate);
        dest.writeString(this.coverDateFormat);
        dest.writeString(this.goLiveDate);
        dest.writeString(this.deliveryFrequency);
    }

    public static final Parcelable.Creator<Title> CREATOR = new Parcelable.Creator<Title>() {
        @Override
        public Title createFromParcel(Parcel source) {
            return new Title(source);
        }

        @Override
        public Title[] newArray(int size) {
            return new Title[size];
        }
    };

    private Title(Parcel in) {
        // Reads in exactly the write order; -1 restores null, and any other value indexes into
        // that enum's values().
        int tmpSubscriptionType = in.readInt();
        this.subscriptionType = tmpSubscriptionType == -1 ? null : SubscriptionType.values()[tmpSubscriptionType];
        this.isAutoDownload = in.readByte() != 0;
        this.wasOpened = in.readByte() != 0;
        int tmpFavorite = in.readInt();
        this.favorite = tmpFavorite == -1 ? null : FavoritedState.values()[tmpFavorite];
        this.titleId = in.readLong();
        this.titleName = in.readString();
        this.titleNkc = in.readString();
        this.latestIssueId = in.readLong();
        this.imageResourceBase = in.readString();
        this.coverSortDate = in.readString();
        this.coverDate = in.readString();
        this.coverDateFormat = in.readString();
        this.goLiveDate = in.readString();
        this.deliveryFrequency = in.readString();
    }

    public enum SubscriptionType {
        UNLIMITED_PREMIUM,
        UNLIMITED_BASIC
    }

    public enum FavoritedState {
        NOT_FAVORITE,
        FAVORITE,
        FAVORITE_PENDING,
        UNFAVORITE_PENDING;

        public final boolean isFavorite() {
            // Only FAVORITE and FAVORITE_PENDING count, and only while logged in; a logged-out
            // user sees every state as not favorite.
            return NimApplication.isLoggedIn() && (this == FAVORITE || this == FAVORITE_PENDING);
        }
    }

}
