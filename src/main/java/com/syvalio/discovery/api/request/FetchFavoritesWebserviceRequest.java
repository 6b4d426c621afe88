/*
 * Reconciles the local favorite flags in the title table with the server's favorites list, and can
 * then push pending local changes back. It fetches the favorite title ids and runs two UPDATE
 * statements in one transaction. It then notifies the titles and issues observers and records
 * whether any favorites exist. When pushToServer is set, it hands off to
 * PostFavoritesWebserviceRequest if that request loads ids to add or remove.
 */
package com.syvalio.discovery.api.request;

import android.content.ContentResolver;

import com.google.common.base.Joiner;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.FavoritesResponse;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;

import java.io.IOException;

import timber.log.Timber;

public class FetchFavoritesWebserviceRequest extends WebserviceRequest {
  private final boolean pushToServer;
  /**
   * Holds the integer resource value, read once when the object is built and returned by
   * getMaxAgeMinutes.
   */
  private final int syncIntervalResId =
      NimApplication.getInstance().getResources().getInteger(R.integer.sync_favorites_interval_mins);
  /**
   * Stays null until a response arrives, so a failed or null fetch leaves it null rather than
   * false.
   */
  public Boolean hasFavorites = null;

  public FetchFavoritesWebserviceRequest(boolean pushToServer) {
    super();
    this.pushToServer = pushToServer;
  }

  @Override
  protected final void performRequest() {
    FavoritesResponse response = null;
    try {
      response = ApiProvider.getSecureStoreApi().getFavorites().execute().body();
    } catch (IOException e) {
      Timber.d(e);
    }
    if (response == null) {
      return;
    }
    Long[] titleIds;

    // An empty response is treated as an empty favorites list.
    if (response != null && response.result != null && response.result.titleIds != null) {
      titleIds = response.result.titleIds;
    } else {
      titleIds = new Long[0];
    }

    EntitlementDatabase database = EntitlementDatabase.getInstance();
    try {
      database.database.beginTransaction();
      String titleIdList;

      // Promotes the rows the server lists; for example, server ids {3, 7} join to "3,7", so a row
      // 3 in NOT_FAVORITE becomes FAVORITE.
      String updateStatement = "UPDATE title"
          + " SET " + TitleTable.Columns.favorite + "='" + Title.FavoritedState.FAVORITE + "'"
          + " WHERE (" + TitleTable.Columns.favorite + "='" + Title.FavoritedState.NOT_FAVORITE + "'"
          + " OR " + TitleTable.Columns.favorite + "='" + Title.FavoritedState.FAVORITE_PENDING + "')"
          + " AND " + TitleTable.Columns._id + " IN (";

      titleIdList = Joiner.on(",").join(titleIds);

      updateStatement += titleIdList + ")";
      database.database.execSQL(updateStatement);

      // Demotes rows missing from the server list and turns off their auto download: with {3, 7},
      // a row 5 in FAVORITE becomes NOT_FAVORITE with is_auto_download 0. FAVORITE_PENDING rows
      // outside the list and UNFAVORITE_PENDING rows inside it match neither update, so they stay
      // pending.
      updateStatement = "UPDATE title"
          + " SET " + TitleTable.Columns.favorite + "='" + Title.FavoritedState.NOT_FAVORITE + "'"
          + ", " + TitleTable.Columns.is_auto_download + "=0"
          + " WHERE (" + TitleTable.Columns.favorite + "='" + Title.FavoritedState.FAVORITE + "'"
          + " OR " + TitleTable.Columns.favorite + "='" + Title.FavoritedState.UNFAVORITE_PENDING + "')"
          + " AND " + TitleTable.Columns._id + " NOT IN (";

      titleIdList = Joiner.on(",").join(titleIds);

      updateStatement += titleIdList + ")";
      database.database.execSQL(updateStatement);

      database.database.setTransactionSuccessful();
    } finally {
      database.database.endTransaction();
    }

    // Observers are notified after the transaction has ended, so they read the committed rows.
    ContentResolver resolver = NimApplication.getInstance().getContentResolver();
    resolver.notifyChange(IssueContract.titlesUri, null);
    resolver.notifyChange(IssueContract.issuesUri, null);

    hasFavorites = titleIds.length > 0;
    if (pushToServer) {
      // The post request is filled from local state by loadPendingFavorites, and it runs only if
      // it found ids to add or remove.
      PostFavoritesWebserviceRequest postRequest = new PostFavoritesWebserviceRequest();
      postRequest.loadPendingFavorites();

      // Push only when there are local changes pending
      if (!postRequest.favoriteIds.isEmpty() || !postRequest.unfavoriteIds.isEmpty()) {
        postRequest.run();
      }
    }
  }

  @Override protected final int getMaxAgeMinutes() {
    return syncIntervalResId;
  }
}
