/*
 * Binds the header row's sort radio group and clear button by view id, and clears both fields on
 * unbind. A missing view or one of the wrong type makes the lookup throw.
 */
package com.syvalio.discovery.activity.search;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class RefineSearchAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
	private RefineSearchAdapter.HeaderViewHolder target;

	public RefineSearchAdapter$HeaderViewHolder_ViewBinding(RefineSearchAdapter.HeaderViewHolder target, View source) {
		this.target = target;

		target.sortGroup = Utils.findRequiredViewAsType(source, R.id.sortButtonGroup, "field 'sortGroup'", RadioGroup.class);
		target.clear = Utils.findRequiredViewAsType(source, R.id.refineClearButton, "field 'clear'", Button.class);
	}

	@Override
	public void unbind() {
		RefineSearchAdapter.HeaderViewHolder target = this.target;
		// The target is dropped before the fields are nulled, so a second unbind throws instead of
		// passing silently.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.sortGroup = null;
		target.clear = null;
	}
}
