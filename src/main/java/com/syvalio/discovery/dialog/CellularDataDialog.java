/*
 * Asks whether a download that the cellular data setting blocks may use cellular data for all
 * magazines, for this magazine only, or not now. showIfNeeded stores the issue id in a static
 * pending slot and checks the block, and restoreDialog later matches any existing dialog against
 * that slot, dismissing it or showing a new one. Each answer builds a CellularDataOverrideEvent
 * from the fragment's arguments and posts it on the main thread. Both allow answers also pass the
 * event to IssuePreparationService. The answered flag set by every answer decides in onDismiss
 * whether the pending id is cleared, and while started the fragment listens on the event bus for
 * network changes.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.event.CellularDataOverrideEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.issue.DownloadCommand;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.squareup.otto.Subscribe;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * This dialog asks the user how to honor any cellular data limitations that they have set.
 * The pressed button is broadcast upon answering.
 */
public class CellularDataDialog extends DialogFragment {
	/**
	 * The class name serves as one fixed tag for every issue, so a FragmentManager finds at most
	 * one of these dialogs by it.
	 */
	private static final String dialogTag = CellularDataDialog.class.getName();
	/**
	 * Set only by the three answer paths; onDismiss reads it so that a dismissal made elsewhere,
	 * such as by restoreDialog, keeps the pending issue id.
	 */
	boolean answered = false;

	/**
	 * Returns true whenever the issue's download is blocked on cellular, even if nothing is shown
	 * because defer is true or a dialog already exists; otherwise it clears the pending id and
	 * returns false. forCloud only feeds the block check, while cloudDownload goes into the
	 * dialog's arguments.
	 */
	public static boolean showIfNeeded(FragmentManager fragmentManager, String issueId,
			boolean forCloud, boolean cloudDownload, boolean defer) {

		// The pending id is set before the check so that a deferred call still leaves the issue
		// for restoreDialog to show later.
		setPendingIssueId(issueId);
		if (!IssuePreparationService.isDownloadBlockedOnCellular(issueId, forCloud)) {
			setPendingIssueId(null);
			return false;
		}

		// A new dialog is only shown when it is not deferred and none is showing yet
		if (!defer && fragmentManager.findFragmentByTag(dialogTag) == null) {
			CellularDataDialog dialog = (CellularDataDialog) fragmentManager.findFragmentByTag(dialogTag);
			if (dialog != null) {
				dialog.dismiss();
			}
			showDialog(fragmentManager, issueId, cloudDownload);
		}

		return true;
	}

	/**
	 * Not cancelable, so back presses and outside taps can't close it without an answer.
	 * executePendingTransactions commits the show at once, so the next findFragmentByTag with this
	 * tag finds the new dialog.
	 */
	private static void showDialog(FragmentManager fragmentManager, String issueId, boolean cloudDownload) {
		CellularDataDialog dialog = new CellularDataDialog();
		dialog.setCancelable(false);

		Bundle bundle = new Bundle();
		bundle.putString("issue_id", issueId);
		bundle.putBoolean("cloud_download", cloudDownload);
		dialog.setArguments(bundle);

		dialog.show(fragmentManager, dialogTag);
		fragmentManager.executePendingTransactions();
	}

	/**
	 * A found dialog is dismissed if its issue id differs from the pending id or that issue is no
	 * longer blocked (checked with forCloud false). A new one is shown, with cloudDownload true,
	 * only when none remains and the pending id is still blocked. Example: the dialog shows issue
	 * A and the pending id is a blocked B, so A is dismissed and B is shown. Such a dismissal
	 * leaves answered false, so the pending id survives.
	 */
	public static void restoreDialog(FragmentManager fragmentManager) {
		CellularDataDialog dialog = (CellularDataDialog) fragmentManager.findFragmentByTag(dialogTag);
		if (dialog != null) {
			Bundle args = dialog.getArguments();
			String issueId = args.getString("issue_id");

			if ((issueId != null && !issueId.equals(getPendingIssueId()))
				|| !IssuePreparationService.isDownloadBlockedOnCellular(issueId, false)) {
				dialog.dismiss();
				dialog = null;
			}
		}

		if (dialog == null && !TextUtils.isEmpty(getPendingIssueId())
			&& IssuePreparationService.isDownloadBlockedOnCellular(getPendingIssueId(), false)) {
			showDialog(fragmentManager, getPendingIssueId(), true);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View customView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_alert_custom, null);

		TextView titleView = customView.findViewById(R.id.title);
		Drawable icon = ContextCompat.getDrawable(
			getActivity(), R.drawable.ic_warning_dark_36dp);

		// The icon is a square 1.5 times the title's text size, so 24px text gives a 36px icon;
		// the 8dp padding is converted to pixels by screen density.
		int iconSize = (int) (1.5f * titleView.getPaint().getTextSize());
		icon.setBounds(0, 0, iconSize, iconSize);
		titleView.setCompoundDrawables(icon, null, null, null);
		titleView.setCompoundDrawablePadding(
			(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		titleView.setText(R.string.dialog_about_to_use_cellular_data_title);
		TextView messageView = customView.findViewById(android.support.design.R.id.message);
		messageView.setText(R.string.dialog_about_to_use_cellular_data_message);

		builder.setView(customView);

		// Persists cellular data as enabled for all downloads, then posts the event and hands it
		// to the service so the blocked download can proceed.
		builder.setPositiveButton(R.string.cellular_all_magazines, (dialog, which) -> {
			Property.CELLULAR_DATA_ENABLED.putBoolean(getActivity(), true);

			CellularDataOverrideEvent event = new CellularDataOverrideEvent(
				CellularDataOverrideEvent.CellularPermission.ALL_MAGAZINES_USE_CELLULAR,
				getArguments().getString("issue_id"), getArguments().getBoolean("cloud_download"));
			Events.postOnMainThread(event);
			IssuePreparationService.onCellularDataOverride(event);
			dismiss();
			answered = true;
		});

		// Sets cellular_override to the YES ordinal on download_command rows whose dc_container_id
		// equals the pending issue id, running on the database executor. The dialog is dismissed
		// at once, without waiting for the update.
		builder.setNeutralButton(R.string.this_magazine_only, (dialog, which) -> {
			ContentValues values = new ContentValues();
			values.put(DownloadCommandTable.Columns.cellular_override.name(),
				DownloadCommand.CellOverrideStatus.YES.ordinal());
			String where = DownloadCommandTable.Columns.dc_container_id + "=?";

			EntitlementDatabase database = EntitlementDatabase.getInstance();
			new DownloadCommandTable();
			database.updateObservable("download_command", values, where, getPendingIssueId())
				.subscribeOn(Schedulers.from(EntitlementDatabase.executor))
				.subscribe(new DisposableObserver() {
					@Override
					public void onNext(Object aLong) {
						// The emitted value is the updated row count. With 0 rows the error is
						// only logged, and the override event is still built and sent below.
						if ((int) aLong > 0) {
							// Notifies observers of the issues URI so they reload and see the
							// override.
							NimApplication.getInstance().getContentResolver().notifyChange(IssueContract.issuesUri, null);
						} else {
							Log.e(CellularDataDialog.class.getName(), "No download command found for " + getPendingIssueId());
						}
						CellularDataOverrideEvent event = new CellularDataOverrideEvent(
							CellularDataOverrideEvent.CellularPermission.THIS_MAGAZINE_USES_CELLULAR,
							getArguments().getString("issue_id"), getArguments().getBoolean("cloud_download"));
						IssuePreparationService.onCellularDataOverride(event);
						Events.postOnMainThread(event);
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onComplete() {
					}
				});

			dismiss();
			answered = true;
		});

		// Shares denyCellularThisTime with onNetworkStateChange.
		builder.setNegativeButton(R.string.not_now, (dialog, which) -> denyCellularThisTime());

		return builder.create();
	}


	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so network events reach the dialog only
		// while it is started.
		Events.register(this);
	}

	@Override
	public void onStop() {
		Events.unregister(this);
		super.onStop();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (answered) {
			// If the dismiss is not caused by answering, don't clear the pending issue id
			setPendingIssueId(null);
		}
	}


	/**
	 * Static, so it is shared by all instances and outlives a recreated fragment. The accessors
	 * are synchronized because the neutral answer reads it in onNext, which runs on the database
	 * executor since no observeOn is applied.
	 */
	private static String pendingIssueId = null;

	private static synchronized void setPendingIssueId(String pendingIssueId) {
		CellularDataDialog.pendingIssueId = pendingIssueId;
	}

	static synchronized String getPendingIssueId() {
		return pendingIssueId;
	}


	@Subscribe
	public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
		// Answers "not now" when the event's connected flag is set while NetworkStateMonitor
		// reports no connection.
		if (event.connected && !NetworkStateMonitor.isNetworkConnected()) {
			denyCellularThisTime();
		}
	}

	/**
	 * Clears the service's whole download queue, not just this issue, and posts
	 * NO_CELLULAR_THIS_TIME. Unlike the allow answers, it does not call onCellularDataOverride.
	 */
	final void denyCellularThisTime() {
		String issueId = getArguments().getString("issue_id");
		IssuePreparationService.clearDownloadQueue();
		Events.postOnMainThread(new CellularDataOverrideEvent(
			CellularDataOverrideEvent.CellularPermission.NO_CELLULAR_THIS_TIME,
			issueId, getArguments().getBoolean("cloud_download")));
		dismiss();
		answered = true;
	}

}
