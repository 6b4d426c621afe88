/*
 * Binds a cursor of title rows to a RecyclerView and builds each row in code as a SwitchCompat. No
 * rows appear until swapCursor gets the loader's results, because getItemCount reports zero for a
 * null cursor. onBindViewHolder then reads titleName, isAutoDownload and _id from the row at its
 * position. checkedChangeListener is attached to a row only while binding, so rows bound before it
 * is set keep a null listener until they are rebound.
 */
package com.syvalio.discovery.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.syvalio.discovery.R;
import com.syvalio.discovery.provider.IssueContract;

/**
 * List of favorite titles, one switch row each, showing the title's name and whether it is
 * downloaded automatically. Each switch carries its title's id as the R.id.TAG_TITLE_ID tag for
 * checkedChangeListener, which writes the change to the title.
 */
public class AutomaticDownloadViewAdapter extends RecyclerView.Adapter<AutomaticDownloadViewAdapter.ViewHolder> {

    /**
     * Shared by every row; it can learn a row's title only through the R.id.TAG_TITLE_ID tag.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private final Context context;
    private Cursor cursor;

    public AutomaticDownloadViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Shows the rows of the given cursor, or none for null. The loader owns the cursors, so the
     * old one is not closed here.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // Redraws the whole list, since no item-level change is computed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SwitchCompat row = new SwitchCompat(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16 dp on every side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor is non-null here, because getItemCount returns zero for null and so no row is
        // bound before a cursor is set.
        cursor.moveToPosition(position);
        SwitchCompat row = (SwitchCompat) holder.itemView;
        // The listener is detached while binding, so setChecked on a recycled row writes nothing.
        row.setOnCheckedChangeListener(null);
        row.setText(cursor.getString(cursor.getColumnIndexOrThrow(IssueContract.Title.titleName)));
        // Any non-zero integer counts as enabled.
        row.setChecked(cursor.getInt(cursor.getColumnIndexOrThrow(IssueContract.Title.isAutoDownload)) != 0);
        // Stored as a boxed Long, so code that reads the tag must cast it to Long.
        row.setTag(R.id.TAG_TITLE_ID, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        row.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(SwitchCompat row) {
            super(row);
        }
    }
}
