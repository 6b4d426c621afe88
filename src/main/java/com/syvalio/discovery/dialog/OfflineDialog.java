/*
 * Shows a non-cancelable notice that the device is offline, with one button that opens the
 * library. Static helpers find the dialog in an activity's support FragmentManager by a fixed tag.
 * showIfAbsent adds the dialog, isShowing tests whether the tag is present, and dismissIfShowing
 * removes it. Callers use the helpers to keep at most one offline dialog per activity.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.NimApplication;

/**
 * This dialog informs the user that they are offline; its button opens the library.
 */
public class OfflineDialog extends DialogFragment {

	private static final String TAG_DIALOG_OFFLINE = "TAG_DIALOG_OFFLINE";

	public static void showIfAbsent(AppCompatActivity appCompatActivity) {
		// Shows nothing if the tag is already present or the activity is finishing or destroyed.
		// isDestroyed exists only from API 17, so older devices check only isFinishing.
		if (isShowing(appCompatActivity)
			|| appCompatActivity.isFinishing()
			|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appCompatActivity.isDestroyed()) {
			return;
		}

		OfflineDialog offlineDialog = new OfflineDialog();
		offlineDialog.setCancelable(false);
		offlineDialog.show(appCompatActivity.getSupportFragmentManager(), TAG_DIALOG_OFFLINE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View customView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_alert_custom, null);

		TextView titleView = customView.findViewById(R.id.title);
		titleView.setText(R.string.offline_dialog_title);
		TextView messageView = customView.findViewById(android.support.design.R.id.message);
		messageView.setText(R.string.offline_dialog_message);

		builder.setView(customView);

		// The listener doesn't call dismiss; AlertDialog closes itself after a button click, and
		// the library then opens.
		builder.setPositiveButton(R.string.offline_dialog_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NimApplication.openLibrary(getActivity());
			}
		});

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// getView can be null for a dialog fragment, hence the check before bringToFront.
		if (getView() != null) {
			getView().bringToFront();
		}
	}

	public static boolean isShowing(AppCompatActivity appCompatActivity) {
		return findDialog(appCompatActivity) != null;
	}

	private static OfflineDialog findDialog(AppCompatActivity appCompatActivity) {
		FragmentManager fm = appCompatActivity.getSupportFragmentManager();
		return (OfflineDialog) fm.findFragmentByTag(TAG_DIALOG_OFFLINE);
	}

	/**
	 * dismissAllowingStateLoss still removes the dialog after the activity has saved its state,
	 * where dismiss would throw.
	 */
	public static void dismissIfShowing(AppCompatActivity appCompatActivity) {
		OfflineDialog dialog = findDialog(appCompatActivity);
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

}
