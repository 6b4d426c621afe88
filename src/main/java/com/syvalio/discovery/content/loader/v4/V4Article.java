/*
 * Article entry with metadata and layouts, ordered by its index field and compared for equality by
 * uuid, riUuid and index.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.base.Objects;

public class V4Article implements Comparable
{
    public String heading;
    public String description;
    public String localId;
    public String riUuid;
    public String uuid;
    public String kicker;
    public String author;
    public boolean isAdvertisement;
    public boolean hideFromToc;
    public String presentationClass;
    public String sourceIssueId;
    public int index;
    public ArticleLayout[] articleLayouts;

    @Override
    public int compareTo(Object another) {
        V4Article sm = (V4Article)another;
        return Integer.valueOf(index).compareTo(sm.index);
    }

    private int compareTo(V4Article sm) {
        return Integer.valueOf(index).compareTo(sm.index);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        V4Article a = (V4Article)o;
        // Expects uuid and riUuid to be non-null on this instance; two articles are equal only
        // when both ids and the index match.
        if (uuid.equals(a.uuid) && riUuid.equals(a.riUuid)) {
            return index == a.index;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal articles always produce
        // the same hash.
        return Objects.hashCode(uuid, riUuid, index);
    }
}
