/*
 * Builds an alert dialog where the user picks a sort order and checks titles to filter article
 * search results. The dialog shares the ArticleSearchViewModel scoped to its parent fragment. Each
 * time the view model's titles map changes, the adapter gets two arrays of titles: one to edit and
 * one holding the starting state. Apply passes the chosen sort and the checked titles to the
 * parent ArticleSearchFragment, but only when the adapter reports pending changes. The sort id and
 * the names of the checked titles are saved with the instance state and applied again in a posted
 * runnable.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.activity.search.ArticleSearchFragment;
import com.syvalio.discovery.activity.search.ArticleSearchViewModel;
import com.syvalio.discovery.activity.search.ArticleSearchViewModelFactory;
import com.syvalio.discovery.activity.search.RefineSearchAdapter;
import com.syvalio.discovery.activity.search.SortOrder;
import com.syvalio.discovery.model.SearchTitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RefineSearchDialog extends DialogFragment {
	private static final String SORT_KEY = "sortOption";
	private static final String CHECKBOXES_KEY = "checkedTitles";

	public static RefineSearchDialog newInstance() {
		RefineSearchDialog searchFragment = new RefineSearchDialog();
		Bundle args = new Bundle();
		searchFragment.setArguments(args);
		return searchFragment;
	}

	/**
	 * Created in onCreateDialog. The observer, both click handlers, onSaveInstanceState and
	 * onStart all read it, and only onStart checks it for null.
	 */
	RefineSearchAdapter adapter;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Fragment parentFragment = getParentFragment();
		final ArticleSearchViewModel viewModel = ViewModelProviders.of(parentFragment, new ArticleSearchViewModelFactory()).get(ArticleSearchViewModel.class);
		// The dialog is the lifecycle owner, so this runs again on every map change while the
		// dialog is active. Each run replaces both arrays and resets the selected and default sort
		// to the view model's order, which discards any unapplied edits.
		viewModel.searchTitlesLiveData.observe(this, searchTitlesMap -> {
			ArticleSearchViewModel localViewModel = ViewModelProviders.of(getParentFragment(), new ArticleSearchViewModelFactory()).get(ArticleSearchViewModel.class);
			// Copy the titles in sorted key order: one set for editing,
			// one that keeps the initial state.
			SearchTitle[] titleNames = new SearchTitle[searchTitlesMap.size()];
			// Keys are sorted so the titles appear in key order; for example, keys "b" and "a"
			// give titles for "a" and then "b".
			String[] keys = new String[searchTitlesMap.size()];
			searchTitlesMap.keySet().toArray(keys);
			Arrays.sort(keys);
			for(int i = 0; i < searchTitlesMap.size(); ++i) {
				titleNames[i] = new SearchTitle(searchTitlesMap.get(keys[i]));
			}

			// Each entry of searchTitles is built with new SearchTitle from the matching
			// initialTitles entry, so toggling a checkbox changes different objects from the ones
			// kept as the starting state.
			SearchTitle[] tmpTitles = titleNames;
			SearchTitle[] searchTitles = new SearchTitle[tmpTitles.length];
			for(int i= 0; i < tmpTitles.length; ++i) {
				searchTitles[i] = new SearchTitle(tmpTitles[i]);
			}
			adapter.searchTitles = searchTitles;
			adapter.initialTitles = tmpTitles;
			adapter.selectedSortId = adapter.defaultSortId = localViewModel.sortOrder.viewId;
			adapter.notifyDataSetChanged();
		});
		final View headerView = getActivity().getLayoutInflater().inflate(R.layout.refine_search_header, (ViewGroup) this.getView(), false);
		TextView headerTitle = headerView.findViewById(R.id.title);
		headerTitle.setText(R.string.refine_header);
		RecyclerView list = headerView.findViewById(android.support.v7.preference.R.id.list);
		list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		adapter = new RefineSearchAdapter(getActivity());
		list.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(headerView).setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// When nothing has changed, Apply only closes the dialog and the parent is never
				// called.
				if (!adapter.hasPendingChanges()) {
					dialog.dismiss();
					return;
				}
				final SortOrder newSort = SortOrder.fromViewId(adapter.selectedSortId);
				final List<SearchTitle> selectedTitles = new ArrayList<>();
				for (SearchTitle title : adapter.searchTitles) {
					if (title.checked) {
						selectedTitles.add(title);
					}
				}
				// The parent must be an ArticleSearchFragment, or this cast throws.
				final ArticleSearchFragment articleSearchFragment = (ArticleSearchFragment) getParentFragment();
				articleSearchFragment.applySortAndFilter(newSort, selectedTitles);
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});

		if(savedInstanceState != null) {
			final SortOrder order = SortOrder.fromViewId(savedInstanceState.getInt(SORT_KEY));
			final String[] titles = savedInstanceState.getStringArray(CHECKBOXES_KEY);
			// The saved names are sorted in place so the posted runnable can match them in one
			// pass.
			Arrays.sort(titles != null ? titles : new String[0]);
			// This is deferred to the header view's queue. When it runs, it overrides the sort and
			// the checked flags of whatever adapter.searchTitles holds at that moment.
			headerView.post(new Runnable() {
				@Override
				public void run() {
					adapter.selectedSortId = order.viewId;
					String[] restoredTitles = titles;
					SearchTitle[] allTitles = adapter.searchTitles;
					int restoredCount = 0;
					for(SearchTitle title : allTitles) {
						// This is a single forward merge: a title is checked only if it equals the
						// next unmatched saved name. With saved names [a, c] and titles a, b, c,
						// both a and c get checked. With saved names [x, b] and titles a, b,
						// nothing is checked, because "x" is never matched and so the pass never
						// reaches "b".
						if(restoredCount < restoredTitles.length && title.titleName.equals(restoredTitles[restoredCount])) {
							title.checked = true;
							++restoredCount;
						} else {
							title.checked = false;
						}
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The selected id goes through SortOrder and back, so the value stored is the viewId of a
		// SortOrder.
		outState.putInt(SORT_KEY, SortOrder.fromViewId(adapter.selectedSortId).viewId);
		List<String> checkedTitles = new ArrayList<>();
		for (SearchTitle title : adapter.searchTitles) {
			if (title.checked) {
				checkedTitles.add(title.titleName);
			}
		}
		// Checked names are saved in display order, and the restore step sorts them again.
		outState.putStringArray(CHECKBOXES_KEY, checkedTitles.toArray(new String[checkedTitles.size()]));
	}

	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog dialog = (AlertDialog) getDialog();
		Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		cancelButton.setTextColor(getActivity().getResources().getColor(R.color.brand));
		if(adapter != null) {
			// The adapter gets the Apply button only here, after the dialog has been built.
			adapter.applyButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		}

	}
}
