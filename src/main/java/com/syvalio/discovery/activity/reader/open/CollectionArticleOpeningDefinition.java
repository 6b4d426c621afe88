/*
 * Opening of an article that lives inside a collection. Construction and parceling come from the
 * collection-item base, which validates the item id and carries the collection and the item. This
 * class adds article read-time tracking and a container setter that writes through to the
 * collection article.
 */
package com.syvalio.discovery.activity.reader.open;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.StandaloneArticle;

public class CollectionArticleOpeningDefinition
        extends AbsCollectionItemOpeningDefinition {
    /**
     * Parcelable factory; the parcel constructor adds no fields of its own, so the parcel format
     * is exactly the base class's.
     */
    public static final Parcelable.Creator<CollectionArticleOpeningDefinition> CREATOR =
            new Creator<CollectionArticleOpeningDefinition>() {
                @Override
                public CollectionArticleOpeningDefinition createFromParcel(Parcel parcel) {
                    return new CollectionArticleOpeningDefinition(parcel);
                }

                @Override
                public CollectionArticleOpeningDefinition[] newArray(int i) {
                    return new CollectionArticleOpeningDefinition[i];
                }
            };

    public CollectionArticleOpeningDefinition(
            OpenFrom openFrom,
            Intent intent,
            Collection collection,
            CollectionArticle collectionArticle
    ) {
        super(openFrom, intent, collection, collectionArticle);
    }

    protected CollectionArticleOpeningDefinition(Parcel in) {
        super(in);
    }

    @Override
    public final void trackReadTime(PresentationClass presentationClass, long duration) {
        // Uses the same ARTICLE_OPEN_TIME action as the standalone article opening, with this
        // definition passed along.
        UserAnalytics.getInstance().trackReaderOpening(
                UserAction.ARTICLE_OPEN_TIME,
                this,
                presentationClass,
                duration
        );
    }

    @Override
    public final Intent getIntent() {
        return intent;
    }

    /**
     * Writes through to the current collection item instead of replacing the item, so the
     * collection and collectionItem references stay the same.
     */
    @Override
    public final void setContainer(Container container) {
        // Only a CollectionArticle item can take a new container. The cast below throws
        // ClassCastException if container is not a StandaloneArticle. A null container passes the
        // cast, but in the else branch it fails when its class is read for the message.
        if (collectionItem instanceof CollectionArticle) {
            ((CollectionArticle) collectionItem).setContainer((StandaloneArticle) container);
        } else {
            // Reached when collectionItem is not a CollectionArticle, which includes null because
            // instanceof is false for null.
            throw new IllegalArgumentException(
                    "Tried to set " +
                            container.getClass().getSimpleName() +
                            " as a collection article.");
        }
    }
}
