package com.syvalio.discovery.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.db.tables.CategoryTable;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.TitleTable;

public class IssueContract {

	/**
	 * Read in static initialization through NimApplication.getInstance(), so the application
	 * instance must exist before any member of this class is first used; every base URI below is
	 * built from this value.
	 */
	public static final String authority = NimApplication.getInstance().getString(R.string.providerAuthorityMain);

	public static final Uri nothingUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("nothing").build();

	public static final Uri issuesUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("issues").build();

	public static Uri issueUri(String id) {
		return issuesUri.buildUpon().appendPath(id).build();
	}

	public static Uri issuesForTitle(long id) {
		return issuesUri.buildUpon().appendPath("title").appendPath(Long.toString(id)).build();
	}

	public static final Uri titlesUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("titles").build();
	/**
	 * Shares the titles prefix, with a fixed "favorites" segment instead of an id.
	 */
	public static final Uri favoriteTitlesUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("titles").appendPath("favorites").build();

	public static Uri titleUri(long id) {
		return titlesUri.buildUpon().appendPath(Long.toString(id)).build();
	}

	public static final Uri categoriesUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("categories").build();
	public static final Uri categoryTitlesUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("category_titles").build();

	/**
	 * Sits under the titles prefix; titleCategoryUriForId appends a numeric id to it, giving
	 * titles/category/<id>.
	 */
	public static final Uri titleCategoryUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("titles").appendPath("category").build();

	public static Uri titleCategoryUriForId(long id) {
		return titleCategoryUri.buildUpon().appendPath(Long.toString(id)).build();
	}

	/**
	 * Mirrors titleCategoryUri under the issues prefix; issueCategoryUriForId adds the id.
	 */
	public static final Uri issueCategoryUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("issues").appendPath("category").build();

	public static Uri issueCategoryUriForId(long id) {
		return issueCategoryUri.buildUpon().appendPath(Long.toString(id)).build();
	}
	
	public static final Uri archivesUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("archives").build();

	public static Uri archiveUri(String id) {
		return archivesUri.buildUpon().appendPath(id).build();
	}

	public static final Uri downloadProgressUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("download_progress").build();

	public static Uri downloadProgressUriFor(String id) {
		return downloadProgressUri.buildUpon().appendPath(id).build();
	}

	/**
	 * Builds a WHERE clause with one "title." + IssueTable _id "=?" placeholder per title, joined
	 * by OR. For example, 3 gives three clauses and two ORs, so the caller must bind exactly three
	 * selection arguments. A count of zero or less skips the loop and returns an empty string.
	 */
	public static String buildTitleIdSelection(int numberOfTitles) {
		String selection = "";
		String id = "title." + IssueTable.Columns._id + "=?";
		for (int i = 0; i < numberOfTitles; i++) {
			selection += id;
			// OR follows every clause except the last, so the clause never ends in a dangling OR.
			if (i != (numberOfTitles - 1)) {
				selection += " OR ";
			}
		}
		return selection;
	}

	/**
	 * appendPath encodes its argument, so a pathToFile such as "pages/1.jpg" becomes one encoded
	 * segment after the archive id, not two segments.
	 */
	public static Uri archiveUriWithPath(String id, String pathToFile) {
		return archivesUri.buildUpon().appendPath(id).appendPath(pathToFile).build();
	}

	public static final Uri downloadCommandUri = Uri.parse("content://" + IssueContract.authority).buildUpon().appendPath("download_command").build();

	public static Uri downloadCommandUriFor(String id) {
		return downloadCommandUri.buildUpon().appendPath(id).build();
	}

	/**
	 * A row entry in the Title table.
	 */
	public interface Title extends BaseColumns {
		String titleName = TitleTable.Columns.title_name.name();
		String titleKeycode = TitleTable.Columns.title_keycode.name();
		String latestIssueId = TitleTable.Columns.latest_issue_id.name();
		String imageResourceBase = TitleTable.Columns.image_resource_base.name();
		String latestCoverSortDate = TitleTable.Columns.latest_cover_sort_date.name();
		String latestCoverDate = TitleTable.Columns.latest_cover_date.name();
		String latestCoverDateFormat = TitleTable.Columns.latest_cover_date_format.name();
		String latestGoLiveDate = TitleTable.Columns.latest_go_live_date.name();
		String deliveryFrequency = TitleTable.Columns.delivery_frequency.name();
		String isAutoDownload = TitleTable.Columns.is_auto_download.name();
		String opened = TitleTable.Columns.opened.name();
		String favorite = TitleTable.Columns.favorite.name();
		String subscriptionType = TitleTable.Columns.subscription_type.name();
		/**
		 * Starts with _ID and puts imageResourceBase before latestIssueId. The projection array
		 * below drops _ID and swaps those two columns, so indices differ between the arrays by
		 * more than a one-place shift; read a cursor with the same array used to query it.
		 */
		String[] projectionWithId = { _ID, titleName, titleKeycode, imageResourceBase, latestIssueId, latestCoverSortDate, latestCoverDate, latestCoverDateFormat, latestGoLiveDate, deliveryFrequency, isAutoDownload, opened, favorite, subscriptionType };
		/**
		 * Issue.fullProjection appends this array rather than projectionWithId, so the combined
		 * array carries only the issue's _ID.
		 */
		String[] projection =    {     titleName, titleKeycode,                          latestIssueId, imageResourceBase, latestCoverSortDate, latestCoverDate, latestCoverDateFormat, latestGoLiveDate, deliveryFrequency, isAutoDownload, opened, favorite, subscriptionType };
	}

	/**
	 * A row entry in the Category table.
	 */
	public interface Category extends BaseColumns {
		String categoryName = CategoryTable.Columns.category_name.name();
		String rank = CategoryTable.Columns.rank.name();
	}

	/**
	 * A row entry in the Issue table.
	 */
	public static class Issue implements BaseColumns {
		/**
		 * Issue constants mix IssueTable and ContentStatusTable columns, so a projection built
		 * from them reads columns of both tables.
		 */
		public static final String titleId = IssueTable.Columns.title_id.name();

		public static final String issueName = IssueTable.Columns.issue_name.name();
		public static final String issueDescription = IssueTable.Columns.issue_description.name();

		public static final String previewPrefix = IssueTable.Columns.preview_prefix.name();
		public static final String thumbnailPrefix = IssueTable.Columns.thumbnail_prefix.name();

		public static final String coverDate = IssueTable.Columns.cover_date.name();
		public static final String coverSortDate = IssueTable.Columns.cover_sort_date.name();
		public static final String coverDateFormat = IssueTable.Columns.cover_date_format.name();
		public static final String goLiveDate = IssueTable.Columns.go_live_date.name();

		public static final String type = IssueTable.Columns.type.name();

		public static final String lastOpenedDate = ContentStatusTable.Columns.last_opened_date.name();
		public static final String lastPageViewed = ContentStatusTable.Columns.lastPageViewed.name();
		/**
		 * The only column in this class written with a table prefix, so it names the
		 * content_status table's updated column explicitly.
		 */
		public static final String contentStatusUpdated = "content_status." + ContentStatusTable.Columns.updated.name();

		public static final String downloadedSize = ContentStatusTable.Columns.downloaded_size.name();
		public static final String downloadedSizeEtv = ContentStatusTable.Columns.downloaded_size_etv.name();

		public static final String metaDataDownloaded = ContentStatusTable.Columns.meta_data_downloaded.name();
		public static final String metaDataDownloadedEtv = ContentStatusTable.Columns.meta_data_downloaded_etv.name();
		public static final String totalMetaDataSize = ContentStatusTable.Columns.total_meta_data_size.name();
		public static final String totalMetaDataSizeEtv = ContentStatusTable.Columns.total_meta_data_size_etv.name();

		public static final String storageLocation = ContentStatusTable.Columns.storage_location.name();
		public static final String supportsEtv = ContentStatusTable.Columns.supports_etv.name();
		public static final String supportsResponsive = ContentStatusTable.Columns.supports_responsive.name();
		public static final String primaryPresentationClass = ContentStatusTable.Columns.primary_presentation_class.name();

		public static final String issueCreated = IssueTable.Columns.issue_created.name();
		public static final String state = ContentStatusTable.Columns.state.name();
		public static final String stateEtv = ContentStatusTable.Columns.state_etv.name();
		public static final String downloadRoot = IssueTable.Columns.download_root.name();
		public static final String userChildPage = ContentStatusTable.Columns.user_child_page.name();

		public static final String hasMetablock = ContentStatusTable.Columns.has_metablock.name();
		public static final String hasMetablockEtv = ContentStatusTable.Columns.has_metablock_etv.name();

		public static final String totalPreviewImageCount = ContentStatusTable.Columns.total_preview_image_count.name();
		public static final String totalPreviewImageCountEtv = ContentStatusTable.Columns.total_preview_image_count_etv.name();
		public static final String downloadedPreviewImageCount = ContentStatusTable.Columns.downloaded_preview_image_count.name();
		public static final String downloadedPreviewImageCountEtv = ContentStatusTable.Columns.downloaded_preview_image_count_etv.name();

		public static final String totalArchiveSize = ContentStatusTable.Columns.total_archive_size.name();
		public static final String totalArchiveSizeEtv = ContentStatusTable.Columns.total_archive_size_etv.name();
		
		public static final String contentVersionUnsupported = IssueTable.Columns.content_version_unsupported.name();

		public static final String version = IssueTable.Columns.version.name();
		public static final String isPrerelease = IssueTable.Columns.is_prerelease.name();

		/**
		 * 40 entries; their order fixes the cursor index of each column, and fullProjection copies
		 * them in this order to indices 0 to 39.
		 */
		public static final String[] projection =     {   _ID,    titleId,    issueName,    issueDescription,    previewPrefix,    thumbnailPrefix,    coverDate,    coverSortDate,    coverDateFormat,    goLiveDate,    type,    lastOpenedDate,    lastPageViewed,    contentStatusUpdated,    downloadedSize,    downloadedSizeEtv,    issueCreated,    state,    stateEtv,    downloadRoot,    userChildPage,    hasMetablock,	 hasMetablockEtv,    metaDataDownloaded,    metaDataDownloadedEtv,    totalMetaDataSize,    totalMetaDataSizeEtv,	  storageLocation,	supportsEtv,    supportsResponsive,	  primaryPresentationClass, totalArchiveSize,    totalArchiveSizeEtv,    totalPreviewImageCount, totalPreviewImageCountEtv,     downloadedPreviewImageCount,    downloadedPreviewImageCountEtv, contentVersionUnsupported,		version,	isPrerelease };

		/**
		 * Sized as the sum of the three source lengths. projection must stay declared above this
		 * line, because static initializers run in textual order and a later declaration would
		 * still be null here.
		 */
		public static final String[] fullProjection =     new String[IssueContract.Issue.projection.length + IssueContract.Title.projection.length + DownloadCommandTable.c().length];
		static {
			int i = 0;
			for ( ; i < IssueContract.Issue.projection.length; i++) {
				IssueContract.Issue.fullProjection[i]= IssueContract.Issue.projection[i];
			}
			// Title columns start where the issue columns ended: with 40 issue columns and 13
			// title columns, they fill indices 40 to 52.
			int j = i;
			for ( ; j < IssueContract.Title.projection.length + i; j++) {
				IssueContract.Issue.fullProjection[j]= IssueContract.Title.projection[j - i];
			}
			// Download-command columns follow from index 53. They are copied from a second call to
			// DownloadCommandTable.c(), whose length must match the one used to size the array.
			int k = j;
			String projectionDl[] = DownloadCommandTable.c();
			for ( ; k < projectionDl.length + j; k++) {
				IssueContract.Issue.fullProjection[k]= projectionDl[k - j];
			}
		}
	}

	/**
	 * A row entry in the Archive table.
	 */
	public interface Archive extends BaseColumns {
		/**
		 * Column names for archive state rows, taken from the ArchiveStateTable enum like the
		 * other nested types.
		 */
		String presentationClass = ArchiveStateTable.Columns.presentation_class.name();
		String state = ArchiveStateTable.Columns.state.name();
		String compressedSize = ArchiveStateTable.Columns.compressed_size.name();
		String explodedSize = ArchiveStateTable.Columns.exploded_size.name();
	}

}
