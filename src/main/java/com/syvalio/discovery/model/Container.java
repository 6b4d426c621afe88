/*
 * Base for downloadable containers: it holds a ContentStatus and a lazily built metablock parser,
 * and subclasses supply ids, URLs, storage and metablock downloads. Static helpers dispatch on the
 * integer container type: getContainerAsync loads an Issue through the content resolver or a
 * standalone article or page through StandaloneArticleDao, and delete routes to Issue.delete or
 * StandaloneArticle.delete. hasMetablock checks the status flag against the storage temp
 * directory, and clearArchives marks archives MISSING and resets the content_status row. Only the
 * content status is parcelled; the parser and download command are transient.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.loader.v4.InterimModel;
import com.syvalio.discovery.content.loader.v4.V4MetablockParser;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.StandaloneArticleDao;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.service.issue.DownloadCommand;
import com.syvalio.discovery.utils.Optional;
import com.syvalio.discovery.utils.SerializablePair;
import com.syvalio.discovery.utils.SerializableTriple;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Container is the abstract root class wrapping Issue and StandaloneArticle.
 * <p>
 * Its purpose is to hold common objects such as ContentStatus and V4MetablockParser.
 */
public abstract class Container implements Parcelable {

    /**
     * Not parcelled, so after unparcelling it is null until getParser builds it again.
     */
    protected transient V4MetablockParser parser;

    public static final String INVALID_ID = "0";

    public ContentStatus getContentStatus() {
        return mContentStatus;
    }

    /**
     * Get the preferred PresentationClass to use when downloading or using this Container.
     *
     * @return The preferred PresentationClass to use when downloading and/or using this Container.
     */
    public PresentationClass getPreferredPresentationClass() {
        return PresentationClass.defaultPresentationClass();
    }

    public abstract Observable<? extends InterimModel> downloadMetablock(final PresentationClass pc);

    public boolean supportsEtv() {
        return getContentStatus().supportsEtv();
    }

    /**
     * Checks the content status and that the metablock's directory still exists in local storage;
     * resets the content status if it doesn't.
     */
    public boolean hasMetablock(final PresentationClass pc){
        // The status flag alone can be stale if local files were removed, so it is confirmed
        // against storage below.
        boolean hasMetablock = mContentStatus.hasMetablock(pc);

        if (hasMetablock){
            final Storage storage = Storage.getStorageFor(this, pc);
            final File tempDir = storage.getTempDir();

            // A missing temp directory means the files are gone: the method returns false at once,
            // while the stored flag is cleared on a new thread without waiting for it.
            if (!tempDir.exists()) {
                hasMetablock = false;
                mContentStatus.setHasMetablock(false, pc)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe();
            }
        }

        return hasMetablock;
    }

    /**
     * @return the download command attached to this object, or null
     */
    public DownloadCommand getDownloadCommand() {
        return downloadCommand;
    }

    /**
     * Package-private and transient; null unless set from within the package, and lost across
     * parcelling.
     */
    transient DownloadCommand downloadCommand;

    public abstract String getContainerId();

    @ContainerType
    public abstract int getContainerType();

    public String getDisplayTitle(){
        return null;
    }

    public String getSubTitle(){
        return null;
    }

    public abstract long getTitleId();

    public abstract String getTkc();

    public abstract Title getTitle();

    public abstract String getCoverDateOrFormattedCoverDate();

    public abstract String getCoverSortDate();

    public abstract String getThumbnailUrl();

    public abstract String getMetablockUrl();

    public abstract String getIssueId();

    /**
     * These values drive the switches in getContainerAsync and delete; both collection types (10
     * and 11) are handled by StandaloneArticle.
     */
    public static final int CONTAINER_TYPE_ISSUE = 0;
    public static final int CONTAINER_TYPE_COLLECTION_ARTICLE = 10;
    public static final int CONTAINER_TYPE_COLLECTION_PAGE = 11;

    public @interface ContainerType {
    }

    protected abstract V4MetablockParser createParser(PresentationClass pc);

    public abstract boolean isFullObject();

    public abstract Observable<Optional<? extends Container>> getFullObject();

    public abstract Observable<Optional<Void>> refreshUponMetablockDownloaded();

    public abstract String getDownloadRoot();

    public abstract Storage newStorage(final PresentationClass pc);

    /**
     * Built once and cached, so pc only matters on the first call: getParser(ETV) followed by
     * getParser(DFT) returns the ETV parser both times, unless setParser replaces it.
     */
    public V4MetablockParser getParser(PresentationClass pc) {
        if (parser == null) {
            parser = createParser(pc);
        }
        return parser;
    }

    public void setParser(V4MetablockParser parser) {
        this.parser = parser;
    }

    // static

    public static Observable<Optional<? extends Container>> getContainerAsync(final String containerId, @ContainerType final int containerType) {
        // An unknown type falls to the default branch and emits an empty Optional rather than an
        // error.
        switch (containerType) {
            case Container.CONTAINER_TYPE_COLLECTION_ARTICLE:
                // The identity map only widens the emitted Optional's type to fit this method's
                // return type.
                return StandaloneArticleDao.getInstance()
                        .getArticle(containerId)
                        .map(standaloneArticleOptional -> standaloneArticleOptional);
            case Container.CONTAINER_TYPE_COLLECTION_PAGE:
                return StandaloneArticleDao.getInstance()
                        .getPage(containerId)
                        .map(standaloneArticleOptional -> standaloneArticleOptional);
            case Container.CONTAINER_TYPE_ISSUE:
                // defer postpones the content-resolver query until subscription, so it runs on the
                // subscriber's scheduler rather than at call time.
                return Observable.defer(() -> {
                    final Issue issueContainer = getIssueContainer(containerId);
                    return Observable.just(new Optional<>(issueContainer));
                });
            default:
                return Observable.just(new Optional(null));
        }
    }

    /**
     * Returns null when the cursor is null or empty or the query throws SQLiteException (logged at
     * debug); only the first row is used, and try-with-resources closes the cursor.
     */
    private static Issue getIssueContainer(String containerId) {
        Issue issue = null;
        try (Cursor cursor = NimApplication
                    .getInstance()
                    .getContentResolver()
                    .query(IssueContract.issueUri(containerId), IssueContract.Issue.fullProjection, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issue = new Issue(cursor);
                }
            }
        } catch (final SQLiteException e) {
            Timber.d(e);
        }

        return issue;
    }

    /**
     * Same as the two-argument form with deleteCoverStories false.
     */
    public static void delete(final SerializableTriple<String, Integer, String> id) {
        delete(id, false);
    }

    public static void delete(final SerializableTriple<String, Integer, String> id, final boolean deleteCoverStories) {
        // id.first is the container id, id.second the container type (unboxed, so a null type
        // throws) and id.third is passed on as the second delete argument; unknown types do
        // nothing.
        switch(id.second) {
            case CONTAINER_TYPE_ISSUE:
                Issue.delete(id.first, id.third, deleteCoverStories);
                break;
            case CONTAINER_TYPE_COLLECTION_ARTICLE:
            case CONTAINER_TYPE_COLLECTION_PAGE:
                StandaloneArticle.delete(id.first, id.third, deleteCoverStories);
                break;
            default:
                break;
        }
    }

    /**
     * Same dispatch as the triple form, but passes null as the second delete argument.
     */
    public static void delete(final SerializablePair<String, Integer> id, final boolean deleteCoverStories) throws StorageException {
        switch(id.second) {
            case CONTAINER_TYPE_ISSUE:
                Issue.delete(id.first, null, deleteCoverStories);
                break;
            case CONTAINER_TYPE_COLLECTION_ARTICLE:
            case CONTAINER_TYPE_COLLECTION_PAGE:
                StandaloneArticle.delete(id.first, null, deleteCoverStories);
                break;
            default:
                break;
        }
    }

    /**
     * Package-private; stays null for objects built with the no-argument constructor until
     * setContentStatus or syncContentStatus runs, and supportsEtv and hasMetablock dereference it.
     */
    ContentStatus mContentStatus;

    public void setContentStatus(ContentStatus contentStatus) {
        mContentStatus = contentStatus;
    }

    public void clearArchives() {

        // Both presentation classes are marked MISSING before the database row is touched, so they
        // stay MISSING even if the update below fails.
        ArchiveDescriptor.setState(getContainerId(), PresentationClass.ETV, ArchiveState.MISSING);
        ArchiveDescriptor.setState(getContainerId(), PresentationClass.DFT, ArchiveState.MISSING);

        final ContentValues contentValues = new ContentValues();

        // Resets sizes, metadata flags and preview counts for both the default and the ETV
        // columns, and sets both states to GONE.
        contentValues.put(ContentStatusTable.Columns.downloaded_size.name(), 0);
        contentValues.put(ContentStatusTable.Columns.downloaded_size_etv.name(), 0);
        contentValues.put(ContentStatusTable.Columns.meta_data_downloaded.name(), 0);
        contentValues.put(ContentStatusTable.Columns.meta_data_downloaded_etv.name(), 0);
        contentValues.put(ContentStatusTable.Columns.downloaded_preview_image_count.name(), 0);
        contentValues.put(ContentStatusTable.Columns.downloaded_preview_image_count_etv.name(), 0);
        contentValues.put(ContentStatusTable.Columns.state.name(), ContentStatus.State.GONE.name());
        contentValues.put(ContentStatusTable.Columns.state_etv.name(), ContentStatus.State.GONE.name());

        final String whereClause = ContentStatusTable.Columns.container_id + "=?";
        // The id is bound as an argument rather than concatenated; every content_status row with
        // this container id is updated.
        final String[] whereArgs = { getContainerId() };

        try {
            EntitlementDatabase
                    .getInstance()
                    .database
                    .update(
                            "content_status",
                            contentValues,
                            whereClause,
                            whereArgs);
        } catch (Exception e) {
            // Failures are only logged; callers get no signal that the status row was not reset.
            Timber.d(e, "Error resetting content status");
        }
    }

    // Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses must call this first and read their own fields after Container(Parcel) in the
        // same order.
        dest.writeParcelable(mContentStatus, 0);
    }

    protected Container(Parcel in) {
        mContentStatus = in.readParcelable(ContentStatus.class.getClassLoader());
    }

    protected Container() {
    }

    public void syncContentStatus() {
        // Reads the status synchronously from the database, so it blocks the calling thread.
        setContentStatus(ContentStatus.getByIdSynchronous(getContainerId()));
    }

    public DownloadCommand progressiveCommand(final PresentationClass pc) {
        // Progressive download at NORMAL priority for the given class, whereas cloudCommand uses
        // EXPLICIT, LOW_MEDIUM and the default class.
        return new DownloadCommand(getContainerId(), pc, getContainerType(), DownloadCommand.DownloadType.PROGRESSIVE, Priority.NORMAL);
    }

    public DownloadCommand cloudCommand() {
        return new DownloadCommand(getContainerId(), PresentationClass.defaultPresentationClass(), getContainerType(), DownloadCommand.DownloadType.EXPLICIT, Priority.LOW_MEDIUM);
    }

    public boolean isIssue() {
        // Uses instanceof, so subclasses of Issue also count as issues.
        return this instanceof Issue;
    }

}
