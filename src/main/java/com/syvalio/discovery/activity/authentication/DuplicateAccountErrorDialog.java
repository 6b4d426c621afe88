/*
 * Shows a single-button dialog with the duplicate-account title and message; OK simply dismisses
 * it. However the dialog goes away, the dismiss hook restores the host AuthenticationActivity's
 * network menu from its hasFavorites flag and then hands control to the base class.
 */
package com.syvalio.discovery.activity.authentication;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;

public class DuplicateAccountErrorDialog extends DialogFragment {
    /**
     * Unlike the connect dialog, this one stays cancelable and is not retained. Back-press or an
     * outside tap also closes it, and that path still reaches onDismiss.
     */
    public static void showDuplicateAccountError(Activity activity) {
        DuplicateAccountErrorDialog dialog = new DuplicateAccountErrorDialog();
        dialog.show(activity.getFragmentManager(), "TAG_DUPLICATE_ERROR");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.generic_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.duplicate_account_title);
        ((TextView) view.findViewById(android.support.design.R.id.message)).setText(R.string.duplicate_account_message);
        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DuplicateAccountErrorDialog.this.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // getActivity is null once the fragment is detached, and the host may be another activity
        // type. The cast runs only when both checks pass; instanceof alone would also reject null.
        if (this.getActivity() != null && this.getActivity() instanceof AuthenticationActivity) {
            AuthenticationActivity activity = (AuthenticationActivity) this.getActivity();
            activity.setNetworkMenuVisible(activity.hasFavorites);
        }

        // The super call is still needed, because DialogFragment's own onDismiss removes the
        // fragment when the dialog closes.
        super.onDismiss(dialogInterface);
    }
}
