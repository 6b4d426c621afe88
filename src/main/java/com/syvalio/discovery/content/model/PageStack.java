/*
 * Models one page of a publication as an interactive frame, along with the Orientation enum the
 * model uses to tell portrait from landscape. A page's pageId seeds its UUID and orders it against
 * other pages. setLocalId derives the gutter side from the digits of the local id. isFreeScrolling
 * combines a stored flag with the device type and the current configuration, so its answer can
 * change at runtime.
 */
package com.syvalio.discovery.content.model;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.Locale;
import java.util.UUID;

import timber.log.Timber;

public class PageStack extends InteractiveFrame {

    public enum Orientation {
        PORTRAIT(1),
        LANDSCAPE(2);

        /**
         * Equals the Android Configuration orientation constant for the same orientation;
         * fromOsValue switches on those constants and does not read this field.
         */
        public final int osVal;

        Orientation(final int osVal) {
            this.osVal = osVal;
        }

        /**
         * Converts a {@link android.content.res.Configuration} orientation constant to
         * a {@link com.syvalio.discovery.content.model.PageStack.Orientation}.
         *
         * @param osVal {@link android.content.res.Configuration} orientation constant
         * @return orientation for the given platform constant
         */
        public static Orientation fromOsValue(final int osVal) {
            switch (osVal) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return Orientation.PORTRAIT;
                case Configuration.ORIENTATION_LANDSCAPE:
                    return Orientation.LANDSCAPE;
                default:
                    // Any other value, such as Configuration.ORIENTATION_UNDEFINED, is rejected
                    // instead of being mapped to a default.
                    throw new IllegalArgumentException("UNKNOWN ORIENTATION TYPE: " + osVal);
            }
        }

        /**
         * Convert from legacy orientation values to {@link Orientation}.
         * Not to be used to convert from the current configuration -  use {@link #fromResources(android.content.res.Resources)}
         * instead.
         *
         * @throws IllegalArgumentException if passed an unrecognized value.
         */
        public static Orientation fromLegacyValue(final int intValue) {

            switch (intValue) {
                case 0:
                    return LANDSCAPE;
                case 1:
                    return PORTRAIT;
                case 6:
                    return LANDSCAPE;
                case 7:
                    return PORTRAIT;
                default:
                    throw new IllegalArgumentException("UNKNOWN ORIENTATION TYPE: " + intValue);
            }
        }

        /**
         * Convenience method for fetching the current orientation in an easier to parse format.
         * Should not be taken as meaning that the device on which the code is running MUST be in an
         * particular orientation.
         */
        public static Orientation fromResources(final Resources resources) {
            // A null Resources fails here with NullPointerException; an undefined configuration
            // orientation still throws from fromOsValue.
            Preconditions.checkNotNull(resources);
            return fromOsValue(resources.getConfiguration().orientation);
        }

        public final Orientation opposite() {
            switch (this) {
                case PORTRAIT:
                    return LANDSCAPE;
                case LANDSCAPE:
                    return PORTRAIT;
                default:
                    throw new AssertionError();
            }
        }

    }

    public Orientation orientation;
    public PageIndex pageIndex;
    public boolean ready = true;
    public int gutterSide = 0; // 0 == LEFT  1 == RIGHT
    public boolean freeScrolling = false;
    public String pageName;
    public String pageLabel;
    boolean zoomable = false;
    public ErrorCodes error = null;
    public long pageId;

    private String localId;

    public final boolean isFreeScrolling() {
        // True when the flag is set, or when a portrait page is shown on a phone whose current
        // configuration is landscape.
        return (NimEnv.isPhone() &&
                Configuration.ORIENTATION_LANDSCAPE == NimApplication.getInstance().getResources().getConfiguration().orientation &&
                orientation == Orientation.PORTRAIT) ||
                freeScrolling;
    }

    public PageStack(long pageId, PageType type) {
        // Both halves of the UUID are the page id, so the same pageId always yields the same id.
        super(new UUID(pageId, pageId), type);
    }

    @Override
    public final int compareTo(final InteractiveObject other) {
        // Against an object of another class the order falls back to InteractiveObject; pages
        // compare by pageId alone, so two pages with equal ids compare as 0.
        if (!this.getClass().equals(other.getClass())) { return super.compareTo(other); }
        return ComparisonChain.start().compare(this.pageId, ((PageStack)other).pageId).result();
    }

    /**
     * Sets the local page id and derives the gutter side from it.
     */
    public final void setLocalId(String localId) {
        this.localId = localId;
        // Recomputed on each call so gutterSide follows the latest local id.
        this.gutterSide = gutterSideFor(this.localId);
    }

    private static int gutterSideFor(final String localId) {
        if (TextUtils.isEmpty(localId)) {
            Timber.e("Page is missing local ID.  Gutter side defaulting to left.");
            return 0;
        }

        int pageNumber;
        try {
            // Non-digits are stripped first, e.g. "p12b" parses as 12 and "A7" as 7; an id with no
            // digits, or with more digits than an int holds, throws here and falls back to left.
            pageNumber = Integer.parseInt(localId.replaceAll("[\\D]", ""));
        } catch (NumberFormatException nfe) {
            Timber.e(nfe, "%s useless for gutter siding.  Defaulting to left.", localId);
            return 0;
        }

        // Stripping also removes any minus sign, so the number is non-negative and the remainder
        // is 0 or 1: even ids put the gutter on the left, odd ones on the right.
        switch (pageNumber % 2) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public String toString() {
        // Pads the page id to four columns and calls isFreeScrolling, so the text reflects the
        // current device configuration.
        return String.format(
                Locale.US,
                "Page [ %4d %s %s%s] (%s%s)",
                pageId,
                pageIndex,
                isFreeScrolling() ? "free-scrolling " : "",
                zoomable ? "zoomable " : "",
                ready ? "Ready!" : "not ready",
                error == null ? "" : " " + error);
    }
}
