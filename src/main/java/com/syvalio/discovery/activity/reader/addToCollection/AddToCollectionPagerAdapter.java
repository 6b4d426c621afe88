/*
 * Supplies one ArticleCellFragment page per article to a ViewPager; the page count tracks the
 * package-visible articles list, which callers fill directly.
 */
package com.syvalio.discovery.activity.reader.addToCollection;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.syvalio.discovery.api.request_body.AddArticleToCollection;

import java.util.ArrayList;
import java.util.List;

class AddToCollectionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * ViewPager requires notifyDataSetChanged after this list changes size.
     */
    List<AddArticleToCollection> articles = new ArrayList<>();


    AddToCollectionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override public final Fragment getItem(int position) {
        // FragmentStatePagerAdapter may destroy off-screen pages and call this again for the same
        // position.
        return ArticleCellFragment.newInstance(articles.get(position));
    }

    @Override public final int getCount() {
        return articles.size();
    }
}
