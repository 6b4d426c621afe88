/*
 * Looks up the metadata download URL for one container on a background thread and reports the
 * outcome to a Handler. If the issue has no local row, it first finds the title whose latest issue
 * is this container and refreshes issues for that title's row id. It then calls the metablock
 * endpoint and, on success, records the download root, returns the URL and marks the issue as the
 * title's latest downloaded one. Every outcome is sent as a Message with what=0. arg1 is 0 for a
 * result or 1 for an error. For a result, arg2 is 1 when a URL was found or 0 when not. The Bundle
 * carries container_id.
 */
package com.syvalio.discovery.api.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.api.exception.AuthenticationFailureException;
import com.syvalio.discovery.api.request.IssuesWebserviceRequest;
import com.syvalio.discovery.api.response.MetablockResponse;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.StringUtil;

import retrofit2.Call;

import timber.log.Timber;

public class MetablockTask extends AsyncTask<Void, Void, Void> {
  private final Handler handler;
  private final String containerId;
  private final PresentationClass presentationClass;

  public MetablockTask(Handler handler, String containerId, PresentationClass presentationClass) {
    this.handler = handler;
    this.containerId = containerId;
    this.presentationClass = presentationClass;
  }

  @Override
  protected Void doInBackground(Void... __) {
    return fetchMetablock();
  }

  private Void fetchMetablock() {
    Cursor issueCursor = null;
    Cursor titleCursor = null;

    boolean issueExistsInLocalDb = false;
    try {
      // ensure local row in the issue table
      issueCursor = NimApplication.getInstance()
          .getContentResolver()
          .query(IssueContract.issueUri(containerId), new String[] { BaseColumns._ID },
              null,
              null,
              null);

      if (issueCursor != null && issueCursor.getCount() != 0) {
        issueExistsInLocalDb = true;
      }

      // The title lookup runs only when the issue row is missing. The id passed to the request is
      // the title row's _ID, not the container id.
      if (!issueExistsInLocalDb) {
        titleCursor = NimApplication.getInstance()
            .getContentResolver()
            .query(IssueContract.titlesUri,
                new String[] { BaseColumns._ID },
                IssueContract.Title.latestIssueId + "=?",
                new String[] { containerId },
                null);

        if (titleCursor != null && titleCursor.moveToFirst()) {
          long latestIssueId =
              titleCursor.getLong(titleCursor.getColumnIndex(BaseColumns._ID));
          new IssuesWebserviceRequest(latestIssueId).run();
        }
      }

      if (isCancelled()) {
        return null;
      }

      Call<MetablockResponse> sipCall =
          ApiProvider.getSecureStoreApi().getMetablock(containerId, presentationClass.name());
      // A non-success response has a null body, so reading response.result throws. The catch below
      // then turns that into an error message.
      MetablockResponse response = sipCall.execute().body();

      MetablockResponse.Result result = response.result;

      switch (response.getResponseStatus()) {
        case OK:
          if (result.url == null) {
            sendNotFound();
          } else {
            Issue.setDownloadRoot(containerId, result.url);

            String metaUrlStr = result.url;

            if (StringUtil.isNotWebLink(metaUrlStr)) {
              Timber.d("URL for meta has no protocol.  :(");
              metaUrlStr = "http://" + metaUrlStr;
            }

            sendMessage(createResultMessage(1, metaUrlStr));

            // The result is sent before this parse. A non-numeric containerId throws here and
            // leads to a second, error message for the same container.
            long resultIssueId = Long.parseLong(containerId);

            // update latest downloaded_issue_id in title table
            String updateTitleQuery = "UPDATE title SET " +
                TitleTable.Columns.latest_downloaded_issue_id + "=" + resultIssueId + " WHERE " +
                TitleTable.Columns.latest_issue_id.name() + "=" + resultIssueId;
            EntitlementDatabase.getInstance().database.execSQL(updateTitleQuery);
          }
          break;
        case RESOURCE_NOT_FOUND:
          sendNotFound();
          break;
        case AUTHENTICATION_FAILURE:
          Timber.e(
              new AuthenticationFailureException(sipCall.request().url(), sipCall.request().headers(), ""));

          // Logout and the event happen before the handler gets the error, so listeners see the
          // signed-out state by the time the error arrives.
          NimApplication.logout();
          Events.postOnMainThread(new AuthenticationFailedEvent());

          sendError(null);
          break;
        default:
          // Some other error we cant handle
          sendError(null);
          break;
      }

    } catch (Exception e) {
      Timber.e(e, "Error while getting metablock from server.");
      sendError(e);
    } finally {
      if (issueCursor != null) {
        issueCursor.close();
      }
      if (titleCursor != null) {
        titleCursor.close();
      }
    }
    return null;
  }

  private void sendNotFound() {
    sendMessage(createResultMessage(0, null));
  }

  private void sendError(Exception e) {
    Bundle extras = new Bundle();
    extras.putString("container_id", containerId);
    // arg1=1 marks an error, and the exception, which may be null, is carried in obj.
    Message message = handler.obtainMessage(0, 1, 0, e);
    message.setData(extras);
    sendMessage(message);
  }

  private Message createResultMessage(int issueStatus, String metaUrlStr) {
    Bundle extras = new Bundle();
    extras.putString("container_id", containerId);
    // arg1=0 marks a result. arg2 is 1 when a URL was found or 0 when not, and obj holds the URL.
    Message message = handler.obtainMessage(0, 0, issueStatus, metaUrlStr);
    message.setData(extras);
    return message;
  }

  private void sendMessage(Message message) {
    // Once the task is cancelled, nothing more is delivered, so the handler may get no message at
    // all.
    if (isCancelled()) {
      return;
    }

    try {
      Messenger messenger = new Messenger(handler);
      messenger.send(message);
    } catch (RemoteException e) {
      Timber.d(e);
    }
  }
}
