/*
 * Fetches one issue by id for the current device class and upserts it into the entitlement
 * database; an IOException is logged and the issue is skipped.
 */
package com.syvalio.discovery.api.request;

import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.IssueResponse;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.Issue;

import java.io.IOException;

import timber.log.Timber;

public class IssueByIdWebserviceRequest extends WebserviceRequest {
  private String issueId;

  public IssueByIdWebserviceRequest(String inIssueId) {
    issueId = inIssueId;
  }

  @Override protected final void performRequest() {
    final Issue issue;
    try {
      issue = ApiProvider.getStoreApi()
          .getIssueById(issueId, NimEnv.getDeviceClassName()).execute().body().result;
      EntitlementDatabase.getInstance().upsertIssue(issue.createContentValues());
    } catch (IOException e) {
      Timber.e(e, "Error fetching issue.");
    }
  }

  /**
   * Appending the id gives each issue its own key: the base key, an underscore, then the id.
   */
  @Override protected final String getRequestKey() {
    return super.getRequestKey() + "_" + issueId;
  }

  /**
   * Returns 0, whereas the other requests read their refresh interval from resources.
   */
  @Override protected final int getMaxAgeMinutes() {
    return 0;
  }
}
