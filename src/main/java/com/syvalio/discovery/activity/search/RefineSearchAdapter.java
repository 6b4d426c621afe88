/*
 * Shows a refine list: a header row at position 0 with the sort radio group and a clear button,
 * then one checkbox row per SearchTitle. Checking a row, picking a sort or pressing clear changes
 * searchTitles and selectedSortId in place. Each change then asks hasPendingChanges, which
 * compares them with defaultSortId and initialTitles, and sets the apply button's text to the
 * active or the dimmed color. The caller must set searchTitles before the list asks for its size,
 * and must set initialTitles and applyButton before the user can interact with it.
 */
package com.syvalio.discovery.activity.search;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.R;
import com.syvalio.discovery.model.SearchTitle;

import java.util.Locale;

public class RefineSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public SearchTitle[] searchTitles;
    public SearchTitle[] initialTitles;
    /**
     * -1 is the value RadioGroup.check treats as "clear the selection", so no sort button shows as
     * checked until a real id is set.
     */
    public int selectedSortId = -1;
    public int defaultSortId;
    public Button applyButton;
    final Activity activity;

    public RefineSearchAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 comes only from position 0 (see getItemViewType), so exactly one header is
        // inflated per binding pass.
        if (viewType == 0) {
            return new HeaderViewHolder(activity.getLayoutInflater().inflate(R.layout.list_item_refine_header, parent, false));
        } else {
            return new TkcViewHolder(activity.getLayoutInflater().inflate(R.layout.list_item_refine, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            HeaderViewHolder holder1 = (HeaderViewHolder) holder;
            holder1.sortGroup.check(selectedSortId);
            if (applyButton != null) {
                // A new drawable from the constant state gives the clear button its own instance.
                // Setting the apply button's drawable object directly would make both views share
                // one drawable.
                if (applyButton.getBackground().getConstantState() != null) {
                    holder1.clear.setBackground(applyButton.getBackground().getConstantState().newDrawable());
                }
                //noinspection deprecation
                holder1.clear.setTextColor(activity.getResources().getColor(R.color.colorOnPrimary));
            }
            // This runs after the color set above, so with nothing checked the clear button is
            // dimmed even when applyButton exists.
            if (countChecked() == 0) {
                //noinspection deprecation
                holder1.clear.setTextColor(activity.getResources().getColor(R.color.colorOnSurfaceEmphasisMediumAlpha));
            }
        } else {
            TkcViewHolder holder1 = (TkcViewHolder) holder;
            // Row positions are shifted by the header. Position 1 reads searchTitles[0], and
            // position n reads searchTitles[n - 1].
            final int i = position - 1;
            SearchTitle searchTitle = searchTitles[i];
            ((CheckBox) holder1.itemView).setOnCheckedChangeListener(null);
            ((CheckBox) holder1.itemView).setText(String.format(Locale.getDefault(), "%s (%d)", searchTitle.titleName, searchTitle.count));
            ((CheckBox) holder1.itemView).setChecked(searchTitle.checked);
            ((CheckBox) holder1.itemView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    searchTitles[i].checked = isChecked;
                    int numChecked = countChecked();
                    // numChecked is counted after the flag update. Checking the first title gives
                    // 1 and isChecked true, and unchecking the last gives 0 and false. Either case
                    // rebinds the header.
                    if (numChecked == 0 && !isChecked || (numChecked == 1 && isChecked)) {
                        // the header's clear button changes state with the first or last checked title
                        RefineSearchAdapter.this.notifyItemChanged(0);
                    }

                    if (hasPendingChanges()) {
                        //noinspection deprecation
                        applyButton.setTextColor(activity.getResources().getColor(R.color.colorOnPrimary));
                    } else {
                        //noinspection deprecation
                        applyButton.setTextColor(activity.getResources().getColor(R.color.colorOnSurfaceEmphasisMediumAlpha));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty array still yields a count of 1.
        return searchTitles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    int countChecked() {
        int checked = 0;
        for (SearchTitle searchTitle : searchTitles) {
            if (searchTitle.checked) {
                checked++;
            }
        }
        return checked;
    }

    /**
     * Returns true at once when the sort differs from the default. Otherwise it compares checked
     * flags index by index, so initialTitles must hold at least as many entries as searchTitles,
     * in the same order. Example: default sort, initial flags {false, true}, current {false,
     * false} gives true at index 1.
     */
    public boolean hasPendingChanges() {
        boolean differencesSinceInit = false;
        if (selectedSortId != defaultSortId) {
            return true;
        } else {
            for (int i = 0; i < searchTitles.length; i++) {
                if (searchTitles[i].checked != initialTitles[i].checked) {
                    differencesSinceInit = true;
                    break;
                }
            }
        }
        return differencesSinceInit;
    }

    /**
     * Row holder whose root view is cast to CheckBox when bound, so the list_item_refine layout
     * must have a CheckBox as its root.
     */
    class TkcViewHolder extends RecyclerView.ViewHolder {
        TkcViewHolder(View itemView) {
            super(itemView);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.sortButtonGroup)
        RadioGroup sortGroup;
        @BindView(R.id.refineClearButton)
        Button clear;

        /**
         * Listeners are attached once, when the holder is created. Later binds only update the
         * radio state and colors.
         */
        HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the view id of the chosen radio button, and -1 when the group
                    // is cleared.
                    selectedSortId = checkedId;
                    if (hasPendingChanges()) {
                        //noinspection deprecation
                        applyButton.setTextColor(activity.getResources().getColor(R.color.colorOnPrimary));
                    } else {
                        //noinspection deprecation
                        applyButton.setTextColor(activity.getResources().getColor(R.color.colorOnSurfaceEmphasisMediumAlpha));
                    }
                }
            });
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear resets only the title flags and leaves the sort choice untouched.
                    // notifyDataSetChanged then rebinds every row, including the header's
                    // clear-button color.
                    for (SearchTitle searchTitle : searchTitles) {
                        searchTitle.checked = false;
                    }
                    if (hasPendingChanges()) {
                        //noinspection deprecation
                        applyButton.setTextColor(activity.getResources().getColor(R.color.colorOnPrimary));
                    } else {
                        //noinspection deprecation
                        applyButton.setTextColor(activity.getResources().getColor(R.color.colorOnSurfaceEmphasisMediumAlpha));
                    }
                    RefineSearchAdapter.this.notifyDataSetChanged();
                }
            });
        }

    }
}
