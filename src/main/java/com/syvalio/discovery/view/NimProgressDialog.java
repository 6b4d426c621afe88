/*
 * Shows a modal spinner, with a message when one is given, as a DialogFragment kept in the
 * activity's support fragment manager under the tag "nim_progress_dialog". The static show
 * overloads and showDialog look that tag up first and return any fragment already there. Otherwise
 * they put the message and cancelable flag into the arguments bundle, which onCreate reads back
 * before onCreateView builds the view. The static dismiss finds the same tag to close it, and the
 * cancel listener is held only in a field that onCancel reads.
 */
package com.syvalio.discovery.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvalio.discovery.R;

import timber.log.Timber;

/**
 * Dialog that shows an indeterminate progress bar together with an optional message.
 */
public class NimProgressDialog extends DialogFragment {

    /**
     * Taken from the arguments in onCreate and read in onCreateView; null or empty hides the
     * message view and skips the tint and overlay background.
     */
    private String message;
    /**
     * Assigned directly by showDialog rather than through the arguments bundle; onCancel calls it
     * when it is set.
     */
    private OnProgressDialogCancelListener cancelListener;

    public interface OnProgressDialogCancelListener {
        void onCancelled();
    }

    /**
     * Non-cancelable and without a message, so only the spinner shows.
     */
    public static NimProgressDialog show(AppCompatActivity activity, OnProgressDialogCancelListener cancelListener) {
        return showDialog(activity, null, cancelListener, false);
    }

    public static NimProgressDialog show(AppCompatActivity activity, String message) {
        return showDialog(activity, message, null, false);
    }

    public static NimProgressDialog showDialog(AppCompatActivity activity, String messageRes,
                                               OnProgressDialogCancelListener cancelListener,
                                               boolean cancelable) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Test for an existing dialog. Just because we check for a dialog using a tag, doesn't mean
        // we know if the existing dialog is one of our NimProgressDialogs or if it's just some other
        // dialog.  But in our world, we don't do that.
        Fragment prev = fragmentManager.findFragmentByTag("nim_progress_dialog");
        // When a fragment already holds the tag, it is returned as is, and the message, listener
        // and cancelable flag of this call are dropped.
        if (prev != null) {
            // progress dialog already shown
            Timber.d("Progress dialog already visible.  Can't be shown again.");
            return (NimProgressDialog) prev;
        }

        // Create and show the dialog.
        Bundle args = new Bundle();
        // Both keys are read back in onCreate; key_dismiss only decides whether the window is
        // dimmed, while setCancelable below decides whether the dialog can be cancelled.
        args.putString("key_message", messageRes);
        args.putBoolean("key_dismiss", cancelable);

        NimProgressDialog progress = new NimProgressDialog();
        progress.setArguments(args);
        progress.setCancelable(cancelable);
        progress.cancelListener = cancelListener;
        // Commits the transaction under the same tag that the lookup above and dismiss search for.
        progress.show(ft, "nim_progress_dialog");
        return progress;
    }

    /**
     * Does nothing for a null activity. dismissAllowingStateLoss lets this run even after the
     * activity has saved its state, where a plain dismiss would throw.
     */
    public static void dismiss(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("nim_progress_dialog");
        if (prev != null) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
        } else {
            Timber.d("Progress dialog hasn't been shown. Can't dismiss");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the message and store it for laying out the view.
        Bundle args = getArguments();
        message = args.getString("key_message");

        boolean dismissable = args.getBoolean("key_dismiss");

        // For a non-cancelable dialog the activity's own window gets FLAG_DIM_BEHIND with a
        // dimAmount of 0.8, so what lies behind is dimmed by 80 percent.
        if (!dismissable) {
            // Setup semi-transparency
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.dimAmount = 0.8f;
            wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window.requestFeature is rejected once content is set, and onCreateView runs before the
        // DialogFragment attaches the view to the dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.view_nim_progress_dialog, container, false);
        TextView progressMessage = (TextView) view.findViewById(R.id.progress_message);
        ProgressBar progressBar;
        if (TextUtils.isEmpty(message)) {
            progressMessage.setVisibility(View.GONE);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.NoAnimationDialogTheme);

            // Colorize indeterminate progress bar
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            // The drawable is wrapped so the tint can be applied through DrawableCompat, then
            // unwrapped and set back on the bar.
            Drawable wrappedDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrappedDrawable, getActivity().getResources().getColor(R.color.NimPrimary));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
            view.setBackgroundColor(getResources().getColor(R.color.NimOverlay));
            progressMessage.setText(message);
        }
        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }
}
