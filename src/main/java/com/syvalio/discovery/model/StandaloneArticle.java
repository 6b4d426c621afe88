/*
 * Models one standalone article: a container that can be built from a database row, a search
 * result doc, a collection article or page, a parcel, or just its keys, and written back through
 * getContentValues. Values missing in memory, such as uuid and s3BaseUrl, are looked up lazily in
 * the standalone_article table by riUuid. downloadMetablock fetches the article's metablock,
 * writes it to a temp file and parses it, then updates this object's fields, saves the article and
 * its issue, and updates the content status. The static helpers delete an article's stored files,
 * archive entry and state, or list article ids that match a SQL condition.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.MetablockFileResponse;
import com.syvalio.discovery.api.response.SearchResponse;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.loader.v4.ArticleInterimModel;
import com.syvalio.discovery.content.loader.v4.ArticleParser;
import com.syvalio.discovery.content.loader.v4.InterimModel;
import com.syvalio.discovery.content.loader.v4.V4MetablockParser;
import com.syvalio.discovery.content.loader.v4.V4ParserUtil;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.ArticleStorage;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.StandaloneArticleDao;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.StandaloneArticleTable;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.repository.ArticleNotFoundException;
import com.syvalio.discovery.repository.StandaloneArticleRepo;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.CoverDateFormatter;
import com.syvalio.discovery.utils.Optional;
import com.syvalio.discovery.utils.SerializablePair;
import com.syvalio.discovery.utils.SessionVariables;

import io.reactivex.Observable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Container type 10; the same literal is used as the type when purging storage in delete and when
 * building id pairs in selectArticleIdsAsList.
 */
public class StandaloneArticle extends Container implements Parcelable {

    /**
     * Shared message for the non-empty riUuid checks in most constructors.
     */
    private static final String CHECK_FAIL_MSG = "Article requires a valid riUUID.";

    /**
     * SQL condition over content_status columns that keeps a row if either presentation state is
     * not GONE or any downloaded size or metadata counter is positive; a row with both states GONE
     * and every counter 0 is excluded.
     */
    public static final String READY_ARTICLE_SELECTION = ContentStatusTable.Columns.state.name() + "!='"
            + ContentStatus.State.GONE.name() + "' OR "
            + ContentStatusTable.Columns.state_etv.name() + "!='"
            + ContentStatus.State.GONE.name() + "' OR "
            + ContentStatusTable.Columns.downloaded_size + ">0 OR "
            + ContentStatusTable.Columns.downloaded_size_etv + ">0 OR "
            + ContentStatusTable.Columns.meta_data_downloaded + ">0 OR "
            + ContentStatusTable.Columns.meta_data_downloaded_etv + ">0";

    /**
     * getPubTypeFromString matches the constant name, not issueString: "SPECIAL_ISSUE" parses to
     * SPECIAL_ISSUE, while "SpecialIssue" falls back to ISSUE. issueString becomes the issue type
     * saved in downloadMetablock.
     */
    public enum PubType {
        ISSUE("Issue"),
        SPECIAL_ISSUE("SpecialIssue"),
        ADVANCED_ARTICLE_CONTAINER("AdvancedArticleContainer"),
        ARTICLE_CONTAINER("ArticleContainer"),
        UNKNOWN("Unknown");

        public final String issueString;

        PubType(String issueString) {
            this.issueString = issueString;
        }
    }

    /**
     * Evaluated once when the class loads: ETV on phones, DFT on other devices.
     */
    public static final PresentationClass DEFAULT_PRESENTATION_CLASS = NimEnv.isPhone() ?
            PresentationClass.ETV : PresentationClass.DFT;

    /**
     * Identity of the article: returned as the container id, used as the key in table lookups,
     * storage, the metablock request and delete.
     */
    public final String riUuid;

    /**
     * May stay null until getUuid finds it in the table or downloadMetablock sets it from the
     * metablock.
     */
    public String uuid;
    public String name;
    public String tkc;
    public String titleName;
    public String coverSortDate;
    public String coverDate;
    public String coverDateFormat;
    public String goLiveDate;
    public String imageBaseUrl;
    /**
     * Filled lazily by getDownloadRoot or set from the metablock; getContentValues leaves it out
     * while null.
     */
    public String s3BaseUrl;
    public String searchHighlight;
    /**
     * Held only in memory: neither getContentValues nor writeToParcel includes it.
     */
    public String thumbnailUrl;     //String field from Search response doc
    /**
     * Starts as UNKNOWN, but any value parsed from a cursor, parcel or metablock that is empty or
     * not a constant name becomes ISSUE.
     */
    public PubType pubType = PubType.UNKNOWN;
    public String issueId;
    public String description;

    /**
     * Null when built through getIndependentStandaloneArticle; getTitleId and the cover date
     * formatting dereference it.
     */
    public Title title;

    // Builds the article from a cursor row, optionally reading the joined title columns too
    private StandaloneArticle(Cursor cursor, boolean includeTitleFromCursor) {
        // riUuid is read and checked before anything else, so a row without an id fails fast with
        // CHECK_FAIL_MSG.
        riUuid = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saRiUuid.name()));
        Preconditions.checkArgument(!TextUtils.isEmpty(riUuid), CHECK_FAIL_MSG);
        setArticleFieldsFromCursor(cursor);

        if (includeTitleFromCursor) {
            // The cursor must carry a joined title___id column; the Title is then built from the
            // same row.
            final long titleId = cursor.getLong(cursor.getColumnIndex("title___id"));
            this.title = new Title(titleId, cursor);
        }

        // The content status comes from the same row, and its container id is forced to this
        // article's riUuid.
        mContentStatus = ContentStatus.oneFromCursor(cursor);
        mContentStatus.setContainerId(riUuid);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one needs the
     * same change to the other. description, thumbnailUrl and searchHighlight are not carried
     * across.
     */
    protected StandaloneArticle(Parcel in) {
        riUuid = in.readString();
        uuid = in.readString();
        name = in.readString();
        tkc = in.readString();
        titleName = in.readString();
        coverSortDate = in.readString();
        coverDate = in.readString();
        coverDateFormat = in.readString();
        goLiveDate = in.readString();
        imageBaseUrl = in.readString();
        s3BaseUrl = in.readString();
        pubType = getPubTypeFromString(in.readString());
        title = in.readParcelable(Title.class.getClassLoader());
        issueId = in.readString();
        mContentStatus = in.readParcelable(ContentStatus.class.getClassLoader());
    }

    /**
     * Creates articles through the parcel constructor, which does not check riUuid.
     */
    public static final Creator<StandaloneArticle> CREATOR = new Creator<StandaloneArticle>() {
        @Override
        public StandaloneArticle createFromParcel(Parcel in) {
            return new StandaloneArticle(in);
        }

        @Override
        public StandaloneArticle[] newArray(int size) {
            return new StandaloneArticle[size];
        }
    };

    /**
     * For rows from a query that joins title columns, since the title is always read.
     */
    public StandaloneArticle(Cursor cursor) {
        this(cursor, true);
    }

    /**
     * For rows without title columns; the result has a null title, so title-dependent methods need
     * one set elsewhere.
     */
    public static StandaloneArticle getIndependentStandaloneArticle(Cursor cursor) {
        return new StandaloneArticle(cursor, false);
    }

    /**
     * Unlike the other constructors, no check on content_id; the thumbnail uses the portrait URL
     * and falls back to landscape only when portrait is null. No content status or s3BaseUrl is
     * set.
     */
    public StandaloneArticle(SearchResponse.Doc doc) {
        name = doc.article_name;
        coverSortDate = doc.cover_sort_date;
        titleName = doc.title;
        riUuid = doc.content_id;
        coverDate = doc.cover_date;
        thumbnailUrl = (doc.portrait_page_thumb_url == null) ? doc.landscape_page_thumb_url
                : doc.portrait_page_thumb_url;
        imageBaseUrl = doc.image_base_url;
        title = new Title(doc.title_key_code);
        tkc = doc.title_key_code;
        uuid = doc.id;
        description = doc.description;
    }

    /**
     * The title is built from the collection article's tkc alone.
     */
    public StandaloneArticle(CollectionArticle collectionArticle) {
        riUuid = collectionArticle.riUuid;
        Preconditions.checkArgument(!TextUtils.isEmpty(riUuid), "Fail!  Need valid ID");
        setArticleFieldsFromCollectionArticle(collectionArticle);
    }

    /**
     * The page id serves as riUuid, and the page itself is passed where a CollectionArticle is
     * expected.
     */
    protected StandaloneArticle(final CollectionPage collectionPage) {
        riUuid = collectionPage.pageId;
        Preconditions.checkArgument(!TextUtils.isEmpty(riUuid), CHECK_FAIL_MSG);
        setArticleFieldsFromCollectionArticle(collectionPage);
    }

    /**
     * Minimal article with just the keys that the metablock URL, the metablock request and
     * getFullObject need.
     */
    public StandaloneArticle(String riUuid, String tkc, String coverSortDate) {
        Preconditions.checkArgument(!TextUtils.isEmpty(riUuid), CHECK_FAIL_MSG);
        this.riUuid = riUuid;
        this.tkc = tkc;
        this.coverSortDate = coverSortDate;
    }

    /**
     * Used by the cursor constructor and again by refreshUponMetablockDownloaded to reload a row;
     * it never changes riUuid, title or the content status.
     */
    private void setArticleFieldsFromCursor(Cursor cursor) {
        uuid = DbUtil.getString(cursor, StandaloneArticleTable.Columns.saUuid.name());
        name = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saName.name()));
        tkc = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saTkc.name()));
        titleName = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saTitleName.name()));
        coverSortDate = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saCoverSortDate.name()));
        coverDate = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saCoverDate.name()));
        coverDateFormat = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saCoverDateFormat.name()));
        goLiveDate = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saGoLiveDate.name()));
        imageBaseUrl = cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saImageBaseUrl.name()));
        s3BaseUrl = DbUtil.getString(cursor, StandaloneArticleTable.Columns.saS3BaseUrl.name());
        pubType = getPubTypeFromCursor(cursor);
        issueId = DbUtil.getString(cursor, StandaloneArticleTable.Columns.saIssueId.name());
    }

    /**
     * Leaves uuid, s3BaseUrl, goLiveDate, issueId and pubType untouched, so they keep their
     * defaults until looked up or downloaded.
     */
    private void setArticleFieldsFromCollectionArticle(CollectionArticle collectionArticle) {
        tkc = collectionArticle.tkc;
        coverSortDate = collectionArticle.coverSortDate;
        name = collectionArticle.name;
        titleName = collectionArticle.title;
        coverDate = collectionArticle.coverDate;
        coverDateFormat = collectionArticle.coverDateFormat;
        imageBaseUrl = collectionArticle.imageBaseUrl;
        title = new Title(collectionArticle.tkc);
    }

    /**
     * Most columns are always put, even as null, but pubType, s3BaseUrl and uuid are added only
     * when non-null. Writing these values over an existing row therefore does not blank those
     * three columns.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(StandaloneArticleTable.Columns.saRiUuid.name(), riUuid);
        values.put(StandaloneArticleTable.Columns.saName.name(), name);
        values.put(StandaloneArticleTable.Columns.saTkc.name(), tkc);
        values.put(StandaloneArticleTable.Columns.saTitleName.name(), titleName);
        values.put(StandaloneArticleTable.Columns.saCoverSortDate.name(), coverSortDate);
        values.put(StandaloneArticleTable.Columns.saCoverDate.name(), coverDate);
        values.put(StandaloneArticleTable.Columns.saCoverDateFormat.name(), coverDateFormat);
        values.put(StandaloneArticleTable.Columns.saGoLiveDate.name(), goLiveDate);
        values.put(StandaloneArticleTable.Columns.saImageBaseUrl.name(), imageBaseUrl);
        values.put(StandaloneArticleTable.Columns.saIssueId.name(), issueId);

        if (pubType != null) {
            values.put(StandaloneArticleTable.Columns.saPubType.name(), pubType.name());
        }

        if (s3BaseUrl != null) {
            values.put(StandaloneArticleTable.Columns.saS3BaseUrl.name(), s3BaseUrl);
        }

        if (uuid != null) {
            values.put(StandaloneArticleTable.Columns.saUuid.name(), uuid);
        }

        return values;
    }

    /**
     * Looks up saUuid by riUuid on first use and caches it; if no row or value exists it stays
     * null and the query runs again on the next call.
     */
    public String getUuid() {
        if (uuid == null) {
            uuid = DbUtil.queryFirstString(
                    EntitlementDatabase.getInstance().briteDatabase,
                    "standalone_article",
                    StandaloneArticleTable.Columns.saUuid.name(),
                    StandaloneArticleTable.Columns.saRiUuid + "=?",
                    new String[]{riUuid}
            );
        }

        return uuid;
    }

    public void setThumbnailUrl(String url) {
        thumbnailUrl = url;
    }

    @Override
    public String getContainerId() {
        return riUuid;
    }

    @Override
    public
    @ContainerType
    int getContainerType() {
        return 10;
    }

    @Override
    public String getDownloadRoot() {
        // Looked up by riUuid only when not already set; if neither memory nor the table has it, a
        // RuntimeException is thrown. A base of "x" yields "x/".
        if (s3BaseUrl == null)
            s3BaseUrl = DbUtil.queryFirstString(
                    EntitlementDatabase.getInstance().briteDatabase,
                    "standalone_article",
                    StandaloneArticleTable.Columns.saS3BaseUrl.name(),
                    StandaloneArticleTable.Columns.saRiUuid + "=?",
                    new String[]{riUuid}
            );

        if (s3BaseUrl == null) {
            throw new RuntimeException("s3BaseUrl is null");
        }

        return s3BaseUrl + "/";
    }

    @Override
    public String getCoverSortDate() {
        return coverSortDate;
    }

    @Override
    public String getCoverDateOrFormattedCoverDate() {
        // Advanced article containers show no date. Otherwise the raw coverDate is returned unless
        // the title asks for formatting, in which case it is built from name, coverSortDate and
        // the title's format. Both later branches need a non-null title.
        if (PubType.ADVANCED_ARTICLE_CONTAINER.equals(pubType)) {
            return "";
        } else if (!shouldGetFormattedDate()) {
            return coverDate;
        }
        return CoverDateFormatter
                .formatCoverDate(NimApplication.getInstance(), name,
                        coverSortDate, getTitle().getCoverDateFormat());
    }

    private boolean shouldGetFormattedDate() {
        return getTitle().shouldGetFormattedDate();
    }

    @Override
    public boolean isFullObject() {
        // A full object needs both a title and a content status.
        return title != null && mContentStatus != null;
    }

    @Override
    public Storage newStorage(final PresentationClass presentationClass) {
        ContentStatus contentStatus = getContentStatus();
        String loc = contentStatus.getStorageLocation();
        // Fall back to the default location when a stored location exists but no storage directory is available
        if (!TextUtils.isEmpty(loc) && Storage.getStorageDir() == null) {
            loc = "";
        }
        // Storage is keyed by riUuid and the requested presentation class, using the location from
        // the content status, or an empty one after the fallback above.
        return new ArticleStorage(riUuid, presentationClass, loc);
    }

    @Override
    public Observable<Optional<? extends Container>> getFullObject() {
        // The identity map only widens the element type to the one this method declares.
        return StandaloneArticleRepo.getInstance()
                .getFullObject(getContainerType(), riUuid, tkc, coverSortDate)
                .map(optional -> optional);
    }

    @Override
    public String getMetablockUrl() {
        // No separator comes before riUuid: tkc "T", coverSortDate "S" and riUuid "R" give
        // "/articles/T/S/articleR".
        return "/articles/" + tkc + "/" + coverSortDate + "/article" + riUuid;
    }

    @Override
    public String getDisplayTitle() {
        return name;
    }

    @Override
    public String getTkc() {
        return tkc;
    }

    @Override
    public long getTitleId() {
        // Throws on a null title, as with instances from getIndependentStandaloneArticle.
        return title.getTitleId();
    }

    @Override
    public String getIssueId() {
        // Gives "0" when no issue id is known.
        return (issueId != null) ? issueId : Integer.toString(0);
    }

    public String getFormattedIssueCoverDate() {
        // Formats from this article's own date fields through Issue, without consulting the title.
        return Issue.getFormattedCoverDate(coverDate, coverSortDate, coverDateFormat);
    }

    @Override
    public Title getTitle() {
        return title;
    }

    @Override
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Observable<Optional<Void>> refreshUponMetablockDownloaded() {
        // Deferred so the query runs at each subscription, not at call time. It reloads the row's
        // fields if one exists; title and content status are not reloaded. A single empty Optional
        // is emitted either way.
        return Observable.defer(() -> {
            try (Cursor cursor = DbUtil.queryCursor(
                    EntitlementDatabase.getInstance().briteDatabase,
                    "standalone_article",
                    "*",
                    StandaloneArticleTable.Columns.saRiUuid + "=?",
                    new String[]{riUuid})) {
                if (cursor != null && cursor.moveToFirst()) {
                    setArticleFieldsFromCursor(cursor);
                }
            }

            return Observable.just(new Optional<>(null));
        });
    }

    /**
     * Reads the store auth token on every call and requests the metablock by tkc, coverSortDate,
     * riUuid, presentation class name and device class.
     */
    Observable<Response<ResponseBody>> getMetablockObs(String presentationClassName) {
        String securityToken = Property.STORE_AUTH_TOKEN.getDefaultString(NimApplication.getInstance());

        return ApiProvider.getSecureStoreApi()
                .getArticleMetablockObs(
                        tkc,
                        coverSortDate,
                        riUuid,
                        presentationClassName,
                        NimEnv.getDeviceClassName(),
                        securityToken
                );
    }

    @Override
    public Observable<? extends InterimModel> downloadMetablock(PresentationClass presentationClass) {

        String externalStoragePath = Storage.getExternalStoragePath();
        // Make sure the content status knows where this article is stored
        getContentStatus().setStorageLocation(this, presentationClass, externalStoragePath);

        // Transport errors are logged and re-emitted as ArticleNotFoundException. Responses that
        // arrive but are unsuccessful throw it with the unauthorized flag set only for 401; a 404,
        // for example, gives false.
        return getMetablockObs(presentationClass.name())
                .onErrorResumeNext(error -> {
                    ArticleNotFoundException ex = new ArticleNotFoundException(error, StandaloneArticle.this);
                    Timber.e(ex, "Error getting article metablock.");
                    return Observable.error(ex);
                }).map(response -> {
                    if (!response.isSuccessful()) {
                        int code = response.raw().code();
                        boolean unauthorized = code == 401;
                        throw new ArticleNotFoundException(StandaloneArticle.this, unauthorized);
                    }

                    try {
                        // The temp file belongs to the requested presentation class; its parent
                        // directories are created before the body is copied in.
                        File tempFile = Storage.getStorageFor(StandaloneArticle.this, presentationClass).getTempDir();
                        tempFile.getParentFile().mkdirs();
                        copyMetablockToDisk(response, tempFile);

                        MetablockFileResponse metablockFileResponse = parseMetablockFromFile(tempFile);
                        ArticleInterimModel virtualArticle = null;
                        PresentationClass metablockPresentationClass = presentationClass;
                        // Only the first virtual issue and its first article are used. They supply
                        // s3BaseUrl, uuid, pubType, the presentation class the server reports and,
                        // only if this article has none, its name.
                        if (metablockFileResponse.result.virtualIssues != null) {
                            virtualArticle = metablockFileResponse.result.virtualIssues.get(0);
                            s3BaseUrl = virtualArticle.s3BasePath;
                            if (TextUtils.isEmpty(name)) {
                                name = virtualArticle.articles.get(0).heading;
                            }
                            uuid = virtualArticle.articles.get(0).uuid;
                            pubType = getPubTypeFromString(virtualArticle.pubType);
                            metablockPresentationClass = PresentationClass.getPresentationClassFromString(virtualArticle.presentationClass);
                        }
                        // issueId is updated from the result even when the check below then throws
                        // because no virtual issue was present.
                        issueId = String.valueOf(metablockFileResponse.result.issueId);
                        final long titleId = metablockFileResponse.result.titleId;
                        if (virtualArticle == null) {
                            throw new ArticleNotFoundException(StandaloneArticle.this, false);
                        }

                        // Save Article
                        StandaloneArticleDao dao = StandaloneArticleDao.getInstance();
                        Log.d(StandaloneArticleDao.TAG, "saveArticle");
                        // The article is saved synchronously inside the map, so the updated
                        // s3BaseUrl, uuid, pubType and issueId are stored before the issue is
                        // written and the issue is queued.
                        Observable.defer(() -> dao.saveArticle(StandaloneArticle.this)).blockingSubscribe();

                        // Save Issue
                        Issue issue = new Issue(issueId, imageBaseUrl, coverSortDate, coverDate,
                                coverDateFormat, null);
                        issue.setTitleNkc(tkc);
                        issue.setTitleName(titleName);
                        issue.setTitleId(titleId);
                        // The issue type is the pubType's issueString; SPECIAL_ISSUE, for example,
                        // is stored as "SpecialIssue".
                        issue.setType(pubType.issueString);
                        EntitlementDatabase.getInstance().upsertIssue(issue.createContentValues());

                        LibraryService.enqueueIssue(NimApplication.getInstance(), issueId);

                        // Identity comparison of enum constants. When the server reports a
                        // different class, the temp file is moved into the temp location of the
                        // storage for the reported class.
                        boolean presentationClassChanged = presentationClass
                                != metablockPresentationClass;
                        if (presentationClassChanged) {
                            File finalizedFile = Storage
                                    .getStorageFor(StandaloneArticle.this,
                                            metablockPresentationClass)
                                    .getTempDir();
                            finalizedFile.getParentFile().mkdirs();
                            tempFile.renameTo(finalizedFile);
                        }

                        // The content status receives both the requested and the reported class
                        // and is updated synchronously before the virtual article is emitted.
                        getContentStatus().updateForMetablock(metablockFileResponse,
                                presentationClass, metablockPresentationClass).blockingSubscribe();

                        return virtualArticle;
                    } catch (IOException e) {
                        Timber.d(e);
                        throw e;
                    }
                });
    }

    /**
     * Copies the raw body bytes into tempFile through a buffer; opening a FileOutputStream this
     * way replaces any earlier content of the file.
     */
    private static void copyMetablockToDisk(Response<ResponseBody> response, File tempFile) throws IOException {
        InputStream inputStream = response.body().byteStream();
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
        ByteStreams.copy(inputStream, outputStream);
        inputStream.close();
        outputStream.close();
    }

    /**
     * Reads the file as UTF-8 JSON with the parser utility's Gson instance and closes the reader
     * even when parsing fails.
     */
    private static MetablockFileResponse parseMetablockFromFile(File tempFile) throws IOException {
        Reader reader = Files.newReader(tempFile, Charsets.UTF_8);
        try {
            return V4ParserUtil.makeGsonInstance()
                    .fromJson(reader, MetablockFileResponse.class);
        } finally {
            reader.close();
        }
    }

    @Override
    protected V4MetablockParser createParser(PresentationClass presentationClass) {
        return new ArticleParser(this, presentationClass);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "riUuid='" + riUuid + "'" +
                ", tkc='" + tkc + "'" +
                ", coverSortDate='" + coverSortDate + "'" +
                "} " + super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the parcel constructor. A null pubType is written as ISSUE
        // through getPubTypeName.
        dest.writeString(riUuid);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(tkc);
        dest.writeString(titleName);
        dest.writeString(coverSortDate);
        dest.writeString(coverDate);
        dest.writeString(coverDateFormat);
        dest.writeString(goLiveDate);
        dest.writeString(imageBaseUrl);
        dest.writeString(s3BaseUrl);
        dest.writeString(getPubTypeName());
        dest.writeParcelable(title, 0);
        dest.writeString(issueId);
        dest.writeParcelable(mContentStatus, 0);
    }

    private static PubType getPubTypeFromCursor(final Cursor cursor) {
        return getPubTypeFromString(
                DbUtil.getString(cursor, StandaloneArticleTable.Columns.saPubType.name()));
    }

    /**
     * Null or empty gives ISSUE with a debug log; any other string must be an exact constant name,
     * otherwise the error is logged and ISSUE is returned.
     */
    private static PubType getPubTypeFromString(final String pubType) {
        if (TextUtils.isEmpty(pubType)) {
            Timber.d("Missing pubType, returning %s", PubType.ISSUE);
            return PubType.ISSUE;
        }

        try {
            return PubType.valueOf(pubType);
        } catch (NullPointerException | IllegalArgumentException e) {
            Timber.e(e, "Invalid pubType [%s]", pubType);
            return PubType.ISSUE;
        }
    }

    /**
     * Null pubType is reported as ISSUE, the same default the parsers use.
     */
    public String getPubTypeName() {
        return (pubType != null ? pubType : PubType.ISSUE).name();
    }

    //region deeplink
    public String generateDeeplink() {
        // Region, tkc, coverSortDate and riUuid form the path: tkc "T", coverSortDate "S" and
        // riUuid "R" give "/dl/content/T/S/ri/R" under the selected region.
        return "https://" + NimEnv.getSelectedRegion()+ "/dl/content/" + tkc + "/" + coverSortDate + "/" + "ri/" + riUuid;
    }
    //endregion

    public static synchronized void delete(String riUuid, String externalStoragePath) {
        // Both overloads are static synchronized, so deletes through this class run one at a time.
        delete(riUuid, externalStoragePath, false);
    }

    public static synchronized void delete(String riUuid, String externalStoragePath, boolean forceUpdate) {
        // An article whose id equals the current session name is left untouched. riUuid must not
        // be null here.
        if (riUuid.equals(SessionVariables.getInstance().sessionName)) {
            return;
        }

        Context context = NimApplication.getInstance();

        // Attempt to delete the stored files for this article
        try {
            // An explicit path wins; otherwise the location stored for the article is used.
            // Storage for every presentation class is purged, and a StorageException is only
            // logged, so the archive and state cleanup still run.
            String location = externalStoragePath != null ? externalStoragePath
                    : EntitlementDatabase.getInstance().getStorageLocation(riUuid);
            for (PresentationClass presentationClass : PresentationClass.values()) {
                ArticleStorage.getStorage(riUuid, presentationClass, location, 10)
                        .purge();
            }
        } catch (StorageException e) {
            Timber.d(e);
        }

        // Attempt to delete an archive entry for this article
        int count = context.getContentResolver().delete(IssueContract.archiveUri(riUuid), null, null);
        Timber.d("Deleted %d archive records for Article [%s]",
                count, riUuid);

        // forceUpdate resets the content state; otherwise the state is cleared.
        if (forceUpdate) {
            ContentStatus.resetState(riUuid);
        } else {
            ContentStatus.clearState(riUuid);
        }
    }

    /**
     * The selection is appended verbatim after WHERE over the standalone_article and
     * content_status join, so it must be a complete SQL condition, such as
     * READY_ARTICLE_SELECTION. Each matching riUuid is paired with container type 10. Any
     * exception is logged, and the rows read so far are returned.
     */
    public static List<SerializablePair<String, Integer>> selectArticleIdsAsList(String selection) {

        List<SerializablePair<String, Integer>> articles = new ArrayList<>();

        String sqlStatement = "SELECT " + StandaloneArticleTable.Columns.saRiUuid
                + " FROM standalone_article JOIN content_status ON standalone_article."
                + StandaloneArticleTable.Columns.saRiUuid
                + " = content_status."
                + ContentStatusTable.Columns.container_id + " WHERE " + selection;

        Cursor cursor = null;
        try {
            cursor = EntitlementDatabase.getInstance().database.rawQuery(sqlStatement, null);
            if (cursor.moveToFirst()) {
                do {
                    articles.add(SerializablePair.create(cursor.getString(0), 10));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.d(e, "Error querying for article id list.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return articles;
    }

}
