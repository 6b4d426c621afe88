/*
 * Reads an article's interim model from the issue JSON file with Gson and keeps the first virtual
 * issue it finds. The result is cached in the inherited interimModel field, so once a model is
 * found, later calls skip the file read.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.base.Charsets;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.syvalio.discovery.api.response.MetablockFileResponse;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.model.Container;

import java.io.IOException;

public class ArticleParser extends V4MetablockParser {
    public ArticleParser(Container container, PresentationClass presentationClass) {
        super(container, presentationClass);
    }

    @Override
    protected final InterimModel getInterimModel() throws IOException {
        // The Closer closes the reader opened below in the finally block, and rethrow keeps the
        // original failure as the primary exception; when the model is already cached, nothing is
        // registered.
        Closer closer = Closer.create();
        try {
            if (this.interimModel == null) {
                MetablockFileResponse metablockFileResponse = V4ParserUtil.makeGsonInstance().fromJson(
                        closer.register(Files.asCharSource(this.issueJson, Charsets.UTF_8)
                                .openStream()), MetablockFileResponse.class);
                // Only the first virtual issue is used; an empty list leaves the model null, which
                // the check below turns into an IOException, and the next call reads the file
                // again.
                if (metablockFileResponse
                        .result.virtualIssues.size() > 0) {
                    this.interimModel = metablockFileResponse.result.virtualIssues.get(0);
                }
            }
            if (this.interimModel == null) {
                throw new IOException(
                        "InterimModel returned by Gson.fromJson is null. file path: " + this.issueJson.getAbsolutePath());
            }
            return this.interimModel;
        } catch (Throwable th) {
            throw closer.rethrow(th);
        } finally {
            closer.close();
        }
    }
}
