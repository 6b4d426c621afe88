/*
 * Confirms removing a title from favorites. newInstance stores the title id, the name, the
 * OpenFrom fields and the search flag in the arguments, and onCreate rebuilds them from there.
 * Confirming sets a preference showing that the unfavoriting dialog was seen, closes the dialog,
 * and calls FavoriteUtil.setFavorite with the stored values.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.appboy.ui.R;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.utils.FavoriteUtil;

public class RemoveFavoriteDialog extends DialogFragment {
	private final DialogInterface.OnClickListener removeClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Every confirm writes true to this preference.
			Property.UNFAVORITING_DIALOG_SHOWN.putBoolean(getActivity(), true);
			RemoveFavoriteDialog.this.dismiss();
			// The hosting activity must be a BaseActivity for this cast to work.
			FavoriteUtil.setFavorite((BaseActivity) getActivity(), titleId, titleName, openFrom, true, null, isSearch);
		}
	};

	private long titleId;
	private String titleName;
	private OpenFrom openFrom;
	private boolean isSearch;

	public static RemoveFavoriteDialog newInstance(final long titleId, final String titleName, final OpenFrom openFrom, final boolean isSearch) {
		RemoveFavoriteDialog dialog = new RemoveFavoriteDialog();
		// The dialog is not cancelable, so only Remove or Cancel closes it.
		dialog.setCancelable(false);
		Bundle args = new Bundle();
		args.putLong("TitleToRemove", titleId);
		args.putString("TitleName", titleName);
		// OpenFrom is stored as its copyFields() string array and rebuilt in onCreate through the
		// constructor that takes an array.
		args.putStringArray("FavoritedFrom", openFrom.copyFields());
		args.putBoolean("IsSearch", isSearch);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		titleId = args.getLong("TitleToRemove");
		titleName = args.getString("TitleName");
		openFrom = new OpenFrom(args.getStringArray("FavoritedFrom"));
		this.isSearch = args.getBoolean("IsSearch");
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(View.inflate(getActivity(), R.layout.remove_favorite_dialog, null)).setPositiveButton(R.string.dialog_removeTitle, removeClickListener).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				RemoveFavoriteDialog.this.dismiss();
			}
		});
		return builder.create();
	}
}
