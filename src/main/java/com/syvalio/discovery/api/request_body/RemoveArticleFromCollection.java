package com.syvalio.discovery.api.request_body;

/**
 * Used to remove an article from the user's collection
 */
public class RemoveArticleFromCollection {
    public final String itemId;

    /**
     * The id is kept unchanged as itemId, and null is accepted.
     */
    public RemoveArticleFromCollection(String id) {
        this.itemId = id;
    }
}
