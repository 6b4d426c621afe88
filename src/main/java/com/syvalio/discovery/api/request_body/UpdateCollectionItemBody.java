/*
 * Carries a collection item's id and the new note text to set on it.
 */
package com.syvalio.discovery.api.request_body;

public class UpdateCollectionItemBody {
    final String itemId;
    final String note;

    public UpdateCollectionItemBody(String itemId, String note) {
        this.itemId = itemId;
        this.note = note;
    }
}
