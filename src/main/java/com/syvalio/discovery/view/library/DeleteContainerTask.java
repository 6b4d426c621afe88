/*
 * Deletes the containers named by a batch of id pairs on a background thread, and can then purge
 * the webview storage. When it finishes, it sends an empty message, obtained from the caller's
 * handler, back through a Messenger. The completion message is sent from a finally block around
 * the work, so it also goes out when a deletion throws. onCancelled sends a completion message
 * too. The work runs at a thread priority one step lower, and the old priority is put back on a
 * normal return.
 */
package com.syvalio.discovery.view.library;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.storage.WebviewStorage;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.utils.SerializablePair;

import timber.log.Timber;

/**
 * Task to delete specific (or all) content.
 */
public class DeleteContainerTask extends AsyncTask<SerializablePair<String, Integer>, Void, Void> {


    /**
     * Source of the completion message; the Messenger wrapped around it delivers that message back
     * to the same handler.
     */
    private Handler handler;
    /**
     * True only when the constructor message is exactly "REMOVE_ALL"; a null message or any other
     * string leaves it false.
     */
    private boolean removeAll = false;
    private Messenger messenger;


    public DeleteContainerTask(Handler handler, String message) {
        super();
        this.handler = handler;
        messenger = new Messenger(this.handler);
        removeAll = (message != null && "REMOVE_ALL".equals(message)) ? true : false;
    }

    @Override
    protected
    Void doInBackground(SerializablePair<String, Integer>... params) {
        return deleteIssues(params);
    }


    @Override
    protected void onCancelled() {
        sendCompletion();
    }

    /**
     * Helper to send the completion message to the handler
     */
    private void sendCompletion() {
        // The message is empty, so the receiver learns only that the task ended, not which items
        // were deleted.
        Message msg = handler.obtainMessage();
        try {
            Timber.d("Sending completion message to handler");
            messenger.send(msg);
        } catch (RemoteException e) {
            Timber.d(e, "Handler missing!");
        }
    }

    /**
     * Method takes any parameter of type SerializablePair which is used to delete the appropriate
     * Issue from storage
     *
     * @param params varargs of SerializablePair items containing issueId
     */
    @SafeVarargs
    private final Void deleteIssues(SerializablePair<String, Integer>... params) {

        // Lowers the priority by one but never below MIN_PRIORITY; for example, 5 becomes 4 and 1
        // stays 1.
        int nPrio = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Math.max(Thread.MIN_PRIORITY, nPrio - 1));

        try {
            for (SerializablePair<String, Integer> item : params) {
                try {
                    Timber.d("Deletion of Issue [%s] in progress.", item.first);

                    // Cancellation is checked before each item, and the loop breaks, leaving later
                    // pairs undeleted. The purge below still runs when removeAll is set.
                    if (isCancelled()) {
                        Timber.d("Task cancelled, we quit.");
                        break;
                    }
                    Container.delete(item, true);
                } catch (StorageException e) {
                    Timber.d(e, "Issue [%s] could not be deleted!!", item.first);
                }
            }

            if (removeAll) {
                WebviewStorage storage = new WebviewStorage();
                try {
                    storage.purge();
                } catch (StorageException e) {
                    Timber.d(e);
                }
            }
        } finally {
            sendCompletion();
        }
        // Puts back the priority saved at entry.
        Thread.currentThread().setPriority(nPrio);
        return null;
    }
}
