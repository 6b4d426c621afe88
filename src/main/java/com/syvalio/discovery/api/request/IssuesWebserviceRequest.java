/*
 * Loads every issue of one title for the current device class and bulk-inserts them through the
 * content resolver at the issues URI. Requests are told apart per title: the request key, the
 * same-type check and the sync event all carry titleId, so requests for two different titles stay
 * separate.
 */
package com.syvalio.discovery.api.request;

import android.content.ContentValues;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.IssuesResponse;
import com.syvalio.discovery.event.IssuesSyncEvent;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class IssuesWebserviceRequest extends WebserviceRequest {
  private final long titleId;

  public IssuesWebserviceRequest(long inTitleId) {
    super();
    titleId = inTitleId;
  }

  @Override protected final void performRequest() {
    final List<Issue> issues;
    try {
      final IssuesResponse body = ApiProvider.getStoreApi()
          .getIssues(titleId, NimEnv.getDeviceClassName()).execute()
          .body();
      // A null body, as for a non-2xx response, returns without inserting anything.
      if (body == null) {
        Timber.e("Error fetching issues.");
        return;
      }
      issues = body.result.items;

      // Setting title id explicitly.
      for (Issue issue : issues) {
        issue.setTitleId(titleId);
      }

      final ContentValues[] cvInsert = Issue.createContentValues(issues);
      NimApplication.getInstance().getContentResolver()
          .bulkInsert(IssueContract.issuesUri, cvInsert);
    } catch (IOException e) {
      Timber.e(e, "Error fetching issues.");
    }
  }

  @Override protected final int getMaxAgeMinutes() {
    return NimApplication.getInstance().getResources().getInteger(
        R.integer.store_issues_refresh_minutes);
  }

  /**
   * The class comparison is exact, so a subclass instance never matches; two requests match only
   * when both target the same titleId, so 12 matches 12 but not 13.
   */
  @Override public final boolean isSameRequestType(WebserviceRequest other) {
    final Class thisCls = IssuesWebserviceRequest.class,
        thatCls = other.getClass();

    if (thisCls != thatCls) {
      return false;
    }

    final IssuesWebserviceRequest that = (IssuesWebserviceRequest) other;
    return titleId == that.titleId;
  }

  @Override
  public final SyncEvent createSyncEvent(final SyncEvent.SyncType inSyncType,
                                         final SyncEvent.SyncResult inSyncResult) {
    // The event carries titleId, so listeners can tell which title's sync it reports.
    return new IssuesSyncEvent(inSyncType, inSyncResult, titleId);
  }

  @Override protected final String getRequestKey() {
    return super.getRequestKey() + "_" + titleId;
  }
}
