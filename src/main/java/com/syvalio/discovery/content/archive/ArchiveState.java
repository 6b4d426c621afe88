/*
 * Maps archive download states to the ints stored for them and back, falling back to MISSING for
 * any value it does not know.
 */
package com.syvalio.discovery.content.archive;

/**
 * The download state of an archive, stored by value in the archive_state table's state column.
 * Each value equals the constant's ordinal, so the order must not change.
 */
public enum ArchiveState {
    MISSING(0),
    DOWNLOADING(1),
    PROCESSING(2),
    READY(3),
    INVALID(4);

    public final int value;

    ArchiveState(final int value) {
        this.value = value;
    }

    /**
     * An unknown value gives MISSING, so the archive is fetched again.
     */
    public static ArchiveState fromValue(final int value) {
        // Linear scan over the five constants: 3 gives READY, while 7 or -1 falls through to
        // MISSING.
        for (final ArchiveState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return MISSING;
    }
}
