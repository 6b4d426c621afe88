/*
 * Immutable value holding one non-null PageGravity. Equality, hash and string form depend on that
 * gravity alone, and equals accepts any PageRenderingHints implementation by comparing through
 * gravity().
 */
package com.syvalio.discovery.activity.reader;

abstract class $AutoValue_PageRenderingHints extends PageRenderingHints {

    final PageGravity pageGravity;

    $AutoValue_PageRenderingHints(PageGravity pageGravity) {
        if (pageGravity == null) {
            throw new NullPointerException("Null pageGravity");
        } else {
            this.pageGravity = pageGravity;
        }
    }

    @Override
    public final PageGravity gravity() {
        return this.pageGravity;
    }

    @Override
    public String toString() {
        return "PageRenderingHints{pageGravity=" + this.pageGravity + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof PageRenderingHints) {
                PageRenderingHints hints = (PageRenderingHints) o;
                return this.pageGravity.equals(hints.gravity());
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        // XOR with the constant 1000003 mixes in the single field's hash, so equal gravities
        // always give equal hash codes, which keeps the equals/hashCode contract.
        return this.pageGravity.hashCode() ^ 1000003;
    }
}
