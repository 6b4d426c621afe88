/*
 * Shows one article as a single page holding a collection cell with its menu hidden. newInstance
 * stores the article in the fragment arguments. onCreate reads it back from there, so it survives
 * recreation. onCreateView binds the views and fills the cell from the article's fields.
 */
package com.syvalio.discovery.activity.reader.addToCollection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.R;
import com.syvalio.discovery.api.request_body.AddArticleToCollection;
import com.syvalio.discovery.view.library.CollectionCell;

public class ArticleCellFragment extends Fragment {

    private AddArticleToCollection article;
    @BindView(R.id.cell_collection)
    CollectionCell articleCell;

    public static ArticleCellFragment newInstance(AddArticleToCollection article) {

        ArticleCellFragment articleCellFragment = new ArticleCellFragment();

        Bundle args = new Bundle();
        // Storing the article in the arguments, not a field, lets the framework restore it when it
        // recreates the fragment.
        args.putParcelable("article", article);
        articleCellFragment.setArguments(args);

        return articleCellFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, article stays null and onCreateView leaves the cell unfilled.
        if (getArguments() != null) {
            article = getArguments().getParcelable("article");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View     rootView     = inflater.inflate(R.layout.fragment_article_cell, container, false);
        ButterKnife.bind(this, rootView);

        if (article != null) {
            articleCell.setMenuVisible(false);
            // The portrait thumbnail is used when present, and the landscape one only when
            // portrait is null; the other cell inputs are null, false, 0 or an empty string.
            articleCell.bind(article.portraitThumbnailUrl != null ? article.portraitThumbnailUrl : article.landscapeThumbnailUrl,
                             article.name,
                             article.title,
                             null,
                             false,
                             null,
                             0,
                             null,
                    "",
                             null,
                             null);
        }
        return rootView;
    }

}
