package com.syvalio.discovery.api;

import com.syvalio.discovery.api.response.IssueResponse;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.repository.IssueNotFoundException;

import io.reactivex.Observable;
import retrofit2.HttpException;

import timber.log.Timber;

/**
 * Issue Api for Issue fetching calls.
 */
public class IssueApi {

    // singleton
    private static IssueApi instance;

    private IssueApi() {
    }

    /**
     * Created lazily. Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized IssueApi getInstance() {
        if (instance == null) {
            instance = new IssueApi();
        }
        return instance;
    }

    /**
     * hits the issue api to fetch issue by cover date
     */
    public static Observable<Issue> getIssue(String productId, String coverDate) {
        // Fetches an issue by product id and cover date and emits the result field of the
        // response.
        Observable<IssueResponse> issueObs = ApiProvider.getStoreApi().getIssueByCoverDateObs(productId, coverDate);
        return issueObs
                .onErrorResumeNext(throwable -> {
                    Timber.d(throwable, "Unable to find issue %s/%s", productId, coverDate);
                    if (throwable instanceof HttpException) {
                        HttpException ex = (HttpException) throwable;
                        // a 404 or a 500 range status is reported as a missing issue
                        if (ex.code() == 404 || ex.code() >= 500) {
                            return Observable.error(new IssueNotFoundException(productId, coverDate));
                        }
                    }

                    // anything else is propagated

                    return Observable.error(throwable);
                })
                .map(issueResponse -> issueResponse.result);
    }
}
