/*
 * Declares the issue columns and rebuilds, for old schema versions, the extra state columns the
 * table held then. getColumns starts from the versioned Columns list and, for versions below 11,
 * appends the definitions of the content_status constants in stateColumnsBefore11 plus three
 * columns no enum names. Because Table.a(db, table, from, to) compares column names across two
 * versions, the old issue layout has to be reproduced exactly here.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The issue table: the catalogue data of each issue. Until schema version 11 the issue rows also
 * carried the download and reading state that now lives in content_status.
 */
public class IssueTable extends Table {

    public enum Columns implements Column {
        _id("TEXT PRIMARY KEY", 7),
        title_id("INTEGER", 7),
        issue_name("TEXT", 7),
        issue_description("TEXT", 7),
        preview_prefix("TEXT", 7),
        thumbnail_prefix("TEXT", 7),
        cover_date("TEXT", 7),
        cover_date_format("TEXT", 7),
        cover_type("TEXT", 7),
        cover_sort_date("TEXT", 7),
        issue_created("TEXT", 7),
        download_root("TEXT", 7),
        go_live_date("TEXT", 8),
        content_version_unsupported("INTEGER DEFAULT 0", 8),
        version("TEXT", 8),
        is_prerelease("INTEGER DEFAULT 0", 8),
        type("TEXT", 13);

        private final String definition;
        private final int since;

        Columns(final String definition, final int since) {
            this.definition = definition;
            this.since = since;
        }

        /**
         * The column definition, e.g. "download_root TEXT".
         */
        @Override
        public String a() {
            return name() + " " + definition;
        }

        @Override
        public int since() {
            return since;
        }
    }

    /**
     * The state columns the issue rows carried before content_status took them over at version
     * 11.
     */
    private static final ContentStatusTable.Columns[] stateColumnsBefore11 = {
            ContentStatusTable.Columns.last_opened_date,
            ContentStatusTable.Columns.downloaded_size,
            ContentStatusTable.Columns.downloaded_preview_image_count,
            ContentStatusTable.Columns.state,
            ContentStatusTable.Columns.user_child_page,
            ContentStatusTable.Columns.has_metablock,
            ContentStatusTable.Columns.total_archive_size,
            ContentStatusTable.Columns.total_preview_image_count,
            ContentStatusTable.Columns.meta_data_downloaded,
            ContentStatusTable.Columns.total_meta_data_size,
            ContentStatusTable.Columns.lastPageViewed };

    @Override
    public String getName() {
        return "issue";
    }

    @Override
    List<String> getColumns(final int version) {
        final List<String> columns = definitions(Columns.values(), version);
        // Version 0 means the current layout, so it must skip this block although 0 is below 11;
        // at version 7, for example, the result is the 12 columns added at 7, then 11 state
        // columns and 3 literal ones, 26 in all.
        if (version != 0 && version < 11) {
            for (final ContentStatusTable.Columns column : stateColumnsBefore11) {
                // Reuses the content_status definitions, so the old issue columns have the same
                // names and types as their content_status counterparts.
                columns.add(column.a());
            }
            // These three have no content_status counterpart, so they are written out as literal
            // definitions.
            columns.add("read INTEGER DEFAULT 0");
            columns.add("issue_updated INTEGER");
            columns.add("user_page_group INTEGER DEFAULT 0");
        }
        return columns;
    }
}
