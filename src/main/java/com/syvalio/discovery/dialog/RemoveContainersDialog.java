/*
 * Asks for confirmation before removing a set of containers, each given as a pair of an id and an
 * integer. newInstance or newInstanceForSource puts the set, and possibly a source preference key,
 * into the arguments, and onCreate reads them back. onCreateDialog sets the title to a fixed
 * string for an empty set. Otherwise it uses a plural string built from the number of matching
 * issues found by a content resolver query. On confirm, the set goes to the target fragment's
 * Callback if a target is set, and otherwise straight to IssuePreparationService.cleanUpIssues.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.SerializablePair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RemoveContainersDialog extends DialogFragment {
    /**
     * Implemented by the target fragment, which receives the same set and key that were passed to
     * newInstance.
     */
    public interface Callback {
        public void onContainersRemove(HashSet<SerializablePair<String, Integer>> containerIds, String sourcePrefKey);
    }

    /**
     * Reads containerIds when the button is clicked, and onCreate has already filled it by then.
     */
    private final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The target is null after newInstanceForSource, and also after onSaveInstanceState
            // has cleared it. In both cases the set goes directly to cleanUpIssues, and
            // sourcePrefKey is not used.
            if (getTargetFragment() == null) {
                IssuePreparationService.cleanUpIssues(containerIds);
            } else {
                ((Callback) getTargetFragment()).onContainersRemove(containerIds, sourcePrefKey);
            }
            dismiss();
        }
    };

    private HashSet<SerializablePair<String, Integer>> containerIds;
    private String sourcePrefKey;

    /**
     * The bound T extends Fragment & Callback guarantees the target can be cast to Callback in the
     * click listener.
     */
    public static <T extends Fragment & Callback> RemoveContainersDialog newInstance(HashSet<SerializablePair<String, Integer>> containerIds, T callback, String sourcePrefKey) {
        RemoveContainersDialog dialog = new RemoveContainersDialog();
        // The dialog is not cancelable, so only its two buttons close it.
        dialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putSerializable("ContainerIdsToRemove", containerIds);
        args.putString("sourcePrefKey", sourcePrefKey);
        dialog.setArguments(args);
        dialog.setTargetFragment(callback, 0);
        return dialog;
    }

    /**
     * Wraps one source id as the pair (sourceId, 0). No sourcePrefKey is stored, so onCreate reads
     * null for it.
     */
    public static <T extends Fragment & Callback> RemoveContainersDialog newInstanceForSource(String sourceId) {
        RemoveContainersDialog dialog = new RemoveContainersDialog();
        dialog.setCancelable(false);
        HashSet<SerializablePair<String, Integer>> containersToDelete = new HashSet<>();
        containersToDelete.add(SerializablePair.create(sourceId, 0));
        Bundle args = new Bundle();
        args.putSerializable("ContainerIdsToRemove", containersToDelete);
        dialog.setArguments(args);
        dialog.setTargetFragment(null, 0);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is an unchecked cast of the serialized set stored under the same key by both
        // factory methods.
        containerIds = (HashSet<SerializablePair<String, Integer>>) getArguments().getSerializable("ContainerIdsToRemove");
        sourcePrefKey = getArguments().getString("sourcePrefKey");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clear the target fragment so it is not kept with the saved state.
        setTargetFragment(null, -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Resources res = getActivity().getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title;

        // Figure out how many issues are being removed, and set the dialog title accordingly.
        if (containerIds.isEmpty()) {
            title = res.getString(R.string.dialog_removeContainersTitle_zero);
        } else {
            // Collect the ids of the pairs whose second value is 0.
            List<String> nonSourceIds = new ArrayList<>();
            for (SerializablePair<String, Integer> containerIdPair : containerIds) {
                // Only pairs whose second value is 0 are counted. Pairs with any other value are
                // left out of the query but are still passed on when the user confirms.
                if (containerIdPair.second == 0) {
                    nonSourceIds.add(containerIdPair.first);
                }
            }

            // Quote each id as an SQL string literal.
            List<String> quotedIds = new ArrayList<>();
            for (String id : nonSourceIds) {
                // sqlEscapeString wraps each id in single quotes and doubles any quote inside it;
                // for example, it's becomes 'it''s'.
                quotedIds.add(DatabaseUtils.sqlEscapeString(id));
            }

            // From the collected ids, count the issues with hasMetablock or hasMetablockEtv set.
            int count = 0;
            Cursor countIssues;
            // If no ids were collected, the query is skipped, and a null cursor also leaves the
            // count at 0. For ids a and b, the selection ends in issue._id IN ('a', 'b').
            if (nonSourceIds.isEmpty() || null == (countIssues = getActivity().getContentResolver().query(IssueContract.issuesUri,
                new String[]{BaseColumns._ID},
                "(" + IssueContract.Issue.hasMetablock + "=1 OR " + IssueContract.Issue.hasMetablockEtv + "=1) AND issue."
                + IssueTable.Columns._id + " IN (" + TextUtils.join(", ", quotedIds) + ")", null, null))) {
                // Nothing to query or no cursor: the count stays 0.
            } else {
                // The count is the number of matching rows, and the cursor is closed right after
                // it is read.
                count = countIssues.getCount();
                countIssues.close();
            }

            // Update the text for the dialog accordingly.
            title = res.getQuantityString(R.plurals.dialog_removeContainersTitle, count, count);
        }

        // The header is inflated with the builder's context, so it takes the dialog's theme.
        View header = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_header, null);
        ((TextView) header.findViewById(R.id.title)).setText(title);
        ((TextView) header.findViewById(android.support.design.R.id.message)).setText(R.string.dialog_removeContainersMessage);

        builder.setView(header)
            .setPositiveButton(res.getString(R.string.dialog_removeContainersRemove), positiveClickListener)
            .setNegativeButton(res.getString(R.string.dialog_removeContainersCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });
        return builder.create();
    }
}
