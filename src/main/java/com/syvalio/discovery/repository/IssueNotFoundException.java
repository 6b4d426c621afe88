package com.syvalio.discovery.repository;

/**
 * Indicates that the requested issue could not be found.
 */
public class IssueNotFoundException extends Exception {

    public final String tkc;
    public final String coverSortDate;

    /**
     * Values are kept as given; a null part prints as "null" in the message.
     */
    public IssueNotFoundException(String tkc, String coverSortDate) {
        super("Issue " + tkc + "/" + coverSortDate + " not found");
        this.tkc = tkc;
        this.coverSortDate = coverSortDate;
    }
}
