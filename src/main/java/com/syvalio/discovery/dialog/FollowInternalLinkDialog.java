/*
 * Confirms following an internal link from a standalone article open in the reader. One factory
 * stores article and page uuids, with riuuid always null, and the other stores a nav-to target.
 * onCreate copies the arguments into fields. Follow wraps the reader's current StandaloneArticle
 * in an Issue and builds an IssueOpeningDefinition from whichever target was given. OpeningManager
 * opens it, and the current reader finishes on success. The platform DialogFragment is used here,
 * so it is shown through the activity's getFragmentManager, not the support manager.
 */
package com.syvalio.discovery.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.open.IssueOpeningDefinition;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;

/**
 * Asks the user whether to follow an internal link (given by riuuid, article uuid and page uuid,
 * or by a nav-to target) and open it in the reader, or to cancel it and stay in the current
 * context of reading.
 */
public class FollowInternalLinkDialog extends DialogFragment {

	/**
	 * Argument keys; each factory fills only its own keys, and onCreate reads all four.
	 */
	private static final String ARGS_KEY_NAVTO = "ARGS_KEY_NAVTO";
	private static final String ARGS_KEY_EXTERNAL_RIUUID = "ARGS_KEY_EXTERNAL_RIUUID";
	private static final String ARGS_KEY_EXTERNAL_ARTICLE_UUID = "ARGS_KEY_EXTERNAL_ARTICLE_UUID";
	private static final String ARGS_KEY_EXTERNAL_PAGE_UUID = "ARGS_KEY_EXTERNAL_PAGE_UUID";
	private String externalRiUuid = null;
	private String externalArticleUuid = null;
	private String externalPageUuid = null;
	private String navTo = null;

	OpeningManager.OpenResultListener openResultListener;

	/**
	 * @param article uuid of the external article
	 * @param page    uuid of the external page
	 */
	public static FollowInternalLinkDialog newExternalInstance(String article, String page) {
		FollowInternalLinkDialog dialog = new FollowInternalLinkDialog();
		dialog.setCancelable(false); // This dialog needs to stick around until the user makes a choice
		Bundle bundle = new Bundle();
		bundle.putString(ARGS_KEY_EXTERNAL_RIUUID, null);
		bundle.putString(ARGS_KEY_EXTERNAL_ARTICLE_UUID, article);
		bundle.putString(ARGS_KEY_EXTERNAL_PAGE_UUID, page);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Also not cancelable, so the user must choose Follow or Cancel.
	 */
	public static FollowInternalLinkDialog newNavToInstance(String navTo) {
		FollowInternalLinkDialog dialog = new FollowInternalLinkDialog();
		dialog.setCancelable(false);
		Bundle bundle = new Bundle();
		bundle.putString(ARGS_KEY_NAVTO, navTo);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getString returns null for keys that are absent, so a nav-to instance has all three uuid
		// fields null and an external instance has navTo null.
		Bundle args = getArguments();
		externalRiUuid = args.getString(ARGS_KEY_EXTERNAL_RIUUID);
		externalArticleUuid = args.getString(ARGS_KEY_EXTERNAL_ARTICLE_UUID);
		externalPageUuid = args.getString(ARGS_KEY_EXTERNAL_PAGE_UUID);
		navTo = args.getString(ARGS_KEY_NAVTO);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View customView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_alert_custom, null);

		customView.findViewById(R.id.title).setVisibility(View.GONE);
		TextView messageView = customView.findViewById(android.support.design.R.id.message);
		messageView.setText(R.string.follow_internal_link_dialog_msg);

		builder
			.setView(customView)
			.setPositiveButton(R.string.follow_internal_link_dialog_button_follow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Assumes the host activity is a NIMReader whose opening container is a
					// StandaloneArticle; any other host fails these casts with a
					// ClassCastException.
					NIMReader reader = (NIMReader) getActivity();
					StandaloneArticle article = (StandaloneArticle) reader.openingDefinition.getContainer();
					Issue issue = new Issue(article);
					OpenFrom openFrom = new OpenFrom(reader.openingDefinition.openFrom);
					// The open-from metric is rebuilt from the reader's and its field 8 is set to
					// "ArticleContent".
					openFrom.fields[8] = "ArticleContent";
					// All three uuids null chooses the nav-to path. For example
					// newNavToInstance("x") goes to forIssueWithNavTo, while
					// newExternalInstance(a, p) with a non-null id goes to forIssueWithInfo.
					// newExternalInstance(null, null) also takes the nav-to path, with navTo null.
					IssueOpeningDefinition openingDefinition =
						(externalRiUuid == null && externalArticleUuid == null && externalPageUuid == null)
							? IssueOpeningDefinition.forIssueWithNavTo(issue, openFrom, navTo)
							: IssueOpeningDefinition.forIssueWithInfo(issue, openFrom, externalRiUuid, externalArticleUuid, externalPageUuid);
					openResultListener = new OpeningManager.OpenResultListener() {
						@Override
						public final void onSuccess() {
							// The current reader is finished only after the new opening succeeds,
							// so on failure the user stays where they were.
							if (reader != null && !reader.isFinishing()) {
								reader.finish();
							}
						}

						@Override
						public final void onError(Throwable e) {

						}
					};
					OpeningManager.open(reader, openingDefinition, openResultListener);

				}
			})
			.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

}
