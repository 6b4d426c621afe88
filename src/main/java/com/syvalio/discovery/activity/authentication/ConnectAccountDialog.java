/*
 * Shows a two-button prompt over AuthenticationActivity that cannot be dismissed without choosing
 * a button. It acts on the host activity's fields directly rather than returning a result. The
 * create button switches the activity to the "AutoCreateAccount" provider, gives it credentials
 * built from the presenter's sign-in progress, and starts sign-in in the createAccount state. The
 * connect button only increments a counter on the activity. Both handlers cast the host to
 * AuthenticationActivity, so any other host fails with ClassCastException.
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
import com.syvalio.discovery.activity.authentication.credentials.AutoCreateAccountCredentials;

public class ConnectAccountDialog extends DialogFragment {
    /**
     * info must be non-null, because its provider name is read into the arguments under
     * "provider". setCancelable(false) blocks back-press and outside-tap dismissal, and
     * setRetainInstance keeps the fragment across configuration changes.
     */
    public static void showConnectAccount(Activity activity, SocialAccountInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString("provider", info.getProvider());
        ConnectAccountDialog dialog = new ConnectAccountDialog();
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.setRetainInstance(true);
        dialog.show(activity.getFragmentManager(), "CONNECT_ACCOUNT");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.generic_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.connect_account_title);
        ((TextView) view.findViewById(android.support.design.R.id.message)).setText(R.string.connect_account_message);
        builder.setView(view).setNegativeButton(R.string.connect_account_create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AuthenticationActivity activity = (AuthenticationActivity) ConnectAccountDialog.this.getActivity();
                SignInProgress progress = activity.presenter.signInProgress;
                // Replaces whatever provider the activity held. The credentials are then built
                // from the email and social account recorded in the presenter's signInProgress, so
                // that progress must already hold them.
                activity.authProvider = activity.authProviderFactory.getProvider("AutoCreateAccount");
                activity.authProvider.setCredentials(new AutoCreateAccountCredentials(progress.email, progress.socialAccountInfo));
                activity.signIn(activity.authProvider, SignInProgress.State.createAccount);
                activity.updateNetworkState();
            }
        }).setPositiveButton(R.string.connect_account_connect, new DialogInterface.OnClickListener() {
            // This button starts no sign-in; it only calls incrementCreatedCount on the host
            // activity.
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ((AuthenticationActivity) ConnectAccountDialog.this.getActivity()).incrementCreatedCount();
            }
        });
        return builder.create();
    }
}
