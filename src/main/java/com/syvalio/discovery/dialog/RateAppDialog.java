/*
 * Asks the user to rate the app now, later or never in a non-cancelable dialog that AlertDialog
 * closes after any button. Never and Now stop ActiveDurationTask's timer and set APP_RATING_NEEDED
 * false, and Now also opens the app store. Later keeps the timer running, stores the current
 * APP_ACTIVE_TIME as APP_RATING_MARK and keeps APP_RATING_NEEDED true. The dialog extends the
 * platform DialogFragment.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.metrics.ActiveDurationTask;

import timber.log.Timber;

/**
 * Asks the user to rate the app now, later or never.
 */
public class RateAppDialog extends DialogFragment {

	/**
	 * Declared as the platform DialogFragment type, so callers show it through the activity's
	 * getFragmentManager.
	 */
	public static DialogFragment newInstance() {
		DialogFragment dialog = new RateAppDialog();
		dialog.setCancelable(false); // This dialog needs to stick around until the user makes a choice
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View customView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_alert_custom, null);

		TextView titleView = customView.findViewById(R.id.title);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_warning_dark_36dp);

		int iconSize = (int) (1.5f * titleView.getPaint().getTextSize());
		icon.setBounds(0, 0, iconSize, iconSize);
		titleView.setCompoundDrawables(icon, null, null, null);
		titleView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		titleView.setText(R.string.dialog_rate_title);
		TextView messageView = customView.findViewById(android.support.design.R.id.message);
		messageView.setText(R.string.dialog_rate_msg);

		builder
			.setView(customView)
			.setNegativeButton(R.string.dialog_rate_button_never, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Timber.d("Rate never!");
					// The timer is cancelled and the flag cleared, so the rating prompt stops
					// being tracked after this answer.
					ActiveDurationTask.cancelTimer();
					Property.APP_RATING_NEEDED.putBoolean(NimApplication.getInstance(), false);
				}
			})
			.setNeutralButton(R.string.dialog_rate_button_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The preference reads and writes run off the main thread. SERIAL_EXECUTOR
					// runs these tasks one at a time in submission order, so repeated Later
					// answers write the mark in order. Example: APP_ACTIVE_TIME of 5400 sets
					// APP_RATING_MARK to 5400, and APP_RATING_NEEDED is set to true.
					new AsyncTask<View, Void, Void>() {
						@Override
						protected Void doInBackground(View... params) {
							long timeMark = Property.APP_ACTIVE_TIME.getLongDefault(NimApplication.getInstance());
							Property.APP_RATING_MARK.putLong(NimApplication.getInstance(), timeMark);
							Timber.d("Rate later!  New mark: %d", timeMark);
							Property.APP_RATING_NEEDED.putBoolean(NimApplication.getInstance(), true);
							return null;
						}
					}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}
			})
			.setPositiveButton(R.string.dialog_rate_button_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The store is opened before the timer is cancelled and the flag is cleared;
					// the flag is cleared whether or not the user actually rates.
					Timber.d("Rate now!");
					NimApplication.openAppStore(getActivity());
					ActiveDurationTask.cancelTimer();
					Property.APP_RATING_NEEDED.putBoolean(NimApplication.getInstance(), false);
				}
			})
			.getContext();
		return builder.create();
	}

}
