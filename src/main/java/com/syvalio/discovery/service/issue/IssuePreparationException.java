package com.syvalio.discovery.service.issue;

/**
 * Exception thrown when a {@link AbstractIssuePreparer} encounters an issue.
 */
public class IssuePreparationException extends Exception
{
    public IssuePreparationException(String message) {
        super(message);
    }

    /**
     * Used by prepare to wrap a ContentException while keeping it as the cause.
     */
    public IssuePreparationException(Throwable e) {
        super(e);
    }
}
