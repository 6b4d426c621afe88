package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.StandaloneArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to record the last viewed {@link Article} instances and record time spent on them.
 */
class LastViewedArticles {
    /**
     * Class representing a viewed article and the time it started being viewed.
     */
    static class ViewedArticle {
        /**
         * startTime is wall-clock milliseconds taken when the entry is created, not when the
         * article opens.
         */
        Article article;
        long startTime;

        ViewedArticle(Article article) {
            this.article = article;
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * List of candidate articles which may be viewed.
     */
    List<ViewedArticle> viewedArticles = new ArrayList<>();

    /**
     * Helper method to search {@link #viewedArticles} for a particular article.  Uses
     * {@link Article#equals(Object)} for equality.
     */
    static ViewedArticle findViewedArticle(Article article, List<ViewedArticle> viewedArticles) {
        // Returns the first match by equals, or null when the article is absent.
        for (ViewedArticle a : viewedArticles) {
            if (a.article.equals(article)) return a;
        }
        return null;
    }

    /**
     * Helper method to log the amount of time between a viewed article.
     */
    static void logViewDuration(ViewedArticle viewedArticle, AbsReaderOpeningDefinition openDef, PresentationClass presentationClass) {
        // Standalone articles are never reported.
        if (openDef.getContainer() instanceof StandaloneArticle) return;
        Article article = viewedArticle.article;
        long timeSpent = System.currentTimeMillis() - viewedArticle.startTime;
        // Convert to whole seconds.
        timeSpent /= 1000;
        UserAnalytics.getInstance().trackArticleClose(openDef.getContainer().getIssueId(),
                openDef.getContainer().getTitleId(), article.articleCode,
                article.articleKey, presentationClass,
                timeSpent, openDef.openFrom);
    }
}
