package com.syvalio.discovery.content.model;

import com.syvalio.discovery.NimEnv;

import timber.log.Timber;

/**
 * The ETV constant is the only one with thumbnail placeholders off.
 */
public enum PresentationClass {

    /**
     * Default on non-phone devices and for a null name.
     */
    DFT,

    /**
     * Default on phones.
     */
    ETV(false),

    REPLICA,

    RESPONSIVE(true),

    /** Metrics name used when no presentation class is given. */
    UNSPECIFIED,

    /** Used for names that do not match any known presentation class. */
    UNKNOWN;

    private final boolean doThumbs;

    /**
     * Constants without an argument get thumbnail placeholders on.
     */
    private PresentationClass() {
        this(true);
    }

    private PresentationClass(final boolean doThumbs) {
        this.doThumbs = doThumbs;
    }

    public final boolean showThumbnailPlaceholder() {
        return this.doThumbs;
    }

    /**
     * Used when no class is parsed. A phone gets ETV, other devices DFT.
     */
    public static PresentationClass defaultPresentationClass() {
        return NimEnv.isPhone() ?
               ETV : DFT;
    }

    /**
     * Name used for metrics; UNSPECIFIED if {@code pc} is null.
     */
    public static String getMetricsName(final PresentationClass pc) {
        if (pc == null) {
            return UNSPECIFIED.name();
        } else {
            return pc.name();
        }
    }

    /**
     * Attempt to parse the given {@code presentationClass} string into a {@link PresentationClass} enum.
     * @param presentationClass name of the presentation class
     *
     * @return Corresponding PresentationClass enum, DFT if the string is null or UNKNOWN if the string provided did not parse.
     *
     */
    public static PresentationClass getPresentationClassFromString(final String presentationClass) {
        try {
            // valueOf needs the exact, case-sensitive constant name. A null name throws
            // NullPointerException, handled below.
            return PresentationClass.valueOf(presentationClass);
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Invalid presentation class %s", presentationClass);
            return UNKNOWN;
        } catch (NullPointerException e) {
            Timber.d(e, "Null presentation class, defaulting to DFT.");
            return DFT;
        }
    }

}
