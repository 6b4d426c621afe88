/*
 * A dialog listing favorited titles, including those pending favorite, in ascending name order,
 * each with an auto-download checkbox. A CursorLoader queries the titles and the loader callbacks
 * swap its cursor into the adapter. Toggling a checkbox writes the new auto-download state,
 * restarts the loader to refresh the list and marks the dialog as changed. Metrics are sent
 * whenever the dialog stops, and one entitlement update is requested on detach only if something
 * was toggled. The adapter must exist before the loader starts, because every callback uses it.
 */
package com.syvalio.discovery;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.syvalio.discovery.metrics.AutoDownloadEventData;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.view.AutomaticDownloadViewAdapter;

public class AutomaticDownloadDialog
        extends DialogFragment{
    private RecyclerView recyclerView = null;
    private AutomaticDownloadViewAdapter adapter = null;

    /**
     * Creates a dialog for automatic downloads.
     */
    static public AutomaticDownloadDialog newInstance() {
        AutomaticDownloadDialog dialog = new AutomaticDownloadDialog();

        // Sized for the one argument stored below; no code in this class reads it back.
        Bundle args = new Bundle(1);
        args.putLong("selected_title_id_key", -1);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the no-title style.
        setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so recyclerView is already set when the adapter is attached.
        adapter = new AutomaticDownloadViewAdapter(getActivity());
        adapter.checkedChangeListener = new AutoDlCheckedChangedListener();
        recyclerView.setAdapter(adapter);
        // Loader id 0 is the only loader; restartLoader below reuses the same id.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.dialog_automatic_download, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration decoration = new DividerItemDecoration( recyclerView.getContext(), DividerItemDecoration.VERTICAL );
        recyclerView.addItemDecoration(decoration);
        return v;
    }

    /**
     * The dialog has been hidden, send metrics.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Sent on every stop, tagged as coming from the menu.
        Title.sendAutoDownloadMetrics(AutoDownloadEventData.From.MENU);
    }

    @Override
    public void onDestroyView() {
        // Drops the reference so the destroyed view hierarchy isn't held by the fragment.
        recyclerView = null;
        super.onDestroyView();
    }

    private class AutoDlCheckedChangedListener
            implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Expects the checkbox to carry its title id as a Long under the TAG_TITLE_ID key.
            Long titleId = (Long) buttonView.getTag(R.id.TAG_TITLE_ID);
            Title.setAutoDownload(titleId, isChecked);
            // Re-queries so the list shows the state just written.
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
            autoDownloadChanged = true;
        }
    }

    /**
     * Tracks whether auto-download was toggled during the lifetime of this dialog.
     */
    private boolean autoDownloadChanged;

    @Override
    public void onDetach() {
        super.onDetach();
        // Several toggles in one session still trigger only one entitlement update.
        if (autoDownloadChanged) {
            LibraryService.updateEntitlements(getActivity(), true);
        }
    }

    private static class AutomaticDownloadLoader
            extends CursorLoader
    {
        public AutomaticDownloadLoader(Context context)
        {
            // Selects rows whose favorite column equals FAVORITE or FAVORITE_PENDING, each value
            // quoted into the SQL text, and returns the id, name and auto-download flag.
            super(context,
                    IssueContract.titlesUri,
                    new String[] { "_id", IssueContract.Title.titleName, IssueContract.Title.isAutoDownload },
                    IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE + "' OR " + IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE_PENDING + "'",
                    null,
                    IssueContract.Title.titleName + " ASC");
        }
    }

    /**
     * Callbacks for the automatic download cursor loader.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor)data;
            // Each finished load replaces the adapter's cursor.
            adapter.swapCursor(cursor);
        }


        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The id and args are ignored since only one loader exists.
            return new AutomaticDownloadLoader(getActivity());
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Clears the adapter's cursor when the loader's data is reset.
            adapter.swapCursor(null);
        }
    };
}
