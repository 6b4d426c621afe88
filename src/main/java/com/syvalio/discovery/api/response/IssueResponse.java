/*
 * Carries a single Issue directly as the response result.
 */
package com.syvalio.discovery.api.response;

import com.syvalio.discovery.model.Issue;

public class IssueResponse extends ApiResponse {
    public Issue result;
}
