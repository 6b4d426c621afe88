package com.syvalio.discovery.activity.search;

import android.arch.lifecycle.MutableLiveData;

import com.syvalio.discovery.model.Issue;

import java.util.Collections;
import java.util.List;

/**
 * Magazine search results, starting out as an empty list.
 */
class MagazinesSearchLiveData extends MutableLiveData<List<Issue>> {

    /**
     * The initial list is immutable, so code that edits results copies it first, as
     * FavoriteOnClickListener does.
     */
    MagazinesSearchLiveData() {
        setValue(Collections.emptyList());
    }

}
