/*
 * Turns a navigate interactivity into a list holding one NavAction. The destination is looked up
 * first by page layout uuid through the model's page location lookup, which also supplies the
 * article index. If that finds nothing, it falls back to the article's index for the bundle's
 * orientation, with article index 0. If neither lookup resolves, the action still carries a null
 * destination along with both uuids. A missing page offset becomes 0.
 */
package com.syvalio.discovery.content.loader.v4;

import android.util.Pair;

import com.google.common.collect.Lists;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.NavAction;
import com.syvalio.discovery.content.model.PageIndex;

import java.util.List;

public class NavigateInteractiveParser implements InteractivityParser {

    @Override
    public final List<Action> parse(Interactivity interactivity, InteractiveObject target, V4ParserBundle bundle) {

        NavigateInteractive interactive = (NavigateInteractive) interactivity;
        // What target do we redirect to?
        PageIndex destination = null;
        // These defaults stay in the action when no lookup succeeds.
        int articleIndex = 0;
        double pageOffset = 0;

        if (interactive.pageOffset != null) {
            pageOffset = interactive.pageOffset;
        }
        // The page layout lookup takes precedence, and the second element of its pair is the
        // article index.
        Pair<PageIndex,Integer> itemLocation = bundle.model.getPageLocation(interactive.pageLayoutUuid);
        if (itemLocation != null) {
            destination = itemLocation.first;
            articleIndex = itemLocation.second;
        }
        // The article uuid is consulted only when the page layout lookup gave no destination.
        if (destination == null) {
            Article article = bundle.model.articlesById.get(interactive.articleUuid);
            if (article != null) {
                destination = article.getIndex(bundle.orientation);
                articleIndex = 0;
            }
        }

        return Lists.newArrayList(new NavAction(
                destination,
                articleIndex,
                pageOffset,
               interactive.articleUuid,
                interactive.pageLayoutUuid));
    }
}
