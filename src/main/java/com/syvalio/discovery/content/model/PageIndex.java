/*
 * Immutable value pairing a zero-based page index with an orientation; every factory builds the
 * AutoValue-generated subclass, which supplies equals and hashCode over both properties.
 * signedPageNumber and fromSignedPageNumber pack both properties into one int and back.
 */
package com.syvalio.discovery.content.model;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;

import java.util.Locale;

@AutoValue
public abstract class PageIndex implements Parcelable {

    /**
     * Index -1 in portrait, one before the first page; its signed page number is 0.
     */
    public static final PageIndex beforeFirst = of(-1, PageStack.Orientation.PORTRAIT);

    public static PageIndex of(final int index, final PageStack.Orientation orientation) {
        return new AutoValue_PageIndex(index, orientation);
    }

    public static PageIndex sentinel(final PageStack.Orientation orientation) {
        return new AutoValue_PageIndex(Integer.MIN_VALUE, orientation);
    }

    public static PageIndex nearlyMinimum() {
        return new AutoValue_PageIndex(Integer.MIN_VALUE + 1, PageStack.Orientation.PORTRAIT);
    }

    /**
     * One-based page number carrying the orientation in its sign: negative for landscape, positive for portrait.
     */
    public final int signedPageNumber() {
        // Example: index 4 in landscape gives -5, and in portrait 5; index -1 gives 0 in either
        // orientation, which decodes back as portrait.
        return (getIndex() + 1) * (getOrientation() == PageStack.Orientation.LANDSCAPE ? -1 : 1);
    }

    public static PageIndex fromSignedPageNumber(final int signedPageNumber) {

        PageStack.Orientation orientation = signedPageNumber < 0 ?
                PageStack.Orientation.LANDSCAPE :
                PageStack.Orientation.PORTRAIT;
        int index = Math.abs(signedPageNumber) - 1;

        return of(index, orientation);
    }

    public abstract int getIndex();
    public abstract PageStack.Orientation getOrientation();

    @Override
    public String toString() {
        // Pads the index to three digits, e.g. [004/PORTRAIT].
        return String.format(Locale.US, "[%03d/%1s]", getIndex(), getOrientation());
    }
}
