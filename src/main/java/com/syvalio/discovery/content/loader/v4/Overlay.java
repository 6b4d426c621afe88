/*
 * Holds the data for one layout overlay. Equality and hashing use uuid plus type, while ordering
 * uses z alone. Two overlays with the same z therefore compare as 0 even when they are not equal.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.base.Objects;

import java.util.UUID;

public class Overlay implements Comparable<Overlay> {
    public UUID uuid;
    public String type;
    public int z;
    public Bounds bounds;
    public Asset contentAsset;
    public InteractivityBinding[] interactivityBindings;
    public String[] hints;

    @Override
    public int compareTo(Overlay other) {
        // Sorts ascending by z, so an overlay with z 1 comes before one with z 3.
        return Integer.valueOf(z).compareTo(other.z);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (getClass() != o.getClass()) return false;
        Overlay overlay = (Overlay) o;
        // Assumes this overlay's uuid and type are non-null.
        return this.uuid.equals(overlay.uuid) && this.type.equals(overlay.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid, type);
    }

    @Override
    public String toString() {
        return String.format("Overlay [ %s : assets (%s) ]", uuid, contentAsset);
    }
}
