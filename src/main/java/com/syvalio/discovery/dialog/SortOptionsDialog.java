/*
 * Shows a single-choice list of the sort types that belong to one issue filter. show() puts the
 * filter type into the arguments and adds the dialog under a fixed tag. onCreateDialog builds the
 * labels and preselects the current sort. Tapping an option saves it through
 * IssueSortType.saveSort, reports it to analytics when the filter has a user action, and closes
 * the dialog.
 */
package com.syvalio.discovery.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;

/**
 * Dialog for selecting the sort order for a specific issue filter. The
 * current sort option is preselected and only the options of the filter
 * are shown.
 */
public class SortOptionsDialog extends DialogFragment {

	/**
	 * Shows the dialog unless one is already shown.
	 *
	 * @param activity   the calling activity
	 * @param filterType the filter to sort
	 */
	public static void show(final Activity activity, final IssueFilterType filterType) {
		FragmentManager fm = activity.getFragmentManager();

		// If a fragment with this tag is already attached, a second call returns without adding
		// another dialog, for example after a double tap.
		if(fm.findFragmentByTag(TAG_DIALOG_SORT) != null) {
			return;
		}

		SortOptionsDialog dialog = new SortOptionsDialog();
		Bundle args = new Bundle();
		args.putSerializable(ARGS_KEY_FILTER_TYPE, filterType);
		dialog.setArguments(args);
		// Back presses and, through setCanceledOnTouchOutside below, taps outside the dialog close
		// it without saving anything.
		dialog.setCancelable(true);
		dialog.show(fm, TAG_DIALOG_SORT);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Bundle args = getArguments();
		final IssueFilterType filterType = (IssueFilterType) args.getSerializable(ARGS_KEY_FILTER_TYPE);
		IssueSortType[] sortTypes = IssueSortType.getOptions(filterType);
		CharSequence[] options = IssueSortType.getLabels(sortTypes);
		// The index comes from the sort already saved for this filter, so the current choice is
		// shown as checked.
		int selectedIndex = IssueSortType.getSelectedIndex(filterType);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View header = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_header, null);
		((TextView) header.findViewById(R.id.title)).setText(R.string.dialog_sortBy);
		header.findViewById(android.support.design.R.id.message).setVisibility(View.GONE);
		AlertDialog dialog = builder.setTitle(R.string.dialog_sortBy)
			.setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The options are fetched again and indexed by which. This depends on
					// getOptions returning the same order that was used to build the labels.
					IssueSortType sortType = IssueSortType.getOptions(filterType)[which];
					IssueSortType.saveSort(sortType, filterType);
					UserAction action = getUserAction(filterType);
					// Filters with no user action save the sort but send no analytics event.
					if(action != null) {
						UserAnalytics.getInstance().trackLabelEvent(action, sortType.metricsString);
					}
					dialog.dismiss();
				}
			})
			.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Returns the filter's userAction field, which may be null, as the caller checks.
	 */
	static UserAction getUserAction(final IssueFilterType filterType) {
		return filterType.userAction;
	}

	private static final String ARGS_KEY_FILTER_TYPE = "ARGS_KEY_FILTER_TYPE";
	private static final String TAG_DIALOG_SORT = "TAG_DIALOG_SORT";
}
