/*
 * Warns that downloaded content doesn't match this app version and offers Update, which opens the
 * app store, or OK. Each button dismisses the dialog and posts a
 * VersionMismatchDialogDismissEvent, with code 0 for Update and 1 for OK. The screen orientation
 * stays locked from onActivityCreated until onDestroy. The title uses the shared custom alert
 * layout with a warning icon sized from the title text.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.VersionMismatchDialogDismissEvent;
import com.syvalio.discovery.utils.ActivityUtil;

public class ContentVersionErrorDialog extends DialogFragment {

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Locked here because the activity is attached by now; onDestroy unlocks it, so the two
		// calls always come as a pair.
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

		TextView titleView = customView.findViewById(R.id.title);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_warning_dark_36dp);

		// Icon edge is 1.5 times the title text size, for example 20px text gives a 30px icon.
		int iconSize = (int) (1.5f * titleView.getPaint().getTextSize());
		icon.setBounds(0, 0, iconSize, iconSize);
		titleView.setCompoundDrawables(icon, null, null, null);
		titleView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		titleView.setText(R.string.content_version_mismatch_dialog_title);
		TextView messageView = customView.findViewById(android.support.design.R.id.message);
		messageView.setText(R.string.content_version_mismatch_dialog_message);

		builder.setView(customView);

		// The store is opened first, then the dialog is dismissed, then event code 0 is posted.
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				NimApplication.openAppStore(getActivity());

				dismiss();

				Events.postOnMainThread(new VersionMismatchDialogDismissEvent(0));
			}
		});
		// Code 1 lets subscribers tell OK apart from Update. setCancelable is never called, so the
		// dialog stays cancelable and a back press closes it without posting any event.
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();

				Events.postOnMainThread(new VersionMismatchDialogDismissEvent(1));
			}
		}).getContext();

		return builder.create();
	}

}
