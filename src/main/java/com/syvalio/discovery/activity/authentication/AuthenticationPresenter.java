/*
 * Runs a sign-in through an AuthProvider and turns each AuthenticationResponse into view calls and
 * stored account state. signIn resets subscriptions, records the requested state in the shared
 * signInProgress, and subscribes to the provider's observable on a new thread, with results
 * delivered on the main thread. A plain successful sign-in stores the auth tokens and user details
 * in Property and updates the Appboy user before calling onAuthenticated. Account-linking,
 * found-account and not-found statuses update signInProgress and the view instead, and other
 * statuses show an error. attach and detach bracket use: they register and unregister on the event
 * bus, and callbacks do nothing while the view is null.
 */
package com.syvalio.discovery.activity.authentication;

import android.text.TextUtils;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.authentication.provider.AuthProvider;
import com.syvalio.discovery.activity.authentication.provider.ExternalAuthProvider;
import com.syvalio.discovery.activity.authentication.response.AuthenticationResponse;
import com.syvalio.discovery.activity.base.BasePresenter;
import com.syvalio.discovery.api.ResponseStatus;
import com.syvalio.discovery.api.exception.MissingUsernameException;
import com.syvalio.discovery.api.response.ApiResponse;
import com.syvalio.discovery.api.response.SignInResponse;
import com.syvalio.discovery.appboy.CustomAttributes;
import com.syvalio.discovery.appboy.CustomEvents;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.view.NimProgressDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class AuthenticationPresenter extends BasePresenter<AuthenticationMvpView> {
    /**
     * Read once when the class loads, so the application instance and its resources must exist by
     * then; when true, the user's alternate subscriber key is stored instead of the regular one.
     */
    private static final boolean useAlternateSubscriberKey = NimApplication.getInstance().getResources()
            .getBoolean(R.bool.use_partner_subscriber_key);
    /**
     * Shared across sign-in attempts: signIn sets its state, populateProgress fills it from each
     * response, and later branches read the social account info from it.
     */
    SignInProgress signInProgress = new SignInProgress();

    public AuthenticationPresenter() {
        disposables = new CompositeDisposable();
    }

    @Override
    public final void attach(AuthenticationMvpView view) {
        this.view = view;

        Events.register(this);
    }

    public final void detach(boolean dispose) {
        this.view = null;

        Events.unregister(this);
        // Passing false keeps a running sign-in alive while the view is gone; any result arriving
        // then is ignored entirely, tokens included, because onNext needs a view.
        if (dispose) {
            this.disposeSubscriptions();
        }
    }

    public final void signIn(AuthProvider provider, SignInProgress.State signInState) {
        this.disposeSubscriptions();
        this.createSubscriptions();

        // The state must be set before subscribing, because onNext reads it to decide whether this
        // is account linking.
        this.signInProgress.state = signInState;

        assert disposables != null;

        // Authentication runs on a freshly created thread and every callback runs on the main
        // thread, so the view methods below are called on the UI thread.
        disposables.add(provider.authenticate().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver() {
            @Override
            public void onNext(Object o) {
                ApiResponse apiResponse = (ApiResponse) o;
                if (AuthenticationPresenter.this.getView() != null) {
                    AuthenticationResponse authenticationResponse = (AuthenticationResponse) apiResponse;
                    AuthenticationPresenter authenticationPresenter = AuthenticationPresenter.this;
                    switch (authenticationResponse.getResponseStatus()) {
                        case OK:
                        case AMAZON_ENTITLEMENT_FAILURE:
                        case DUPLICATE_PURCHASE:
                            // populateProgress runs first so that the linking test below reads the
                            // updated progress.
                            authenticationResponse.populateProgress(authenticationPresenter.signInProgress);
                            SignInProgress signInProgress = authenticationPresenter.signInProgress;
                            boolean linkingAccount = signInProgress.socialAccountInfo != null
                                    && (signInProgress.state == SignInProgress.State.createAccount || signInProgress
                                    .state == SignInProgress.State.textureSignInForConnecting);
                            // When creating or connecting an account, only the view's counter
                            // changes. No tokens or user data are stored. An account created with
                            // no social account to link is stored like a sign-in.
                            if (linkingAccount) {
                                authenticationPresenter.getView().decrementCreatedCount();
                            } else {
                                SignInResponse.Session signInSession = authenticationResponse.result;
                                // All four tokens are stored even when the response carries no
                                // user.
                                Property.STORE_AUTH_TOKEN.setString(signInSession.storeAuthToken);
                                Property.EVENT_AUTH_TOKEN.setString(signInSession.eventAuthToken);
                                Property.COLLECTIONS_AUTH_TOKEN.setString(signInSession.collectionAuthToken);
                                Property.SEARCH_AUTH_TOKEN.setString(signInSession.searchAuthToken);

                                SignInResponse.User user = signInSession.user;
                                if (user != null) {
                                    long oldUserId;
                                    long newUserId = user.id;
                                    oldUserId = Property.USER_ID.getLongDefault(NimApplication.getInstance());

                                    // A stored id of zero or less counts as no previous user.
                                    // Example: stored 12 and new 34 clears entitlements; stored 0
                                    // and new 34 does not.
                                    if (oldUserId > 0 && oldUserId != newUserId) {
                                        // The user has switched accounts
                                        NimApplication.clearEntitlements();
                                    }

                                    Property.USER_ID.putLong(NimApplication.getInstance(), newUserId);

                                    // Without an email the stored username is left unchanged and
                                    // the gap is logged as an exception at debug level.
                                    if (TextUtils.isEmpty(user.email)) {
                                        Timber.d(new MissingUsernameException(user.userName, user.email, user.id));
                                    } else {
                                        Property.USERNAME.setString(user.email);
                                    }

                                    String subscriberKey = user.subscriberKey;
                                    if (useAlternateSubscriberKey) {
                                        subscriberKey = user.subscriberKeyRogers;
                                    }
                                    Property.SUBSCRIBER_KEY.setString(subscriberKey);

                                    AppboyUser currentUser;

                                    NimApplication appContext = NimApplication.getInstance();
                                    PurchaseType purchaseType = PurchaseType.fromString(user.purchaseType);
                                    String storedPurchaseType = Property.PURCHASE_TYPE.getString(appContext,
                                            PurchaseType.NONE.name());
                                    PurchaseType oldPurchaseType = PurchaseType.fromString(storedPurchaseType);

                                    // The subscriber key is compared with the Appboy user id. On a
                                    // mismatch the Appboy user is switched and given the stored
                                    // username as email. Both branches set the subscriber type
                                    // attribute from the response's purchase type.
                                    if (!subscriberKey.equals(Appboy.getInstance(NimApplication.getInstance()).getCurrentUser()
                                            .getUserId())) {
                                        Appboy.getInstance(appContext).changeUser(subscriberKey);
                                        currentUser = Appboy.getInstance(appContext).getCurrentUser();
                                        currentUser.setEmail(Property.USERNAME.getDefaultString(NimApplication
                                                .getInstance()));
                                        CustomAttributes.subscriber_type.set(currentUser, purchaseType.name());
                                    } else {
                                        // Regardless of whether there was any change in value, set the property
                                        currentUser = Appboy.getInstance(appContext).getCurrentUser();
                                        CustomAttributes.subscriber_type.set(currentUser, purchaseType.name());
                                    }

                                    NimApplication appContext3 = NimApplication.getInstance();
                                    Property.UNLIMITED_STATUS.putString(appContext3, user.unlimitedStatus);

                                    String storedPurchaseType3 = Property.PURCHASE_TYPE.getString(appContext3,
                                            PurchaseType.NONE.name());
                                    PurchaseType oldPurchaseType3 = PurchaseType.fromString(storedPurchaseType3);
                                    PurchaseType newPurchaseType3 = PurchaseType.fromString(user.purchaseType);

                                    // fromString followed by name() stores the normalised enum
                                    // name rather than the raw response text.
                                    Property.PURCHASE_TYPE.putString(appContext3, newPurchaseType3.name());

                                    boolean newHasFuturePrivilege3 = user.hasFuturePrivilege;
                                    Property.HAS_FUTURE_PRIVILEGE.putBoolean(appContext3, newHasFuturePrivilege3);

                                    String catalogName = user.catalogName;
                                    Property.CATALOG_NAME.putString(NimApplication.getInstance(), catalogName);
                                }

                                // Called only after every value is stored, and also when the
                                // response had no user.
                                authenticationPresenter.getView().onAuthenticated(authenticationResponse);
                            }
                            return;

                        // An existing account matched by email changes only the progress and the
                        // started counter; no tokens are stored.
                        case ACCOUNT_FOUND_BY_EMAIL:
                            Timber.d("Found a matching account.");
                            authenticationResponse.populateProgress(authenticationPresenter.signInProgress);
                            authenticationPresenter.getView().incrementStartedCount();
                            // The cast requires the view to be an AuthenticationActivity; any
                            // other view type throws ClassCastException here and in
                            // showErrorDialog.
                            NimProgressDialog.dismiss((AuthenticationActivity) authenticationPresenter.getView());
                            return;

                        case ACCOUNT_NOT_FOUND:
                            Timber.d("External AUTH good, but need to create/link Tx acct.");
                            authenticationResponse.populateProgress(authenticationPresenter.signInProgress);
                            // Passes the social account details that populateProgress just stored.
                            authenticationPresenter.getView().showSocialAccount(authenticationPresenter.signInProgress
                                    .socialAccountInfo);
                            NimProgressDialog.dismiss((AuthenticationActivity) authenticationPresenter.getView());
                            return;

                        default:
                            // Loading UI is cleared before the raw status string is parsed again
                            // to pick the specific failure.
                            authenticationPresenter.getView().hideLoading();
                            authenticationPresenter.getView().dismissDialog();
                            ResponseStatus responseStatus = ResponseStatus.fromString(authenticationResponse.status);
                            switch (responseStatus) {
                                case AUTHENTICATION_FAILURE:
                                    authenticationPresenter.showErrorDialog(R.string.authentication_error_account,
                                            true);
                                    reportLoginFailure();
                                    return;
                                case ACCOUNT_ALREADY_LINKED:
                                    // Requires signInProgress to hold socialAccountInfo; its
                                    // account id is what the view deletes.
                                    String accountId = authenticationPresenter.signInProgress.socialAccountInfo
                                            .getAccountId();
                                    authenticationPresenter.getView().deleteCollection(accountId);

                                    NimProgressDialog.dismiss((AuthenticationActivity) authenticationPresenter.getView
                                            ());
                                    reportLoginFailure();
                                    return;

                                case USER_ALREADY_EXISTS:
                                    // No error dialog is shown for this status; only the started
                                    // counter is lowered.
                                    authenticationPresenter.getView().decrementStartedCount();

                                    NimProgressDialog.dismiss((AuthenticationActivity) authenticationPresenter.getView
                                            ());
                                    reportLoginFailure();
                                    return;

                                case MUST_RESET_PASSWORD:
                                    authenticationPresenter.showErrorDialog(R.string.authentication_error_password,
                                            false);
                                    reportLoginFailure();
                                    return;

                                case FLOODED_REQUEST:
                                    authenticationPresenter.showErrorDialog(R.string.authentication_flooded_reset,
                                            false);
                                    reportLoginFailure();
                                    return;

                                default:
                                    authenticationPresenter.showErrorDialog(R.string.authentication_failure_generic,
                                            true);
                                    // The same two analytics calls as reportLoginFailure, written
                                    // inline.
                                    UserAnalytics.getInstance().sendEvent(UserAction.LOGIN_FAIL, "");
                                    CustomEvents.loginFail.log(NimApplication.getInstance());
                                    return;
                            }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // A stream error is shown as the generic failure with mustExit true, but no
                // login-failure analytics are sent.
                if (AuthenticationPresenter.this.getView() != null) {
                    AuthenticationPresenter.this.getView().hideLoading();
                    AuthenticationPresenter.this.getView().dismissDialog();
                    AuthenticationPresenter.this.showErrorDialog(R.string.authentication_failure_generic, true);
                    Timber.d(e, "sign in error");
                }
            }

            @Override
            public void onComplete() {
                // Completion only clears loading UI; results were already handled in onNext.
                if (AuthenticationPresenter.this.getView() != null) {
                    AuthenticationPresenter.this.getView().hideLoading();
                    AuthenticationPresenter.this.getView().dismissDialog();
                    Timber.d("Sign-in Observable complete.");
                }

            }
        }));
    }

    /**
     * Sends the failure both to the analytics service and to Appboy custom events.
     */
    private static void reportLoginFailure() {
        UserAnalytics.getInstance().sendEvent(UserAction.LOGIN_FAIL, "");
        CustomEvents.loginFail.log(NimApplication.getInstance());
    }

    /**
     * Has no null check of its own; every caller reaches it only after confirming the view is set.
     */
    private void showErrorDialog(int message, boolean dialog) {
        getView().showError(message, dialog);
        NimProgressDialog.dismiss((AuthenticationActivity) this.getView());
    }

    public static void collectExternalProviders(AuthProviderFactory facade) {
        List providers;
        providers = new ArrayList();
        // Scans the factory's package-visible provider map and keeps only ExternalAuthProvider
        // instances.
        Iterator iterator = facade.providers.values().iterator();

        while (iterator.hasNext()) {
            AuthProvider authProvider = (AuthProvider) iterator.next();
            if (authProvider instanceof ExternalAuthProvider) {
                providers.add((ExternalAuthProvider) authProvider);
            }
        }

        iterator = providers.iterator();

        while (iterator.hasNext()) {
            iterator.next();
        }
    }
}
