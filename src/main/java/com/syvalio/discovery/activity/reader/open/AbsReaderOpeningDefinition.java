/*
 * Abstract parcelable description of how the reader was opened: where it was opened from and the
 * launching intent. Subclasses supply the container, its setter, read-time tracking and the intent
 * accessor. The parcel holds openFrom and then intent. Each subclass writes its own fields after
 * calling this writer and reads them after calling this constructor, and the two orders must
 * match.
 */
package com.syvalio.discovery.activity.reader.open;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Container;

public abstract class AbsReaderOpeningDefinition implements Parcelable {
    public final OpenFrom openFrom;
    public final Intent intent;

    public abstract Container getContainer();

    public abstract void setContainer(Container container);

    public abstract void trackReadTime(PresentationClass presentationClass, long duration);

    public AbsReaderOpeningDefinition(OpenFrom openFrom, Intent intent) {
        this.openFrom = openFrom;
        this.intent = intent;
    }

    @Override
    public String toString() {
        return "{openFrom=" + openFrom +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(openFrom, flags);
        out.writeParcelable(intent, flags);
    }

    protected AbsReaderOpeningDefinition(Parcel parcel) {
        // Same order as writeToParcel; a mismatch would misread every field that follows.
        openFrom = parcel.readParcelable(OpenFrom.class.getClassLoader());
        intent = parcel.readParcelable(Intent.class.getClassLoader());
    }

    public abstract Intent getIntent();
}
