/*
 * Exception carrying the article that was not found and whether a permission denial caused it; its
 * message is built from the article's tkc, cover sort date and riUuid.
 */
package com.syvalio.discovery.repository;

import com.syvalio.discovery.model.StandaloneArticle;

/**
 * Indicates that the requested article could not be found.
 */
public class ArticleNotFoundException extends Exception {

    public final StandaloneArticle article;
    public final boolean permissionDenied;

    public ArticleNotFoundException(StandaloneArticle article, boolean permissionDenied) {
        super(buildMessage(article));
        this.article = article;
        this.permissionDenied = permissionDenied;
    }

    /**
     * Wraps an underlying failure; permissionDenied is always false with this constructor.
     */
    public ArticleNotFoundException(Throwable cause, StandaloneArticle article) {
        super(buildMessage(article), cause);
        this.article = article;
        this.permissionDenied = false;
    }

    /**
     * Runs inside the super call, before the fields are set, so article must be non-null or
     * building the message throws.
     */
    private static String buildMessage(StandaloneArticle article) {
        return "Article " + article.getTkc() + " / "
                + article.coverSortDate + " / " + article.riUuid + " not found";
    }
}
