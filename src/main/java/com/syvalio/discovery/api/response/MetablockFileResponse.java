/*
 * Result gives title and issue ids, virtual issue article models and the presentation classes the
 * content supports.
 */
package com.syvalio.discovery.api.response;

import com.syvalio.discovery.content.loader.v4.ArticleInterimModel;
import com.syvalio.discovery.content.model.PresentationClass;

import java.util.List;

public class MetablockFileResponse extends ApiResponse {
    public Result result;

    public static class Result {
        public long titleId;
        public long issueId;
        public List<ArticleInterimModel> virtualIssues;
        List<String> presentationClasses;

        /**
         * Matches by enum name against the listed classes; when the list is null only DFT counts
         * as supported, while an empty list supports nothing.
         */
        public boolean supportsPresentationClass(PresentationClass presentationClass) {
            if (presentationClasses == null) {
                return PresentationClass.DFT.equals(presentationClass);
            }
            return presentationClasses.contains(presentationClass.name());
        }
    }
}
