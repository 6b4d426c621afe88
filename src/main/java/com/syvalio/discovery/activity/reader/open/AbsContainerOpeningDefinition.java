/*
 * Base for reader openings that target a single container held directly in a field. The container
 * can be replaced, and it is written to and read from the parcel right after the parent's openFrom
 * and intent. Subclasses that add parcel fields must append them after it on both sides.
 */
package com.syvalio.discovery.activity.reader.open;

import android.content.Intent;
import android.os.Parcel;

import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Container;

public abstract class AbsContainerOpeningDefinition extends AbsReaderOpeningDefinition {
    public Container container;

    public AbsContainerOpeningDefinition(
            OpenFrom openFrom,
            Intent intent,
            Container container
    ) {
        super(openFrom, intent);
        this.container = container;
    }

    protected AbsContainerOpeningDefinition(Parcel parcel) {
        super(parcel);
        container = (Container) parcel.readParcelable(Container.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(container, flags);
    }

    @Override
    public final Container getContainer() {
        return container;
    }

    @Override
    public final void setContainer(Container container) {
        this.container = container;
    }

    @Override
    public String toString() {
        // Adds the container to the parent's openFrom text; the intent is not included.
        return "{openFrom=" + openFrom +
                ", container=" + container +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }
}
