/*
 * Maps a search reply: matched documents with numFound and start, highlight snippets keyed by
 * string, and facet counts for title key codes, which generateSearchTitles turns into a map of key
 * code to count.
 */
package com.syvalio.discovery.api.response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SearchResponse {
    public Response response;
    public FacetCounts facet_counts;
    /**
     * Starts as an empty immutable map, so it is never null unless something assigns null.
     */
    public Map<String, ArticleHighlight> highlighting = Collections.emptyMap();

    public static class FacetCounts {
        public FacetField facet_fields;
    }

    /**
     * Requires facet_counts and its facet_fields to be present, or a NullPointerException is
     * thrown.
     */
    public Map<String, Integer> generateSearchTitles() {
        return facet_counts.facet_fields.generateSearchTitles();
    }

    public static class FacetField {
        public String[] title_key_code;

        private Map<String, Integer> generateSearchTitles() {
            Map<String, Integer> searchTitles = new HashMap<>();

            // title_key_code alternates key and count, so ["abc","5","xyz","2"] gives abc to 5 and
            // xyz to 2; an odd length fails on the last key, a non-numeric count throws
            // NumberFormatException, and a repeated key keeps its last count.
            for (int i = 0; i < title_key_code.length; i += 2) {
                String titleKeyCode = title_key_code[i];
                int count = Integer.parseInt(title_key_code[i + 1]);
                searchTitles.put(titleKeyCode, count);
            }
            return searchTitles;
        }
    }

    public static class ArticleHighlight {
        public String[] article_name;
        public String[] article_text;
        public String[] description;
    }

    public static class Response {
        public int numFound;
        public int start;
        public Doc[] docs;
    }


    public static class Doc {
        public String id;
        public String content_id;
        public String cover_date;
        public String cover_sort_date;
        public String[] keywords;
        public String title;
        public String description;
        public String title_key_code;
        public String article_name;
        public String landscape_page_thumb_url;
        public String portrait_page_thumb_url;
        public String image_base_url;
    }
}
