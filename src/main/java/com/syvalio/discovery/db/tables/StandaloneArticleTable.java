/*
 * Declares the standalone_article columns with their schema versions; saRiUuid carries the primary
 * key in its own definition, so no constraint override is needed. Most columns date from version
 * 11, while saS3BaseUrl and saPubType came at 13, and Table adds them with ALTER TABLE when
 * upgrading from 11 or 12.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The standalone_article table: articles held on their own (from collections and search), keyed
 * by their riUuid.
 */
public class StandaloneArticleTable extends Table {

    public enum Columns implements Column {
        saRiUuid("TEXT PRIMARY KEY", 11),
        saUuid("TEXT", 11),
        saName("TEXT", 11),
        saTkc("TEXT", 11),
        saTitleName("TEXT", 11),
        saCoverSortDate("TEXT", 11),
        saCoverDate("TEXT", 11),
        saCoverDateFormat("TEXT", 11),
        saGoLiveDate("TEXT", 11),
        saImageBaseUrl("TEXT", 11),
        saIssueId("TEXT", 11),
        /**
         * Both version-13 columns are TEXT with no default, so rows present before the upgrade
         * hold null in them.
         */
        saS3BaseUrl("TEXT", 13),
        saPubType("TEXT", 13);

        private final String definition;
        private final int since;

        Columns(final String definition, final int since) {
            this.definition = definition;
            this.since = since;
        }

        @Override
        public String a() {
            return name() + " " + definition;
        }

        @Override
        public int since() {
            return since;
        }
    }

    @Override
    public String getName() {
        return "standalone_article";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }
}
