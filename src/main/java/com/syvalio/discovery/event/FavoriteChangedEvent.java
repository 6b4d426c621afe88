/*
 * Otto event telling listeners that a title's favorite status changed, carrying the title id and a
 * Title.FavoritedState.
 */
package com.syvalio.discovery.event;

import com.syvalio.discovery.model.Title;

public class FavoriteChangedEvent extends BaseOttoEvent {
    public long titleId;
    public Title.FavoritedState favoritedState;
    public FavoriteChangedEvent(long titleId, Title.FavoritedState favoritedState) {
        this.titleId = titleId;
        this.favoritedState = favoritedState;
    }

}
