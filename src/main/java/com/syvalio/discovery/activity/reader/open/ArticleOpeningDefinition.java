/*
 * Opening of a standalone article in the reader. The article is stored as the container, and
 * instances round-trip through parcels via CREATOR. Read time is reported to analytics as an
 * article open time, together with this definition and the presentation class.
 */
package com.syvalio.discovery.activity.reader.open;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.StandaloneArticle;

public class ArticleOpeningDefinition extends AbsContainerOpeningDefinition {
    /**
     * Required by Parcelable; createFromParcel rebuilds the object through the protected parcel
     * constructor.
     */
    public static final Parcelable.Creator<ArticleOpeningDefinition> CREATOR =
            new Creator<ArticleOpeningDefinition>() {
                @Override
                public ArticleOpeningDefinition createFromParcel(Parcel parcel) {
                    return new ArticleOpeningDefinition(parcel);
                }

                @Override
                public ArticleOpeningDefinition[] newArray(int i) {
                    return new ArticleOpeningDefinition[i];
                }
            };

    public ArticleOpeningDefinition(
            OpenFrom openFrom,
            Intent intent,
            StandaloneArticle article
    ) {
        super(openFrom, intent, article);
    }

    protected ArticleOpeningDefinition(Parcel parcel) {
        super(parcel);
        // The parent constructor has already read one container; this reads the second copy
        // written by writeToParcel below and replaces the field with it, loaded through
        // StandaloneArticle's class loader.
        container = (Container) parcel.readParcelable(StandaloneArticle.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Writes the container a second time after the parent's copy, matching the extra read in
        // the parcel constructor; this write and that read must be kept or removed together.
        out.writeParcelable(container, flags);
    }

    @Override
    public final void trackReadTime(PresentationClass presentationClass, long duration) {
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

}
