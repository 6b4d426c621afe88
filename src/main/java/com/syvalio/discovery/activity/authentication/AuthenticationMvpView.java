/*
 * Callbacks the authentication presenter drives on its view: showing social account details,
 * reporting success, adjusting the view's counters, deleting a collection, and showing errors or
 * hiding loading UI.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.response.AuthenticationResponse;

public interface AuthenticationMvpView {

    void showSocialAccount(SocialAccountInfo socialAccount);

    void onAuthenticated(AuthenticationResponse response);

    void deleteCollection(String collectionId);

    void decrementCreatedCount();

    void incrementStartedCount();

    void decrementStartedCount();

    void hideLoading();

    /**
     * The presenter passes true for authentication failures, generic failures and stream errors,
     * and false for password-reset and flooded-request errors.
     */
    void showError(int errorId, boolean mustExit);

    void dismissDialog();
}
