/*
 * A section record that sorts by index, while equals and hashCode use both id and index, so two
 * sections with the same index compare as 0 yet are unequal when their ids differ.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.base.Objects;

public class V4Section implements Comparable {
    public String id;
    public String name;

    public int index;
    public String[] articles;

    @Override
    public int compareTo(Object another) {
        // Passing anything but a V4Section throws ClassCastException.
        V4Section other = (V4Section)another;
        return Integer.valueOf(index).compareTo(other.index);
    }

    private int compareTo(V4Section another) {
        return Integer.valueOf(index).compareTo(another.index);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (getClass() != o.getClass()) return false;
        
        V4Section that = (V4Section)o;
        return this.id.equals(that.id)
            && this.index == that.index;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, index);
    }

}
