/*
 * Declares the content_status columns with their schema versions, and maps a presentation class to
 * the column that holds a given piece of state for it. The plain columns date from version 11,
 * while the *_etv twins came at 16, so a table created before 16 gains all of them through the
 * upgrade path in Table. Callers read or write state through the static selectors rather than
 * naming a column, which keeps ETV state apart from the state of every other class. IssueTable
 * reuses some of these constants to describe its own layout before version 11.
 */
package com.syvalio.discovery.db.tables;

import com.syvalio.discovery.content.model.PresentationClass;

import java.util.List;

/**
 * The content_status table: download and reading state of one container (issue or article),
 * keyed by container_id. The *_etv columns hold the same state for the ETV presentation class.
 */
public class ContentStatusTable extends Table {

    public enum Columns implements Column {
        container_id("TEXT PRIMARY KEY", 11),
        last_opened_date("INTEGER DEFAULT 0", 11),
        downloaded_size("INTEGER DEFAULT 0", 11),
        meta_data_downloaded("INTEGER DEFAULT 0", 11),
        total_meta_data_size("INTEGER DEFAULT 0", 11),
        downloaded_preview_image_count("INTEGER DEFAULT 0", 11),
        /**
         * state is stored as TEXT here, unlike the INTEGER state column of archive_state.
         */
        state("TEXT", 11),
        user_child_page("INTEGER DEFAULT 0", 11),
        lastPageViewed("INTEGER DEFAULT 0", 11),
        has_metablock("INTEGER DEFAULT 0", 11),
        total_preview_image_count("INTEGER DEFAULT 0", 11),
        total_archive_size("INTEGER DEFAULT 0", 11),
        updated("INTEGER DEFAULT 0", 11),
        /**
         * storage_location came at 15, after the version-11 columns and before the ETV set.
         */
        storage_location("TEXT", 15),
        has_metablock_etv("INTEGER DEFAULT 0", 16),
        downloaded_size_etv("INTEGER DEFAULT 0", 16),
        meta_data_downloaded_etv("INTEGER DEFAULT 0", 16),
        total_meta_data_size_etv("INTEGER DEFAULT 0", 16),
        downloaded_preview_image_count_etv("INTEGER DEFAULT 0", 16),
        total_preview_image_count_etv("INTEGER DEFAULT 0", 16),
        total_archive_size_etv("INTEGER DEFAULT 0", 16),
        state_etv("TEXT", 16),
        supports_etv("INTEGER DEFAULT 0", 16),
        /**
         * supports_responsive and primary_presentation_class came at 17, so a table at 16 gains
         * only these two on upgrade.
         */
        supports_responsive("INTEGER DEFAULT 0", 17),
        primary_presentation_class("TEXT", 17);

        private final String definition;
        private final int since;

        Columns(final String definition, final int since) {
            this.definition = definition;
            this.since = since;
        }

        /**
         * The column definition, e.g. "lastPageViewed INTEGER DEFAULT 0".
         */
        @Override
        public String a() {
            return name() + " " + definition;
        }

        @Override
        public int since() {
            return since;
        }

        // Each of these picks the ETV column for the ETV presentation class and the plain column
        // for every other class.

        public static Columns stateColumn(final PresentationClass presentationClass) {
            // For example, stateColumn(PresentationClass.ETV) returns state_etv, while any other
            // class, and also null, returns state, since the test is a plain == comparison.
            return presentationClass == PresentationClass.ETV ? state_etv : state;
        }

        public static Columns hasMetablockColumn(final PresentationClass presentationClass) {
            return presentationClass == PresentationClass.ETV ? has_metablock_etv : has_metablock;
        }

        public static Columns downloadedSizeColumn(final PresentationClass presentationClass) {
            return presentationClass == PresentationClass.ETV ? downloaded_size_etv : downloaded_size;
        }

        public static Columns downloadedPreviewImageCountColumn(final PresentationClass presentationClass) {
            return presentationClass == PresentationClass.ETV ? downloaded_preview_image_count_etv : downloaded_preview_image_count;
        }

        public static Columns metaDataDownloadedColumn(final PresentationClass presentationClass) {
            return presentationClass == PresentationClass.ETV ? meta_data_downloaded_etv : meta_data_downloaded;
        }

        public static Columns totalArchiveSizeColumn(final PresentationClass presentationClass) {
            return presentationClass == PresentationClass.ETV ? total_archive_size_etv : total_archive_size;
        }

        public static Columns totalMetaDataSizeColumn(final PresentationClass presentationClass) {
            return presentationClass == PresentationClass.ETV ? total_meta_data_size_etv : total_meta_data_size;
        }

        public static Columns totalPreviewImageCountColumn(final PresentationClass presentationClass) {
            return presentationClass == PresentationClass.ETV ? total_preview_image_count_etv : total_preview_image_count;
        }
    }

    @Override
    public String getName() {
        return "content_status";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }
}
