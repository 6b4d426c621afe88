/*
 * Models one publication issue for the Android app and maps it between the issue and
 * content-status tables, the content provider, parcels and storage folders. Instances come from
 * cursors that join the issue, title, download-command and content-status columns, or from article
 * and title data, and createContentValues turns them back into provider rows. The metablock URL is
 * read lazily from the provider's download-root column and cached in metaUrl, and getDownloadRoot
 * derives the folder from it. Static helpers update, select and delete issues; delete clears
 * storage, archive rows and per-class database files, then posts a library change event.
 */
package com.syvalio.discovery.model;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.loader.v4.InterimModel;
import com.syvalio.discovery.content.loader.v4.V4MetablockParser;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.IssueStorage;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.repository.IssueRepo;
import com.syvalio.discovery.service.image.Thumbnail;
import com.syvalio.discovery.service.issue.DownloadCommand;
import com.syvalio.discovery.utils.ContentProviderUtils;
import com.syvalio.discovery.utils.CoverDateFormatter;
import com.syvalio.discovery.utils.Optional;
import com.syvalio.discovery.utils.SerializablePair;

import io.reactivex.Observable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class Issue extends Container implements Parcelable, Serializable {
  public static final long INVALID_ISSUE_ID = -1;
  /**
   * Matches content-status rows where the main or the etv copy is not GONE and at least one of the
   * six size, preview-count or metadata counters is above zero, so any started download qualifies.
   */
  public static final String READY_ISSUE_SELECTION =
      "(" + ContentStatusTable.Columns.state.name() + "!='" + ContentStatus.State.GONE.name() + "' OR "
      + ContentStatusTable.Columns.state_etv.name() + "!='" + ContentStatus.State.GONE.name() + "' ) AND ("
      + ContentStatusTable.Columns.downloaded_size + ">0 OR "
      + ContentStatusTable.Columns.downloaded_size_etv + ">0 OR "
      + ContentStatusTable.Columns.downloaded_preview_image_count + ">0 OR "
      + ContentStatusTable.Columns.downloaded_preview_image_count_etv + ">0 OR "
      + ContentStatusTable.Columns.meta_data_downloaded + ">0 OR "
      + ContentStatusTable.Columns.meta_data_downloaded_etv + ">0 )";
  /**
   * Matches issues that are not GONE in either copy, have a positive last_opened_date, and have a
   * metablock in the main or the etv copy.
   */
  public static final String OPENED_ISSUE_SELECTION = "("
      + ContentStatusTable.Columns.state.name() + "!='" + ContentStatus.State.GONE.name() + "' OR "
      + ContentStatusTable.Columns.state_etv.name() + "!='" + ContentStatus.State.GONE.name() + "') AND "
      + ContentStatusTable.Columns.last_opened_date.name() + ">0 AND ("
      + ContentStatusTable.Columns.has_metablock.name() + "=1 OR "
      + ContentStatusTable.Columns.has_metablock_etv.name() + "=1)";
  /**
   * Appends a single "?" placeholder, so callers must pass exactly one selection argument holding
   * the cutoff date.
   */
  public static final String LAST_OPENED_BEFORE_DATE_SELECTION = OPENED_ISSUE_SELECTION + " AND "
          + ContentStatusTable.Columns.last_opened_date.name() + "<?";
  @SerializedName("id")
  private String issueId;
  /**
   * -1 marks an issue whose title has not been set yet.
   */
  private long titleId = -1L;
  private String titleName;
  private String titleNkc;
  private String name;
  private String description;
  private String imageResourceBase;
  private String coverDate;
  private String coverSortDate;
  private String coverDateFormat;
  private String goLiveDate;
  /**
   * Defaults to the plain issue publication type, which the issue-only createContentValues
   * overload also writes.
   */
  private String type = StandaloneArticle.PubType.ISSUE.issueString;
  private String lastOpenedDate;
  private String created;
  private ContentStatus.State state = ContentStatus.State.UNKNOWN;
  private Policy policy = Policy.UNPINNED;
  private int userPageGroup;
  private int userChildPage;
  private boolean isPrerelease = false;
  /**
   * Caches the metablock URL; when empty, getMetablockUrl fills it from the provider's
   * download-root column.
   */
  private String metaUrl;
  private boolean contentVersionUnsupported = false;
  private long downloadedSize = 0;
  private long metadataDownloaded = 0;
  private long totalMetadataSize = 1;
  private long totalArchiveSize = 0;
  private long totalPreviewImageCount = 0;
  private long downloadedPreviewImageCount = 0;
  /**
   * Set only by the cursor and parcel constructors; getTitleName, getDisplayTitle and isFullObject
   * depend on it.
   */
  private Title title;
  /**
   * Keeps only the ids, keycode, sort date and publication type from the article, so name, dates
   * and title stay unset until the full object is loaded.
   */
  public Issue(StandaloneArticle article) {
    this.issueId = article.getIssueId();
    this.titleId = article.getTitleId();
    this.titleNkc = article.tkc;
    this.coverSortDate = article.coverSortDate;
    this.type = article.pubType.issueString;
  }

  public Issue(String issueId, String imageResourceBase,
      String coverSortDate, String coverDate, String coverDateFormat, String goLiveDate) {
    this.issueId = issueId;
    this.imageResourceBase = imageResourceBase;
    this.coverSortDate = coverSortDate;
    this.coverDate = coverDate;
    this.coverDateFormat = coverDateFormat;
    this.goLiveDate = goLiveDate;
  }

  public Issue(long titleId, String titleNkc, String coverSortDate) {
    this.titleId = titleId;
    this.titleNkc = titleNkc;
    this.coverSortDate = coverSortDate;
  }

  /**
   * Builds the issue from the title's latest-issue fields and then reads the rest from the same
   * cursor. The cursor must already sit on a row holding the issue, download-command and
   * content-status columns.
   */
  public Issue(Title title, Cursor currentCursor) {
    issueId = String.valueOf(title.latestIssueId);
    titleId = title.getTitleId();
    coverDate = title.coverDate;
    coverSortDate = title.coverSortDate;
    coverDateFormat = title.coverDateFormat;
    imageResourceBase = title.imageResourceBase;
    this.title = title;
    setFieldsFromCursor(currentCursor);
    // A positive dc_status rebuilds the download command and replaces any command already set by
    // setFieldsFromCursor.
    if (currentCursor.getInt(currentCursor.getColumnIndex(
        DownloadCommandTable.Columns.dc_status.name())) > 0) {
      downloadCommand = com.syvalio.discovery.service.issue.DownloadCommand.fromCursor(currentCursor);
    }
    mContentStatus = ContentStatus.oneFromCursor(currentCursor);
    // Binds the content status read from the shared row to this issue's id.
    mContentStatus.setContainerId(issueId);
  }
  public Issue(String issueId, Cursor cursor) {
    this.issueId = issueId;
    titleId = cursor.getLong(cursor.getColumnIndex(IssueTable.Columns.title_id.name()));
    titleNkc = DbUtil.getString(cursor, TitleTable.Columns.title_keycode.name());
    // Builds the title from the same joined row, so the cursor must also carry the title columns.
    title = new Title(titleId, cursor);
    coverSortDate = cursor.getString(cursor.getColumnIndex(IssueTable.Columns.cover_sort_date.name()));
    coverDate = cursor.getString(cursor.getColumnIndex(IssueTable.Columns.cover_date.name()));
    coverDateFormat = cursor.getString(cursor.getColumnIndex(
        IssueTable.Columns.cover_date_format.name()));
    goLiveDate = cursor.getString(cursor.getColumnIndex(
        IssueTable.Columns.go_live_date.name()));
    imageResourceBase = cursor.getString(cursor.getColumnIndex(
        IssueTable.Columns.thumbnail_prefix.name()));
    setFieldsFromCursor(cursor);
    mContentStatus = ContentStatus.oneFromCursor(cursor);
    mContentStatus.setContainerId(issueId);
  }

  /**
   * Reads the issue id from the _id column and then delegates all other parsing to the
   * two-argument constructor.
   */
  public Issue(Cursor cursor) {
    this(DbUtil.getString(cursor, IssueTable.Columns._id.name()), cursor);
  }
  @Override
  public DownloadCommand getDownloadCommand() {
    return downloadCommand;
  }
  /**
   * Fills the fields that both cursor constructors share; type is always overwritten from the row,
   * even when the column is null.
   */
  private void setFieldsFromCursor(Cursor cursor) {
    name = cursor.getString(cursor.getColumnIndex(IssueTable.Columns.issue_name.name()));
    description = cursor.getString(cursor.getColumnIndex(IssueTable.Columns.issue_description.name()));
    created = cursor.getString(cursor.getColumnIndex(IssueTable.Columns.issue_created.name()));
    isPrerelease = cursor.getInt(cursor.getColumnIndex(IssueTable.Columns.is_prerelease.name())) != 0;
    String downloadRoot = cursor.getString(cursor.getColumnIndex(IssueTable.Columns.download_root.name()));
    // An empty download_root leaves metaUrl unset, so getMetablockUrl queries the provider later
    // instead of caching an empty value.
    if (!TextUtils.isEmpty(downloadRoot)) {
      setDownloadRoot(downloadRoot);
    }
    int loadout = cursor.getColumnIndex(DownloadCommandTable.Columns.dc_container_id.name());
    // Builds a download command only when getColumnIndex returns a positive index and that column
    // holds a positive container id.
    if (loadout > 0 && cursor.getLong(loadout) > 0) {
      downloadCommand = com.syvalio.discovery.service.issue.DownloadCommand.fromCursor(cursor);
    }
    type = cursor.getString(cursor.getColumnIndex(IssueTable.Columns.type.name()));
  }
  /**
   * Writes the URL to the provider row; the instance cache set by the other setDownloadRoot is not
   * changed.
   */
  public static void setDownloadRoot(String issueId, String downloadRoot) {
    ContentResolver resolver = NimApplication.getInstance().getContentResolver();
    ContentValues values = new ContentValues();
    values.put(IssueContract.Issue.downloadRoot, downloadRoot);
    resolver.update(IssueContract.issueUri(issueId), values, null, null);
  }

  public enum Version {
    UNKNOWN, V4
  }

  /**
   * With async set, the update runs on AsyncQueryHandler's worker thread with token 0 and returns
   * at once; otherwise it blocks until the provider finishes. Either way the row count is not
   * reported.
   */
  public static void updateIssue(Context context, String issueId, ContentValues values, boolean async) {
    ContentResolver resolver = context.getContentResolver();
    Uri issueUri = IssueContract.issueUri(issueId);
    if (async) {
      IssueQueryHandler queryHandler = new IssueQueryHandler(resolver);
      queryHandler.startUpdate(0, null, issueUri, values, null, null);
    } else {
      resolver.update(issueUri, values, null, null);
    }
  }
  public Issue.Version getVersion() {
    return Issue.Version.V4;
  }
  /**
   * A subclass is needed because AsyncQueryHandler is abstract; it overrides no completion
   * callbacks, so update results are dropped.
   */
  private static class IssueQueryHandler extends AsyncQueryHandler {
    public IssueQueryHandler(ContentResolver resolver) {
      super(resolver);
    }
  }
  /**
   * Produces one row of values per issue, in list order, using each issue's own
   * createContentValues.
   */
  public static ContentValues[] createContentValues(List<Issue> issues) {
    ContentValues[] list = new ContentValues[issues.size()];
    for (int i = 0; i < issues.size(); i++) {
      list[i] = issues.get(i).createContentValues();
    }
    return list;
  }
  @Override
  public Title getTitle() {
    return title;
  }
  @Override
  public String getTkc() {
    return titleNkc;
  }

  @Override
  public String getThumbnailUrl() {
    // Appends the thumbnail size suffix straight onto the image prefix; a null prefix gives a
    // string that starts with "null".
    return getImageResourceBase() + Thumbnail.getSize();
  }

  @Override
  public String getIssueId() {
    return issueId;
  }

  @Override
  public long getTitleId() {
    return titleId;
  }

  public void setTitleId(long titleId) {
    this.titleId = titleId;
  }

  /**
   * Prefers the attached title's name, and falls back to the name set through setTitleName only
   * when no title is attached.
   */
  public String getTitleName() {
    if(title != null) {
      return title.titleName;
    } else {
      return titleName;
    }
  }

  public void setTitleName(String titleName) {
    this.titleName = titleName;
  }

  public String getTitleNkc() {
    return titleNkc;
  }

  public String getGoLiveDate() {
    return goLiveDate;
  }

  public void setTitleNkc(String titleNkc) {
    this.titleNkc = titleNkc;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public String getFormattedCoverDate() {
    return getFormattedCoverDate(getCoverDate(), getCoverSortDate(), getCoverDateFormat());
  }

  /**
   * With no format, the raw cover date is returned unchanged; otherwise CoverDateFormatter formats
   * it with the application context.
   */
  public static String getFormattedCoverDate(String coverDate, String coverSortDate, String coverDateFormat) {
    if(TextUtils.isEmpty(coverDateFormat)) {
      return coverDate;
    } else {
      Context context = NimApplication.getInstance();
      return CoverDateFormatter.formatCoverDate(context, coverDate, coverSortDate, coverDateFormat);
    }
  }

  public String getName() {
    return name;
  }

  public String getCoverDate() {
    return coverDate;
  }

  public String getCoverDateFormat() {
    return coverDateFormat;
  }

  public String getDescription() {
    return description;
  }

  public String getImageResourceBase() {
    return imageResourceBase;
  }

  @Override
  public String getCoverSortDate() {
    return coverSortDate;
  }

  public String getCreated() {
    return created;
  }

  public ContentStatus.State getState() {
    return state;
  }

  public void setIsPrerelease(boolean isPrerelease) {
    this.isPrerelease = isPrerelease;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Issue other = (Issue) o;

    if (!issueId.equals(other.getIssueId())) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(issueId);
  }

  public Policy getPolicy() {
    return policy;
  }
  /**
   * Both overloads are static synchronized, so deletions of any issue run one at a time on the
   * class lock.
   */
  synchronized public static void delete(String issueId, String releaseableStorage) throws StorageException {
    delete(issueId, releaseableStorage, false);
  }

  synchronized public static void delete(String issueId, String releaseableStorage,
      boolean forceResetState) {
    Context context = NimApplication.getInstance();
    try {
      // With no location given, the location is looked up in the entitlement database.
      if(releaseableStorage == null) {
        releaseableStorage =
            EntitlementDatabase.getInstance().getStorageLocation(issueId);
      }
      // A StorageException ends this loop and skips the remaining presentation classes, but the
      // catch below lets record and file cleanup continue.
      for (PresentationClass presClass : PresentationClass.values()) {
        Storage storage = IssueStorage.getIssueStorage(issueId,
            presClass, releaseableStorage);
        storage.clearThumbnails();
        storage.purge();
      }
    } catch (StorageException e) {
      Timber.d(e);
    }
    // Archive rows are removed through the provider whether or not storage purging succeeded.
    int archiveEntriesDeleted = context.getContentResolver().delete(
        IssueContract.archiveUri(issueId), null, null);
    Timber.d("Deleted %d archive records for Issue [%s]", archiveEntriesDeleted, issueId);
    for (PresentationClass presClass : PresentationClass.values()) {
      File issueDatabaseFile = IssueStorage.getIssueDatabaseFile(issueId, presClass);
      // Logs both a missing file and a failed delete; neither stops the loop over the other
      // presentation classes.
      if ((!issueDatabaseFile.exists()) || !(issueDatabaseFile.delete())) {
        Timber.d("Could not delete virtual issue file for Issue [%s]", issueId);
      }
    }
    // forceResetState picks ContentStatus.resetState over clearState; the change event is posted
    // afterwards in either case.
    if(forceResetState) {
      ContentStatus.resetState(issueId);
    } else {
      ContentStatus.clearState(issueId);
    }
    Events.postOnMainThread(new NotifyLibraryOfChangeEvent());
  }
  /**
   * Writes an issue row with an empty name and description, the plain issue type and prerelease
   * off; the empty description is then dropped by the private overload.
   */
  public static ContentValues createContentValues(String issueId, long titleId,
      String coverDate, String coverSortDate, String coverDateFormat, String goLiveDate,
      String thumbnailPrefix) {
    return createContentValues(issueId, titleId, "", "",
        coverDate, coverSortDate, coverDateFormat, goLiveDate, thumbnailPrefix,
        StandaloneArticle.PubType.ISSUE.issueString, false);
  }
  /**
   * Optional text fields are put only when non-empty, so an update leaves those columns as they
   * are and an insert leaves them at their defaults. Id, title id, name, sort date, thumbnail
   * prefix, type and prerelease flag are always written.
   */
  private static ContentValues createContentValues(String issueId, long titleId, String issueName, 
      String issueDescription, String coverDate, String coverSortDate, String coverDateFormat,
      String goLiveDate, String thumbnailPrefix, String pubType, boolean isPrerelease) {
    ContentValues values = new ContentValues();
    values.put("_id", issueId);
    values.put(IssueContract.Issue.titleId, titleId);
    values.put(IssueContract.Issue.issueName, issueName);
    if (!TextUtils.isEmpty(issueDescription)) {
      values.put(IssueContract.Issue.issueDescription, issueDescription);
    }
    if (!TextUtils.isEmpty(coverDate)) {
      values.put(IssueContract.Issue.coverDate, coverDate);
    }
    values.put(IssueContract.Issue.coverSortDate, coverSortDate);
    if (!TextUtils.isEmpty(coverDateFormat)) {
      values.put(IssueContract.Issue.coverDateFormat, coverDateFormat);
    }
    if (!TextUtils.isEmpty(goLiveDate)) {
      values.put(IssueContract.Issue.goLiveDate, goLiveDate);
    }
    values.put(IssueContract.Issue.thumbnailPrefix, thumbnailPrefix);
    values.put(IssueContract.Issue.type, pubType);
    // Stores the flag as 1 or 0, matching the != 0 check in setFieldsFromCursor.
    values.put(IssueContract.Issue.isPrerelease, isPrerelease ? 1 : 0);
    return values;
  }
  public ContentValues createContentValues() {
    return createContentValues(issueId, titleId, name, description, coverDate, coverSortDate,
       coverDateFormat, goLiveDate, imageResourceBase, type, isPrerelease);
  }
  @Override
  public String toString() {
    // Pads fields to fixed widths so log lines for many issues line up, e.g. titleId 42 is printed
    // right-aligned in ten characters.
    return String.format("Issue [%s] (%10d, %30s, %10s, %10s, %8s lastOpened:%20s)",
        issueId, titleId, name, coverSortDate, state, policy, lastOpenedDate);
  }
  // Strips the file name from the metablock URL, keeping the trailing slash.
  @Override
  public String getDownloadRoot() {
    String metablockUrl = getMetablockUrl();
    if(!TextUtils.isEmpty(metablockUrl)) {
      // A URL with no slash gives lastIndexOf -1, so the substring is empty rather than null; for
      // "a/b/meta" the result is "a/b/".
      return metablockUrl.substring(0, metablockUrl.lastIndexOf('/') + 1);
    }
    return null;
  }
  @Override
  public String getMetablockUrl() {
    // Only an empty cache triggers the provider query, so a non-empty URL stays until
    // setDownloadRoot or refreshUponMetablockDownloaded replaces it.
    if(TextUtils.isEmpty(metaUrl)) {
      metaUrl = ContentProviderUtils.queryColumn(
          IssueContract.issueUri(issueId), IssueContract.Issue.downloadRoot);
    }
    return metaUrl;
  }
  public void setDownloadRoot(String url) {
    metaUrl = url;
  }
  /**
   * Returns ids from the provider as strings, read as longs so each id comes back in its numeric
   * form. A null cursor yields Collections.emptyList, which callers cannot add to.
   */
  static public List<String> selectIssueIdsAsList(Context context, String selection, String[] selectionArgs) {
    final String[] projection = new String[]{ "_id" };
    final ContentResolver resolver = context.getContentResolver();
    List<String> list = Collections.emptyList();
    Cursor cursor = null;
    try {
      cursor = resolver.query(IssueContract.issuesUri, projection, selection, selectionArgs, null);
      if (cursor != null) {
        list = new ArrayList<>(cursor.getCount());
        // moveToFirst on an empty cursor leaves it after the last row, so the loop body never runs
        // and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          list.add(String.valueOf(cursor.getLong(cursor.getColumnIndex(projection[0]))));
          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return list;
  }
  /**
   * Runs raw SQL over issue joined to content_status, with the selection appended as given, so it
   * must be valid over the join; the selection constants above fit. Each id is paired with 0.
   */
  static public List<SerializablePair<String, Integer>> selectIssueIdsAsList(String selection, String[] selectionArgs) {
    final String statement = "SELECT " + IssueTable.Columns._id
        + " FROM issue JOIN content_status ON issue." + IssueTable.Columns._id
        + " = content_status." + ContentStatusTable.Columns.container_id
        + " WHERE " + selection;
    List<SerializablePair<String, Integer>> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = EntitlementDatabase.getInstance().database.rawQuery(statement, selectionArgs);
      if (cursor.moveToFirst()) {
        do {
          list.add(SerializablePair.create(cursor.getString(0), 0));
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      // Any exception is logged and the rows read so far are returned, so callers get a partial or
      // empty list instead of an error.
      Timber.d(e, "Error querying for issue id list");
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return list;
  }
  /**
   * Must read fields in exactly the order writeToParcel writes them; the enum ordinal -1 restores
   * a null state or policy.
   */
  private Issue(Parcel in) {
    issueId = in.readString();
    titleId = in.readLong();
    titleNkc = in.readString();
    titleName = in.readString();
    name = in.readString();
    description = in.readString();
    imageResourceBase = in.readString();
    coverSortDate = in.readString();
    coverDate = in.readString();
    coverDateFormat = in.readString();
    goLiveDate = in.readString();
    type = in.readString();
    lastOpenedDate = in.readString();
    created = in.readString();
    title = in.readParcelable(Title.class.getClassLoader());
    int stateOrdinal = in.readInt();
    state = stateOrdinal == -1 ? null : ContentStatus.State.values()[stateOrdinal];
    int policyOrdinal = in.readInt();
    policy = policyOrdinal == -1 ? null : Policy.values()[policyOrdinal];
    userPageGroup = in.readInt();
    userChildPage = in.readInt();
    isPrerelease = in.readByte() != 0;
    metaUrl = in.readString();
    contentVersionUnsupported = in.readByte() != 0x00;
    downloadedSize = in.readLong();
    metadataDownloaded = in.readLong();
    totalMetadataSize = in.readLong();
    totalArchiveSize = in.readLong();
    totalPreviewImageCount = in.readLong();
    downloadedPreviewImageCount = in.readLong();
    // The content status is read last, after the size counters, matching the final write.
    mContentStatus = in.readParcelable(ContentStatus.class.getClassLoader());
  }

  public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
    @Override
    public Issue createFromParcel(Parcel source) {
      return new Issue(source);
    }
    @Override
    public Issue[] newArray(int size) {
      return new Issue[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(issueId);
    dest.writeLong(titleId);
    dest.writeString(titleNkc);
    dest.writeString(titleName);
    dest.writeString(name);
    dest.writeString(description);
    dest.writeString(imageResourceBase);
    dest.writeString(coverSortDate);
    dest.writeString(coverDate);
    dest.writeString(coverDateFormat);
    dest.writeString(goLiveDate);
    dest.writeString(type);
    dest.writeString(lastOpenedDate);
    dest.writeString(created);
    dest.writeParcelable(title, 0);
    // Enums are written as ordinals, so reordering the State or Policy constants changes how
    // parcels are decoded.
    dest.writeInt(state == null ? -1 : state.ordinal());
    dest.writeInt(policy == null ? -1 : policy.ordinal());
    dest.writeInt(userPageGroup);
    dest.writeInt(userChildPage);
    dest.writeByte((byte) (isPrerelease ? 1 : 0));
    dest.writeString(metaUrl);
    dest.writeByte((byte) (contentVersionUnsupported ? 1 : 0x00));
    dest.writeLong(downloadedSize);
    dest.writeLong(metadataDownloaded);
    dest.writeLong(totalMetadataSize);
    dest.writeLong(totalArchiveSize);
    dest.writeLong(totalPreviewImageCount);
    dest.writeLong(downloadedPreviewImageCount);
    dest.writeParcelable(mContentStatus, 0);
  }

  public static enum Policy {
    UNPINNED,
    CLOUD_DOWNLOAD
  }

  @Override
  protected V4MetablockParser createParser(PresentationClass presentationClass) {
    return new V4MetablockParser(this, presentationClass);
  }

  @Override
  public String getContainerId() {
    return issueId;
  }

  @Override
  public Storage newStorage(PresentationClass presentationClass) {
    String storage = getContentStatus().getStorageLocation();
    if(!TextUtils.isEmpty(storage) && Storage.getStorageDir() == null) {
      storage = "";
    }
    return new IssueStorage(issueId, presentationClass, storage);
  }

  @Override
  public Observable<Optional<? extends Container>> getFullObject() {
    return IssueRepo.getInstance()
        .getIssueByTkcAndCoverSortDate(titleId, titleNkc, coverSortDate)
        .map(issueOptional -> issueOptional);
  }

  @Override
  public String getCoverDateOrFormattedCoverDate () {
    // Advanced article containers show no date at all; other types show the raw cover date unless
    // a format is set.
    if(StandaloneArticle.PubType.ADVANCED_ARTICLE_CONTAINER.issueString.equals(getType())) {
      return "";
    }
    String coverDate = this.coverDate ;
    if(shouldGetFormattedDate()) {
      coverDate = CoverDateFormatter.formatCoverDate(NimApplication.getInstance(), getName(), coverSortDate, coverDateFormat);
    }
    return coverDate;
  }
  
  private boolean shouldGetFormattedDate() {
    return coverDateFormat != null && coverDateFormat.length() > 0;
  }

  @Override
  public boolean isFullObject() {
    return title != null && issueId != null;
  }

  @Override
  public String getSubTitle() {
    return getFormattedCoverDate();
  }

  @Override
  public String getDisplayTitle() {
    // Needs an attached title, which only the cursor and parcel constructors provide.
    return getTitle().getName();
  }

  @Override
  public Observable<Optional<Void>> refreshUponMetablockDownloaded() {
    return Observable.defer(() -> {
      Cursor cursor = EntitlementDatabase.getInstance().briteDatabase.query("select download_root from issue where _id=?", new String[]{issueId});
      try {
        if(cursor != null && cursor.moveToFirst()) {
          this.metaUrl = DbUtil.getString(cursor, IssueTable.Columns.download_root.name());
        }
      } catch (SQLiteException e) {
        Timber.d(e);
      } finally {
        if(cursor != null) {
          cursor.close();
        }
      }
      return Observable.just(new Optional<>(null));
    });
  }

  @Override
  public Observable<InterimModel> downloadMetablock(PresentationClass pc) {
    return null;
  }

  @Override
  public int getContainerType() {
    return 0;
  }
}
