/*
 * Tracks each container's download and reading status in the content_status SQLite table. Most
 * measures are kept twice, once for the ETV presentation class and once for every other class.
 * Static methods change single columns through EntitlementDatabase and return Observables: they
 * add to a value, set it, or update the row and insert it if missing. Instances built from a
 * cursor or a Parcel answer progress and state questions from their own fields. Writes tell
 * listeners through content resolver URIs or a NotifyLibraryOfChangeEvent posted on the main
 * thread.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.api.response.MetablockFileResponse;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.CursorDecoder;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.provider.IssueContract;
import com.squareup.sqlbrite2.BriteDatabase;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import timber.log.Timber;

/**
 * Data model for a table of same name
 */
public class ContentStatus implements Parcelable {
    /**
     * Scale for getNormalizedProgress. The four weighted fractions are multiplied by this and
     * truncated to an int, so full progress comes out near 1000.
     */
    public static final int PROGRESS_MAX = 1000;
    /**
     * The four V4 weights add up to 1.0: 0.6 for bytes, 0.2 for preview images, 0.19 for metadata
     * and 0.01 for the metablock. Changing one means rebalancing the others, or progress will no
     * longer end near PROGRESS_MAX.
     */
    private static final double CONTENT_PROGRESS_FRACTION_V4 = 0.6000000000000001; // bytes downloaded
    private static final double PREVIEW_IMAGE_FRACTION_V4 = 0.2; // preview images downloaded
    private static final double LAYOUT_FRACTION_V4 = 0.19; // metadata downloaded
    private static final double METABLOCK_FRACTION_V4 = 0.01; // metablock fetched
    /**
     * Each measure below has an unsuffixed field, used for every presentation class but ETV, and
     * an Etv twin, used only when the class is PresentationClass.ETV.
     */
    private boolean hasMetablock;
    private boolean hasMetablockEtv;
    private String containerId;
    private int totalArchiveSize;
    private int totalArchiveSizeEtv;
    private int downloadedSize;
    private int downloadedSizeEtv;
    private int totalPreviewImageCount;
    private int totalPreviewImageCountEtv;
    private int metaDataDownloaded;
    private int metaDataDownloadedEtv;
    private int totalMetaDataSize;
    private int totalMetaDataSizeEtv;
    private int downloadedPreviewImageCount;
    private int downloadedPreviewImageCountEtv;
    private long lastOpenedDate;
    /**
     * Starts at UNKNOWN so that a row whose state column is empty still yields a non-null state.
     * The Parcel constructor can still set null.
     */
    private State state = State.UNKNOWN;
    private State stateEtv = State.UNKNOWN;
    private long lastUpdated;
    private int lastPageViewed;
    /**
     * When this is empty or equals the external storage path, the content counts as local. Any
     * other value makes hasProgress false, makes getState report GONE and makes
     * getNormalizedProgress count nothing but the metablock.
     */
    private String storageLocation;
    private boolean supportsEtv = false;
    private boolean supportsResponsive = false;
    private PresentationClass primaryPresentationClass;

    /*
     * Create a new empty content status, for inserting into the database.
     */
    public ContentStatus(String containerId) {
        // Only the id is set; every counter stays 0, every flag false and both states UNKNOWN
        // until the row is written.
        this.containerId = containerId;
    }

    /*
    * Create a new content status, with values from a Sqlite cursor
    */
    public ContentStatus(Cursor cursor) {
        // Reads one row. The cursor must already be positioned on it, since no move is made here.
        hasMetablock = DbUtil.getBoolean(cursor, ContentStatusTable.Columns.has_metablock.name());
        hasMetablockEtv = DbUtil.getBoolean(cursor, ContentStatusTable.Columns.has_metablock_etv.name());
        // container_id is read only when the cursor has that column, so projections without it
        // leave the id null.
        if (cursor.getColumnIndex(ContentStatusTable.Columns.container_id.name()) >= 0) {
            containerId = DbUtil.getString(cursor, ContentStatusTable.Columns.container_id.name());
        }
        downloadedSize = cursor.getInt(cursor.getColumnIndex(ContentStatusTable.Columns.downloaded_size.name()));
        downloadedSizeEtv = cursor.getInt(cursor.getColumnIndex(ContentStatusTable.Columns.downloaded_size_etv.name()));
        totalPreviewImageCount = cursor.getInt(cursor.getColumnIndex(ContentStatusTable.Columns.total_preview_image_count.name()));
        lastUpdated = DbUtil.getLong(cursor, ContentStatusTable.Columns.updated.name());
        totalPreviewImageCountEtv = cursor.getInt(cursor.getColumnIndex(ContentStatusTable.Columns.total_preview_image_count_etv.name()));
        totalArchiveSize = DbUtil.getInt(cursor, ContentStatusTable.Columns.total_archive_size.name());
        totalArchiveSizeEtv = DbUtil.getInt(cursor, ContentStatusTable.Columns.total_archive_size_etv.name());
        totalMetaDataSize = DbUtil.getInt(cursor, ContentStatusTable.Columns.total_meta_data_size.name());
        totalMetaDataSizeEtv = DbUtil.getInt(cursor, ContentStatusTable.Columns.total_meta_data_size_etv.name());
        downloadedPreviewImageCount = DbUtil.getInt(cursor, ContentStatusTable.Columns.downloaded_preview_image_count.name());
        downloadedPreviewImageCountEtv = DbUtil.getInt(cursor, ContentStatusTable.Columns.downloaded_preview_image_count_etv.name());
        metaDataDownloaded = DbUtil.getInt(cursor, ContentStatusTable.Columns.meta_data_downloaded.name());
        metaDataDownloadedEtv = DbUtil.getInt(cursor, ContentStatusTable.Columns.meta_data_downloaded_etv.name());
        lastPageViewed = DbUtil.getInt(cursor, ContentStatusTable.Columns.lastPageViewed.name());
        lastOpenedDate = DbUtil.getLong(cursor, ContentStatusTable.Columns.last_opened_date.name());
        storageLocation = DbUtil.getString(cursor, ContentStatusTable.Columns.storage_location.name());
        supportsEtv = DbUtil.getBoolean(cursor, ContentStatusTable.Columns.supports_etv.name());
        supportsResponsive = DbUtil.getBoolean(cursor, ContentStatusTable.Columns.supports_responsive.name());

        String presentationClass = DbUtil.getString(cursor, ContentStatusTable.Columns.primary_presentation_class.name());
        // PresentationClass.valueOf throws on a name that is not a constant, so a stored name must
        // match an enum constant exactly.
        primaryPresentationClass = presentationClass == null ? null : PresentationClass.valueOf(presentationClass);

        String status = DbUtil.getString(cursor, ContentStatusTable.Columns.state.name());
        // Empty or null state text keeps the UNKNOWN default; any other text must be an exact
        // State constant name, or valueOf throws.
        if (!TextUtils.isEmpty(status)) {
            state = State.valueOf(status);
        }
        String statusEtv = DbUtil.getString(cursor, ContentStatusTable.Columns.state_etv.name());
        if (!TextUtils.isEmpty(statusEtv)) {
            stateEtv = State.valueOf(statusEtv);
        }
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which must read fields in the
     * same order writeToParcel writes them.
     */
    public static final Creator<ContentStatus> CREATOR = new Creator<ContentStatus>() {
        @Override
        public ContentStatus createFromParcel(Parcel in) {
            return new ContentStatus(in);
        }

        @Override
        public ContentStatus[] newArray(int size) {
            return new ContentStatus[size];
        }
    };

    /*
     * Create from an existing parcel
     */
    private ContentStatus(Parcel in) {
        // The read order mirrors writeToParcel field by field. Inserting or moving a field on one
        // side only shifts every later value.
        hasMetablock = in.readByte() != 0;
        hasMetablockEtv = in.readByte() != 0;
        containerId = in.readString();
        totalArchiveSize = in.readInt();
        totalArchiveSizeEtv = in.readInt();
        downloadedSize = in.readInt();
        downloadedSizeEtv = in.readInt();
        totalPreviewImageCount = in.readInt();
        totalPreviewImageCountEtv = in.readInt();
        metaDataDownloaded = in.readInt();
        metaDataDownloadedEtv = in.readInt();
        totalMetaDataSize = in.readInt();
        totalMetaDataSizeEtv = in.readInt();
        downloadedPreviewImageCount = in.readInt();
        downloadedPreviewImageCountEtv = in.readInt();
        lastOpenedDate = in.readLong();
        int ordinal = in.readInt();
        // -1 marks a null state. Any other value indexes State.values(), so it depends on the
        // enum's declaration order.
        state = ordinal == -1 ? null : State.values()[ordinal];
        ordinal = in.readInt();
        stateEtv = ordinal == -1 ? null : State.values()[ordinal];
        lastUpdated = in.readLong();
        lastPageViewed = in.readInt();
        storageLocation = in.readString();
        // The booleans here travel as ints, while the two metablock flags above travel as bytes;
        // each side must use the same width.
        supportsEtv = in.readInt() != 0;
        supportsResponsive = in.readInt() != 0;
        ordinal = in.readInt();
        primaryPresentationClass = ordinal == -1 ? null : PresentationClass.values()[ordinal];
    }

    /*
     * Decodes a single Sqlite cursor into an instance
     */
    private static CursorDecoder<ContentStatus> decoder = new CursorDecoder<ContentStatus>() {
        @Override
        public ContentStatus oneFromCursor(Cursor cursor) {
            return new ContentStatus(cursor);
        }
    };

    /*
     * Where clause for making queries by id
     */
    private final static String WHERE_BY_ID = ContentStatusTable.Columns.container_id.name() + "=?";

    static ContentStatus oneFromCursor(Cursor cursor) {
        return decoder.oneFromCursor(cursor);
    }

    /*
     * Fetch by id
     */
    public static Observable<ContentStatus> getById(String containerId) {
        // The containerId is bound to the ? of WHERE_BY_ID, not concatenated into the SQL.
        String query = "SELECT * FROM content_status WHERE " + WHERE_BY_ID;
        // The table name is passed together with the query so the database helper can tie the
        // Observable to content_status.
        return EntitlementDatabase.getInstance().queryObservable(decoder, "content_status", query, containerId);
    }

    public static ContentStatus getByIdSynchronous(String containerId) {
        String query = "SELECT * FROM content_status WHERE " + WHERE_BY_ID;
        EntitlementDatabase instance = EntitlementDatabase.getInstance();
        // Runs the query on the calling thread and hands the cursor to the decoder to reduce it to
        // one instance.
        return decoder.toSingle(instance.briteDatabase.query(query, containerId));
    }

    /**
     * Adds byteIncrement to the downloaded-size column for the class through an UPDATE. If no row
     * exists for the id, nothing changes.
     */
    public static Observable<Integer> addProgress(String containerId, PresentationClass presentationClass, long byteIncrement) {
        return addProgressGeneric(containerId, ContentStatusTable.Columns.downloadedSizeColumn(presentationClass).name(), byteIncrement);
    }

    /**
     * Adds imageCount to the class's downloaded preview image count, with the same update-only
     * behaviour as addProgress.
     */
    public static Observable<Integer> addPreviewImageProgress(String containerId, PresentationClass presentationClass, int imageCount) {
        return addProgressGeneric(containerId, ContentStatusTable.Columns.downloadedPreviewImageCountColumn(presentationClass).name(), imageCount);
    }

    /**
     * Goes through setProgressGeneric, so metadataCount becomes the stored value, replacing the
     * old one rather than adding to it, and the row is created if missing.
     */
    public static Observable<Integer> addMetadataProgress(String containerId, PresentationClass presentationClass, int metadataCount) {
        return setProgressGeneric(containerId, ContentStatusTable.Columns.metaDataDownloadedColumn(presentationClass).name(), metadataCount);
    }

    /**
     * Stores an absolute byte count for the class. It updates first and inserts only if no row was
     * touched.
     */
    public static Observable<Integer> setDownloadedSize(final String containerId, final PresentationClass presentationClass, final int size) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(ContentStatusTable.Columns.downloadedSizeColumn(presentationClass).name(), size);
        // The same ContentValues object is reused by the insert inside map, which is why it is
        // captured as final.
        return EntitlementDatabase.getInstance().updateObservable("content_status", contentValues, ContentStatusTable.Columns.container_id.name() + "=?", containerId)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer status) {
                        // An update result of 0 means no row matched the id. Adding container_id
                        // then turns the values into a complete new row holding just the size.
                        if (status == 0) {
                            // No row existed, create the initial size with the contentValues
                            contentValues.put(ContentStatusTable.Columns.container_id.name(), containerId);

                            EntitlementDatabase.getInstance().briteDatabase
                                    .insert("content_status", contentValues, SQLiteDatabase.CONFLICT_NONE);
                        }

                        // The progress Uri is notified whether the row was updated or inserted.
                        Timber.d("setDownloadedSize notifyProgress %s size %d", containerId, size);
                        notifyProgress(containerId);
                        return status;
                    }
                });
    }

    /**
     * Sets the class's total archive size from the archive_state table rather than from a passed
     * value.
     */
    public static Observable<Integer> setTotalArchiveSize(final String containerId, final PresentationClass
            presentationClass) {

        // Sums compressed_size over the container's archive_state rows with prefetch=0. For rows
        // of 100 and 250 plus a prefetch row of 40, it stores 350. With no matching rows, SQL SUM
        // gives NULL. Only an existing content_status row is updated.
        String rawQuery = "UPDATE content_status SET " + ContentStatusTable.Columns
                .totalArchiveSizeColumn(presentationClass) + "=" +
                "(SELECT SUM(" + ArchiveStateTable.Columns.compressed_size + ") FROM archive_state"
                        + " WHERE " + ArchiveStateTable.Columns.container_id + "=?" +
                " AND " + ArchiveStateTable.Columns.prefetch + "=0) WHERE " +
                ArchiveStateTable.Columns.container_id + "=?";

        // containerId is bound twice, once for the sub-query and once for the outer WHERE, in that
        // order.
        return EntitlementDatabase.getInstance().executeObservable("content_status", rawQuery,
                containerId, containerId);
    }

    /**
     * Writes the class's metadata total through updateOrInsertOne, so the row is created if needed
     * and library listeners are told.
     */
    public static Observable<Integer> setTotalMetadataSize(final String containerId, final PresentationClass presentationClass, final int size) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(ContentStatusTable.Columns.totalMetaDataSizeColumn(presentationClass).name(), size);
        return updateOrInsertOne(containerId, contentValues);
    }

    /**
     * Same update-or-insert path as setTotalMetadataSize, for the class's total preview image
     * count.
     */
    public static Observable<Integer> setTotalPreviewImageCount(final String containerId, final
    PresentationClass presentationClass,
                                                                final int size) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(ContentStatusTable.Columns.totalPreviewImageCountColumn(presentationClass).name(), size);
        return updateOrInsertOne(containerId, contentValues);
    }

    /**
     * Stores the state name, not its ordinal, so the cursor constructor can read it back with
     * State.valueOf.
     */
    public static Observable<Integer> setState(final String containerId, final PresentationClass presentationClass, final State state) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(ContentStatusTable.Columns.stateColumn(presentationClass).name(), state.name());
        return updateOrInsertOne(containerId, contentValues);
    }

    /**
     * Test if all the archive states are marked ready.
     */
    public static Observable<Boolean> testContainerCompletion(final String containerId, final PresentationClass presentationClass) {
        // Runs both counts and any state write on the subscribing thread. Each subscription emits
        // one boolean and never calls onComplete.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                // Two COUNT queries, one over all archive rows of the container and one over rows
                // in the READY state.
                long allArchivesCount = getAllArchivesCount(containerId);
                long archivesReadyCount = getAllArchivesCount(containerId, true);
                ContentValues values = new ContentValues();
                // Equal counts mark the class COMPLETE, including the case with no archive rows,
                // where both counts are 0.
                if (allArchivesCount == archivesReadyCount) {
                    //Success! We can flip the state to "Complete".
                    values.put(ContentStatusTable.Columns.stateColumn(presentationClass).name(), State.COMPLETE.name());
                    EntitlementDatabase.getInstance().briteDatabase.update("content_status", values, WHERE_BY_ID, containerId);
                    emitter.onNext(true);
                    return;
                }
                Timber.e("Completion issue: testIssueCompletion failed to update issue %s, total " +
                                "archives " +
                                "%d, " +
                                "ready:%d",
                        containerId, allArchivesCount, archivesReadyCount);
                // Counts differ here. If no archive is ready, the class is set to GONE; a partly
                // ready container keeps its stored state.
                if (archivesReadyCount == 0) {
                    values.put(ContentStatusTable.Columns.stateColumn(presentationClass).name(), State.GONE.name());
                    EntitlementDatabase.getInstance().briteDatabase.update("content_status", values, ContentStatusTable.Columns.container_id.name() +
                            "=?", containerId);
                }
                emitter.onNext(false);
            }
        });
    }

    /**
     * Count of every archive_state row for the container, whatever its state.
     */
    private static long getAllArchivesCount(String containerId) {
        return getAllArchivesCount(containerId, false);
    }

    /**
     * With readyOnly, the READY value is appended into the SQL text, while the container id stays
     * a bound parameter. It returns 0 when the cursor is null or empty.
     */
    private static long getAllArchivesCount(String containerId, boolean readyOnly) {
        long count = 0;
        Cursor cursor = null;
        try {
            BriteDatabase db = EntitlementDatabase.getInstance().briteDatabase;
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT COUNT(*) FROM ")
                    .append("archive_state")
                    .append(" WHERE ")
                    .append(ArchiveStateTable.Columns.container_id.name())
                    .append("=?");
            if (readyOnly) {
                sb.append(" and ")
                        .append(ArchiveStateTable.Columns.state.name())
                        .append("=")
                        .append(ArchiveState.READY.value);
            }

            cursor = db.query(sb.toString(), containerId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getLong(0);
                }
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds an in-place increment. For column c and increment 4096 it gives "UPDATE
     * content_status SET c=c+4096 WHERE container_id=?". The container id is bound later by the
     * caller, not placed in the text.
     */
    private static String buildAddProgressQuery(String containerId, String column, long increment) {
        // Not a general solution for arbitrary values nor immune to SQL injection attack,
        // but it works well for this use case
        return "UPDATE content_status SET " + column + "=" + column + "+" + increment + " WHERE " + ContentStatusTable.Columns.container_id.name() + "=?";
    }

    /**
     * Because it runs an UPDATE only, increments for an id with no row affect 0 rows and are
     * dropped.
     */
    private static Observable<Integer> addProgressGeneric(final String containerId, final String column, long increment) {
        String query = buildAddProgressQuery(containerId, column, increment);
        return EntitlementDatabase.getInstance().executeObservable("content_status", query, containerId);
    }

    /**
     * Unlike addProgressGeneric, this sets the column to the given value and upserts, so the row
     * exists afterwards.
     */
    private static Observable<Integer> setProgressGeneric(final String containerId, final String column, int increment) {
        ContentValues cv = new ContentValues();
        cv.put(column, increment);
        // UpdateOrInsert to ensure that a record exists for this id
        cv.put(ContentStatusTable.Columns.container_id.name(), containerId);
        return EntitlementDatabase.getInstance().upsertObservable("content_status", cv, ContentStatusTable.Columns.container_id.name() + "=?", containerId);
    }

    /*
     * Updates with the given contentValues or inserts a new row
     */
    private static Observable<Integer> updateOrInsertOne(String containerId, ContentValues contentValues) {
        // Always passes true for notify.
        return updateOrInsertOne(containerId, contentValues, true);
    }

    /*
     * Updates with the given content values or inserts a new row
     */
    private static Observable<Integer> updateOrInsertOne(String containerId, ContentValues contentValues, final boolean notify) {
        // ensure that the containerId is either updated or inserted
        contentValues.put(ContentStatusTable.Columns.container_id.name(), containerId);
        // The table change is reported to the library only when the upsert reports more than 0
        // affected rows.
        return EntitlementDatabase.getInstance().upsertObservable("content_status", contentValues, ContentStatusTable.Columns.container_id.name() + "=?", containerId).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer status) {
                if (status > 0) {
                    Events.postOnMainThread(new NotifyLibraryOfChangeEvent());
                }
                return status;
            }
        });
    }

    /*
     * Update this item with the given contentValues
     */
    private Observable<Integer> updateOne(final ContentValues contentValues) {
        // Update only: if the row is missing, nothing is written and no listener is told.
        return EntitlementDatabase.getInstance().updateObservable("content_status", contentValues, ContentStatusTable.Columns.container_id.name() + "=?", containerId);
    }

    /**
     * The in-memory page changes at once; the database write happens through the returned
     * Observable.
     */
    public Observable<Integer> setLastPageViewed(int page) {
        this.lastPageViewed = page;
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContentStatusTable.Columns.lastPageViewed.name(), page);
        return updateOne(contentValues);
    }

    /**
     * The current time in milliseconds becomes both the field and the stored value. Any value
     * above 0 makes isRead true.
     */
    public Observable<Integer> setLastOpenedDate() {
        this.lastOpenedDate = System.currentTimeMillis();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContentStatusTable.Columns.last_opened_date.name(), lastOpenedDate);
        // The issue and title Uris are notified after the update, whatever row count it returns.
        return updateOne(contentValues).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer status) {
                notifyTitleAndIssueChange(containerId);
                return status;
            }
        });
    }

    /**
     * Changes only the in-memory field and the Storage product key. The content_status row is not
     * written here.
     */
    public void setStorageLocation(Container container, PresentationClass presentationClass, String storageLocation) {
        this.storageLocation = storageLocation;
        Storage.getStorageFor(container, presentationClass).setProductKey(storageLocation);
    }

    boolean supportsEtv() {
        return supportsEtv;
    }

    public boolean supportsResponsive() {
        return supportsResponsive;
    }

    /**
     * Depends on lastOpenedDate being 0 until setLastOpenedDate runs.
     */
    public boolean isRead() {
        return lastOpenedDate > 0;
    }

    /**
     * False when the metablock flag for the class is not set; ETV uses the ETV flag, every other
     * class the default flag. Otherwise true only when the content is local, meaning an empty
     * storage location or the external storage path.
     */
    public boolean hasProgress(PresentationClass presentationClass) {
        if (presentationClass == PresentationClass.ETV) {
            if (!hasMetablockEtv) {
                return false;
            }
        } else {
            if (!hasMetablock) {
                return false;
            }
        }
        return TextUtils.isEmpty(storageLocation) || Storage.getExternalStoragePath().equals(storageLocation);
    }

    /**
     * Returns the normalized download progress, with a maximum of {@link #PROGRESS_MAX}.
     */
    public int getNormalizedProgress(boolean isMediathequeProduct, PresentationClass presentationClass) {

        // With no class given, ETV is chosen once its metablock exists; otherwise DFT is used.
        if (presentationClass == null) {
            if (hasMetablockEtv) {
                presentationClass = PresentationClass.ETV;
            } else {
                presentationClass = PresentationClass.DFT;
            }
        }

        double metaBlockPercentage;
        if (presentationClass == PresentationClass.ETV) {
            metaBlockPercentage = hasMetablockEtv ? 1.0 : 0.0;
        } else {
            metaBlockPercentage = hasMetablock ? 1.0 : 0.0;
        }

        double fileSizePercent;
        double previewCompletePercent;
        double metaDataDownloadPercentage;

        // Each ratio is 0 when its total is 0 or below, so missing totals never divide by zero.
        // Mediatheque products count metadata as fully done.
        if (TextUtils.isEmpty(storageLocation) || Storage.getExternalStoragePath().equals(storageLocation)) {
            if (presentationClass == PresentationClass.ETV) {
                metaDataDownloadPercentage = isMediathequeProduct ? 1 : totalMetaDataSizeEtv <= 0 ? 0 :
                        metaDataDownloadedEtv / (double) totalMetaDataSizeEtv;
                fileSizePercent = totalArchiveSizeEtv <= 0 ? 0 : downloadedSizeEtv / (double)
                        totalArchiveSizeEtv;
                previewCompletePercent = totalPreviewImageCountEtv <= 0 ? 0 : downloadedPreviewImageCountEtv /
                        (double) totalPreviewImageCountEtv;
            } else {
                metaDataDownloadPercentage = isMediathequeProduct ? 1 : totalMetaDataSize <= 0 ? 0 :
                        metaDataDownloaded / (double) totalMetaDataSize;
                fileSizePercent = totalArchiveSize <= 0 ? 0 : downloadedSize / (double) totalArchiveSize;
                previewCompletePercent = totalPreviewImageCount <= 0 ? 0 : downloadedPreviewImageCount /
                        (double) totalPreviewImageCount;
            }
        } else {
            fileSizePercent = 0;
            previewCompletePercent = 0;
            metaDataDownloadPercentage = 0;
            // content is stored at another location, so nothing counts as downloaded here
        }

        // Example for DFT with metablock present, metadata 50/100, bytes 300/1000 and previews
        // 2/4: (0.01 + 0.2*0.5 + 0.19*0.5 + 0.6*0.3) * 1000 = 385. The cast drops the fraction.
        double overallProgress = (0.01 * metaBlockPercentage + PREVIEW_IMAGE_FRACTION_V4 *
                previewCompletePercent
                + LAYOUT_FRACTION_V4 * metaDataDownloadPercentage +
                CONTENT_PROGRESS_FRACTION_V4 * fileSizePercent) * PROGRESS_MAX;
        return (int) overallProgress;
    }

    /**
     * The metablock flag follows primaryPresentationClass, while supports flags come from what the
     * metablock result says it supports.
     */
    Observable<Integer> updateForMetablock(MetablockFileResponse metablockFile, PresentationClass contentType, PresentationClass primaryPresentationClass) {
        if (primaryPresentationClass== PresentationClass.ETV)
            hasMetablockEtv= true;
        else
            hasMetablock=true;
        supportsEtv = metablockFile.result.supportsPresentationClass(PresentationClass.ETV);
        supportsResponsive = metablockFile.result.supportsPresentationClass(PresentationClass.RESPONSIVE);
        // The stored primary class changes only when the content type differs from it. Otherwise
        // the field's previous value, possibly null, is written below.
        if (contentType!=primaryPresentationClass) {
            this.primaryPresentationClass = primaryPresentationClass;
        }
        ContentValues cv = new ContentValues();
        // Sets the metablock column for primaryPresentationClass to 1, along with the supports
        // flags and the primary class name, in one upsert.
        cv.put(ContentStatusTable.Columns.hasMetablockColumn(primaryPresentationClass).name(),1);
        cv.put(ContentStatusTable.Columns.supports_etv.name(),supportsEtv?1:0);
        cv.put(ContentStatusTable.Columns.supports_responsive.name(),supportsResponsive?1:0);
        cv.put(ContentStatusTable.Columns.primary_presentation_class.name(), this.primaryPresentationClass == null ? null : this.primaryPresentationClass.name());
        return updateOrInsertOne(containerId, cv);
    }

    /**
     * Updates the in-memory flag for the class (ETV or default), then upserts the matching column.
     */
    public Observable<Integer> setHasMetablock(boolean hasMetablock, PresentationClass presentationClass) {

        if (presentationClass == PresentationClass.ETV) {
            this.hasMetablockEtv = hasMetablock;
        } else {
            this.hasMetablock = hasMetablock;
        }

        ContentValues cv = new ContentValues();

        cv.put(ContentStatusTable.Columns.hasMetablockColumn(presentationClass).name(), hasMetablock);

        return updateOrInsertOne(containerId, cv);
    }

    public boolean hasMetablock(PresentationClass presentationClass) {
        return presentationClass == PresentationClass.ETV ? hasMetablockEtv : hasMetablock;
    }

    public boolean hasMetablock() {
        // True once either presentation class has its metablock.
        return hasMetablock || hasMetablockEtv;
    }

    public State getState() {
        // Content stored away from local storage reports GONE before the stored states are
        // consulted.
        if (!TextUtils.isEmpty(storageLocation) && !Storage.getExternalStoragePath().equals(storageLocation)) {
            return State.GONE;
        }
        // Combines both classes by priority. For example, ETV GONE and default PARTIAL give
        // PARTIAL.
        return State.maxState(stateEtv, state);
    }

    public State getState(PresentationClass presentationClass) {
        if (!TextUtils.isEmpty(storageLocation) && !Storage.getExternalStoragePath().equals(storageLocation)) {
            return State.GONE;
        }
        // Returns the raw stored state for one class, with no priority merge.
        return presentationClass == PresentationClass.ETV ? stateEtv : state;
    }

    public int getDownloadedSize(PresentationClass presentationClass) {
        return presentationClass == PresentationClass.ETV ? downloadedSizeEtv : downloadedSize;
    }

    public int getTotalDownloadedSize() {
        // Bytes downloaded for both presentation classes together.
        return downloadedSizeEtv + downloadedSize;
    }

    /**
     * The field changes immediately. The upsert runs in the background, and errors are only logged
     * at debug level.
     */
    public void setLastUpdated(long timestamp) {
        this.lastUpdated = timestamp;
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContentStatusTable.Columns.updated.name(), timestamp);
        // Update the last updated value, the result is ignored
        updateOrInsertOne(containerId, contentValues).subscribe(new DisposableObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) { }

                    @Override
                    public void onError(Throwable e) {
                        Timber.d(e);
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    public int getLastPageViewed() {
        return lastPageViewed;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public PresentationClass getPrimaryPresentationClass() {
        return primaryPresentationClass;
    }

    /**
     * Deletes the container's row. Issue and title listeners are told only when a row was removed,
     * and errors are ignored.
     */
    static void clearState(final String containerId) {
        final EntitlementDatabase entitlementDatabase = EntitlementDatabase.getInstance();
        entitlementDatabase.delete("content_status",
                ContentStatusTable.Columns.container_id.name() + "=?",
                containerId)
                .subscribe(new DisposableObserver<Integer>() {
                    @Override
                    public void onNext(Integer rowCount) {
                        if (rowCount > 0) {
                            notifyTitleAndIssueChange(containerId);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Zeroes progress counters and metablock flags and marks both states GONE. Archive totals,
     * storage location, page, opened date and supports flags stay as they are.
     */
    static void resetState(String containerId) {
        ContentValues cv = new ContentValues();
        cv.put(ContentStatusTable.Columns.has_metablock.name(), 0);
        cv.put(ContentStatusTable.Columns.has_metablock_etv.name(), 0);
        cv.put(ContentStatusTable.Columns.downloaded_size.name(), 0);
        cv.put(ContentStatusTable.Columns.downloaded_size_etv.name(), 0);
        cv.put(ContentStatusTable.Columns.meta_data_downloaded.name(), 0);
        cv.put(ContentStatusTable.Columns.meta_data_downloaded_etv.name(), 0);
        cv.put(ContentStatusTable.Columns.total_preview_image_count.name(), 0);
        cv.put(ContentStatusTable.Columns.total_preview_image_count_etv.name(), 0);
        cv.put(ContentStatusTable.Columns.downloaded_preview_image_count.name(), 0);
        cv.put(ContentStatusTable.Columns.downloaded_preview_image_count_etv.name(), 0);
        cv.put(ContentStatusTable.Columns.total_meta_data_size.name(), 0);
        cv.put(ContentStatusTable.Columns.total_meta_data_size_etv.name(), 0);
        cv.put(ContentStatusTable.Columns.state.name(), State.GONE.name());
        cv.put(ContentStatusTable.Columns.state_etv.name(), State.GONE.name());

        String query = ContentStatusTable.Columns.container_id + "=?";
        try {
            // Runs synchronously on the calling thread and does not insert a missing row. An
            // exception is logged, not thrown.
            EntitlementDatabase.getInstance().database.update("content_status", cv, query, new String[]{containerId});
        } catch (Exception e) {
            Timber.d(e, "Error resetting content status.");
        } finally {
            // Issue and title Uris are notified even when the update failed.
            notifyTitleAndIssueChange(containerId);
        }
    }

    /**
     * Both the issues Uri and the titles Uri change together, since one container's status affects
     * both lists.
     */
    private static void notifyTitleAndIssueChange(String containerId) {
        NimApplication.getInstance().getContentResolver().notifyChange(IssueContract.issuesUri, null);
        NimApplication.getInstance().getContentResolver().notifyChange(IssueContract.titlesUri, null);
    }

    /**
     * Builds the content values for all columns of this status
     */
    public ContentValues createContentValues() {
        // Covers every column except the archive totals, the last page viewed and the storage
        // location. state and stateEtv must be non-null, since name() is called on them.
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContentStatusTable.Columns.container_id.name(), containerId);
        contentValues.put(ContentStatusTable.Columns.has_metablock.name(), hasMetablock ? 1 : 0);
        contentValues.put(ContentStatusTable.Columns.has_metablock_etv.name(), hasMetablockEtv ? 1 : 0);
        contentValues.put(ContentStatusTable.Columns.downloaded_size.name(), downloadedSize);
        contentValues.put(ContentStatusTable.Columns.downloaded_size_etv.name(), downloadedSizeEtv);
        contentValues.put(ContentStatusTable.Columns.meta_data_downloaded.name(), metaDataDownloaded);
        contentValues.put(ContentStatusTable.Columns.meta_data_downloaded_etv.name(), metaDataDownloadedEtv);
        contentValues.put(ContentStatusTable.Columns.total_preview_image_count.name(), totalPreviewImageCount);
        contentValues.put(ContentStatusTable.Columns.total_preview_image_count_etv.name(), totalPreviewImageCountEtv);
        contentValues.put(ContentStatusTable.Columns.downloaded_preview_image_count.name(), downloadedPreviewImageCount);
        contentValues.put(ContentStatusTable.Columns.downloaded_preview_image_count_etv.name(), downloadedPreviewImageCountEtv);
        contentValues.put(ContentStatusTable.Columns.total_meta_data_size.name(), totalMetaDataSize);
        contentValues.put(ContentStatusTable.Columns.total_meta_data_size_etv.name(), totalMetaDataSizeEtv);
        contentValues.put(ContentStatusTable.Columns.state.name(), state.name());
        contentValues.put(ContentStatusTable.Columns.state_etv.name(), stateEtv.name());
        contentValues.put(ContentStatusTable.Columns.updated.name(), lastUpdated);
        contentValues.put(ContentStatusTable.Columns.last_opened_date.name(), lastOpenedDate);
        contentValues.put(ContentStatusTable.Columns.supports_etv.name(), supportsEtv ? 1 : 0);
        contentValues.put(ContentStatusTable.Columns.supports_responsive.name(), supportsResponsive ? 1 : 0);
        contentValues.put(ContentStatusTable.Columns.primary_presentation_class.name(), primaryPresentationClass == null ? null : primaryPresentationClass.name());
        return contentValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes one class's state synchronously with no insert and no notification, and leaves the
     * in-memory state fields unchanged.
     */
    public void setState(State state, PresentationClass presentationClass) {
        ContentValues values = new ContentValues();
        values.put(ContentStatusTable.Columns.stateColumn(presentationClass).name(), state.name());
        EntitlementDatabase.getInstance().database.update("content_status", values, WHERE_BY_ID, new String[]{containerId});
    }

    public String name() {
        // Table name, matching the literal used by the queries above.
        return "content_status";
    }

    /**
     * The states which a title can exist in.
     */
    public enum State {
        UNKNOWN,
        GONE,
        PARTIAL,
        COMPLETE,
        PROCESSING;

        /**
         * Priority is COMPLETE, then PARTIAL, PROCESSING, GONE, then UNKNOWN. Null counts as
         * UNKNOWN, so maxState(null, GONE) gives GONE.
         */
        public static State maxState(State first, State second) {
            if (first == COMPLETE || second == COMPLETE) {
                return COMPLETE;
            }
            if (first == PARTIAL || second == PARTIAL) {
                return PARTIAL;
            }
            if (first == PROCESSING || second == PROCESSING) {
                return PROCESSING;
            }
            if (first == GONE || second == GONE) {
                return GONE;
            }
            return UNKNOWN;
        }

    }

    /**
     * Notifies the per-container progress Uri, separate from the issue and title Uris.
     */
    public static void notifyProgress(final String containerId) {
        NimApplication.getInstance().getContentResolver().notifyChange(IssueContract.downloadProgressUriFor(containerId), null);
    }

    public int getNormalizedProgressMax() {
        return PROGRESS_MAX;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay identical to the Parcel constructor's read order.
        dest.writeByte((byte) (hasMetablock ? 1 : 0));
        dest.writeByte((byte) (hasMetablockEtv ? 1 : 0));
        dest.writeString(containerId);
        dest.writeInt(totalArchiveSize);
        dest.writeInt(totalArchiveSizeEtv);
        dest.writeInt(downloadedSize);
        dest.writeInt(downloadedSizeEtv);
        dest.writeInt(totalPreviewImageCount);
        dest.writeInt(totalPreviewImageCountEtv);
        dest.writeInt(metaDataDownloaded);
        dest.writeInt(metaDataDownloadedEtv);
        dest.writeInt(totalMetaDataSize);
        dest.writeInt(totalMetaDataSizeEtv);
        dest.writeInt(downloadedPreviewImageCount);
        dest.writeInt(downloadedPreviewImageCountEtv);
        dest.writeLong(lastOpenedDate);
        // Null enums are written as -1 so the reader can restore null instead of indexing
        // values().
        dest.writeInt(state == null ? -1 : state.ordinal());
        dest.writeInt(stateEtv == null ? -1 : stateEtv.ordinal());
        dest.writeLong(lastUpdated);
        dest.writeInt(lastPageViewed);
        dest.writeString(storageLocation);
        dest.writeInt(supportsEtv ? 1 : 0);
        dest.writeInt(supportsResponsive ? 1 : 0);
        dest.writeInt(primaryPresentationClass != null ? primaryPresentationClass.ordinal():-1);
    }
}
