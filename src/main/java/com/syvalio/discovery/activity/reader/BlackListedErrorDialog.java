/*
 * Alert dialog telling the user that the named issue is blacklisted. Its only button, a neutral
 * OK, dismisses it. The issue name travels through the fragment arguments, so it survives the
 * dialog being recreated.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.syvalio.discovery.R;

public class BlackListedErrorDialog extends DialogFragment {

    public static BlackListedErrorDialog newInstance(String issueName) {
        BlackListedErrorDialog dialog = new BlackListedErrorDialog();
        Bundle args = new Bundle();
        // Stored under the "title" key, which onCreateDialog reads back as the issue name.
        args.putString("title", issueName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires creation through newInstance. Without arguments, getArguments() returns null
        // and this line throws.
        String issueName = getArguments().getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(R.string.usability_error_blacklist_title)
                .setMessage(getString(R.string.usability_error_blacklist_message, issueName))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
