/*
 * Immutable pair of page number and orientation, with equality and hashing over both values.
 */
package com.syvalio.discovery.content.model;

abstract class $AutoValue_PageIndex extends PageIndex {

    final int pageNumber;
    final PageStack.Orientation orientation;

    $AutoValue_PageIndex(
            int pageNumber,
            PageStack.Orientation orientation) {
        this.pageNumber = pageNumber;
        // A null orientation is rejected here, so equals and hashCode can dereference it without
        // checks.
        if (orientation == null) {
            throw new NullPointerException("Null orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public final int getIndex() {
        return pageNumber;
    }

    @Override
    public final PageStack.Orientation getOrientation() {
        return orientation;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares through the PageIndex getters, so any PageIndex with the same index and
        // orientation counts as equal.
        if (o instanceof PageIndex) {
            PageIndex that = (PageIndex) o;
            return this.pageNumber == that.getIndex()
                    && this.orientation.equals(that.getOrientation());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiply-and-xor with 1000003 mixes both fields in turn; int overflow simply wraps.
        int h = 1;
        h *= 1000003;
        h ^= this.pageNumber;
        h *= 1000003;
        h ^= this.orientation.hashCode();
        return h;
    }

}
