/*
 * Tells the user that content needs a different API version, with NimEnv.getApiVersion() inserted
 * into the message, and offers a single OK button. Every dismissal posts one
 * IssuePreparerEvent.LeaveBehindEvent carrying the container id and whether OK was pressed. The
 * orientation is locked between onActivityCreated and onDestroy.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.utils.ActivityUtil;

public class ContentVersionErrorLeaveBehindDialog extends DialogFragment {

	/**
	 * Becomes true only when OK is pressed. A dismissal by any other means, such as a back press
	 * on this cancelable dialog, reports false.
	 */
	private boolean leaveBehind = false;

	/**
	 * The issue id is stored under "ContainerId" and read back in onDismiss, so it survives the
	 * fragment being recreated.
	 */
	public static ContentVersionErrorLeaveBehindDialog newInstance(String issueId) {
		ContentVersionErrorLeaveBehindDialog dialog = new ContentVersionErrorLeaveBehindDialog();
		Bundle bundle = new Bundle();
		bundle.putString("ContainerId", issueId);
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		ActivityUtil.lockOrientation(getActivity());
	}

	@Override
	public void onDestroy() {
		ActivityUtil.unlockOrientation(getActivity());
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View customView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_alert_custom, null);
		((TextView) customView.findViewById(R.id.title)).setText(R.string.content_version_mismatch_dialog_leavebehind_title);
		builder.setIcon(R.drawable.ic_warning_dark_36dp);

		// The formatted message is the builder's title, while the custom view holds the separate
		// title string, and setIcon puts the icon in the builder's title area.
		return builder
			.setTitle(getString(R.string.content_version_mismatch_dialog_leavebehind_message, NimEnv.getApiVersion()))
			.setView(customView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					leaveBehind = true;
					dismiss();

				}
			}).create();
	}


	/**
	 * Runs on every dismissal, including after OK, so subscribers get exactly one event for each
	 * closing of the dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Events.postOnMainThread(new IssuePreparerEvent.LeaveBehindEvent(getArguments().getString("ContainerId"), leaveBehind));

	}

}
