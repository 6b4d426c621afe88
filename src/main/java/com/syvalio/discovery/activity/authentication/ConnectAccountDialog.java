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

/**
 * Offers to create an account for a pending social sign-in. It must be hosted by
 * AuthenticationActivity, because both buttons cast getActivity() to it.
 */
public class ConnectAccountDialog extends DialogFragment {
    public static void showConnectAccount(Activity activity, SocialAccountInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString("provider", info.getProvider());
        ConnectAccountDialog dialog = new ConnectAccountDialog();
        dialog.setArguments(bundle);
        // Not cancelable, so the user has to press a button. It is retained so it survives
        // activity recreation.
        dialog.setCancelable(false);
        dialog.setRetainInstance(true);
        dialog.show(activity.getFragmentManager(), "CONNECT_ACCOUNT");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View view = LayoutInflater.from(builder.getContext()).inflate(2131492966, null);
        ((TextView) view.findViewById(R.id.title)).setText(2131820717);
        ((TextView) view.findViewById(android.support.design.R.id.message)).setText(2131820716);
        builder.setView(view).setNegativeButton(2131820714, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AuthenticationActivity activity = (AuthenticationActivity) ConnectAccountDialog.this.getActivity();
                SignInProgress progress = activity.presenter.signInProgress;
                // The key must match the "AutoCreateAccount" entry in
                // DaggerAuthenticatorComponent, or the next line fails on a null provider.
                activity.authProvider = activity.authProviderFactory.getProvider("AutoCreateAccount");
                // Reuses the provider and token saved in the presenter's sign-in progress, so that
                // progress must already be recorded.
                activity.authProvider.setCredentials(new AutoCreateAccountCredentials(progress.email, progress.socialAccountInfo));
                activity.signIn(activity.authProvider, SignInProgress.State.createAccount);
                activity.updateNetworkState();
            }
        }).setPositiveButton(2131820715, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ((AuthenticationActivity) ConnectAccountDialog.this.getActivity()).incrementCreatedCount();
            }
        });
        return builder.create();
    }
}
