/*
 * Adapts library rows for picking. The list is title-based, the status icon is hidden, long
 * presses are removed and each row is a PickerItemView. A row's picked look comes from
 * activity.isTitlePicked. When a TitlePickedEvent arrives, every row showing that title refreshes
 * itself, so the current row updates along with the others.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.syvalio.discovery.R;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.LibraryCursorAdapter;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.LibraryItemView;
import com.squareup.otto.Subscribe;

public class PickerCursorAdapter extends LibraryCursorAdapter {
    /**
     * The picker activity that holds pickedTitleIds; each row queries it for its picked state.
     */
    private final FirstTimePickerActivity activity;

    public PickerCursorAdapter(final FirstTimePickerActivity activity, final Fragment fragment, final long categoryId, final String categoryName) {
        super(fragment, IssueFilterType.NONE, categoryId, categoryName);
        this.activity = activity;
    }

    @Override
    public final boolean isTitleBased() {
        return true;
    }

    @Override
    protected final void setStatusIcon(Issue issue, ImageView statusImageView) {
        statusImageView.setVisibility(8);
    }

    @Override
    protected final LibraryAdapterBase.LibraryViewHolder createViewHolder() {
        return new PickerLibraryViewHolder(new PickerItemView(activity));
    }

    private class PickerLibraryViewHolder extends LibraryAdapterBase.LibraryViewHolder {
        public PickerLibraryViewHolder(LibraryItemView libraryItemView) {
            super(libraryItemView);
            // Long presses are removed, so a tap (which picks or unpicks) is the only row gesture.
            itemView.setOnLongClickListener(null);
        }
    }

    private class PickerItemView extends LibraryItemView {
        public PickerItemView(Context context) {
            super(context, true);
        }

        @Subscribe
        public void onTitlePickedEvent(TitlePickedEvent event) {
            // Every PickerItemView receives each event. Only rows whose issue has the same title
            // id update; for an event with id 42, every row showing title 42 updates, even if it
            // shows a different issue of that title.
            if (issue.getTitleId() == event.titleId) {
                updatePickedState();
            }
        }

        @Override
        public final void refreshState() {
            // The base refresh runs first, so the picker overrides below win over whatever it set
            // on the edit button and action button.
            super.refreshState();

            findViewById(R.id.edit_button).setVisibility(8);
            updatePickedState();
        }

        /**
         * Picked rows are marked selected and show the check icon. Unpicked rows use INVISIBLE
         * rather than GONE, so the button keeps its space and the row layout does not shift.
         */
        private void updatePickedState() {
            boolean rbChecked = PickerCursorAdapter.this.activity.isTitlePicked(this.issue.getTitleId());
            this.setSelected(rbChecked);

            if (rbChecked) {
                this.actionButton.setImageResource(R.drawable.ic_check_circle_cut_24dp);
                this.actionButton.setVisibility(View.VISIBLE);
            } else {
                this.actionButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
