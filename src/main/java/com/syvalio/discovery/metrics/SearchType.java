/*
 * Four kinds of search interaction: a query, a sort change, a filter change, or both.
 */
package com.syvalio.discovery.metrics;

public enum SearchType {
    Search,
    sortChange,
    filterChange,
    sortAndFilterChange
}
