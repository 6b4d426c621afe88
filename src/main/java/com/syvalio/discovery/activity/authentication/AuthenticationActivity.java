/*
 * Runs the sign-in flow as a ViewFlipper of form screens, indexed by the AuthScreen enum, inside a
 * single layout that is re-inflated on configuration changes. Button handlers copy the entered
 * fields into the presenter's shared SignInProgress, pick an AuthProvider from the injected
 * factory and hand it to the presenter. The presenter calls back through the AuthenticationMvpView
 * methods to switch screens, show dialogs or report success. On success, onAuthenticated fetches
 * favorites off the main thread and setNetworkMenuVisible routes to the next activity and finishes
 * this one. The presenter is kept across recreation as the non-configuration instance, while field
 * text, screen index and the deferred success flags go through the saved-state bundle.
 */
package com.syvalio.discovery.activity.authentication;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.authentication.credentials.ConnectAccountCredentials;
import com.syvalio.discovery.activity.authentication.credentials.TextureCredentials;
import com.syvalio.discovery.activity.authentication.provider.AuthProvider;
import com.syvalio.discovery.activity.authentication.response.AuthenticationResponse;
import com.syvalio.discovery.activity.authentication.watcher.AuthWatcher;
import com.syvalio.discovery.activity.authentication.watcher.AuthWatcherFactory;
import com.syvalio.discovery.activity.firstTimePicker.FirstTimePickerActivity;
import com.syvalio.discovery.activity.help.FirstTimeOpenActivity;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.api.ResponseStatus;
import com.syvalio.discovery.api.request.FetchFavoritesWebserviceRequest;
import com.syvalio.discovery.api.task.ConfigurationTask;
import com.syvalio.discovery.appboy.CustomEvents;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.gcm.RegistrationIntentService;
import com.syvalio.discovery.metrics.ActiveDurationTask;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.StringUtil;
import com.syvalio.discovery.view.NimProgressDialog;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.single.SingleObserveOn;
import io.reactivex.internal.operators.single.SingleSubscribeOn;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class AuthenticationActivity extends BaseActivity implements AuthenticationMvpView {
    /**
     * Filled by the Dagger injection in onCreate, so neither factory may be used before that call.
     */
    @Inject AuthProviderFactory authProviderFactory;
    @Inject AuthWatcherFactory watcherFactory;

    ViewFlipper viewFlipper;

    AuthenticationPresenter presenter;

    /**
     * Non-null from the moment a click handler or dialog starts a sign-in until onAuthenticated's
     * result arrives or dismissDialog runs; onResume uses that to decide whether to hide the
     * keyboard.
     */
    AuthProvider authProvider = null;
    /**
     * Cached text of the current form's two fields, kept across pause and configuration changes by
     * saveInputs and restoreInputs and through the saved-state bundle.
     */
    String userName;
    String password;
    /**
     * Set together with hasFavorites only when a duplicate-purchase response delays navigation;
     * onResume then calls setNetworkMenuVisible with the stored hasFavorites.
     */
    boolean signInSucceeded   = false;
    boolean hasFavorites = false;
    private boolean fromBrowse = false;
    private String signInFrom;
    /**
     * Read with getIntExtra, so an absent extra gives -1, but it is forwarded as a long extra to
     * the next activity.
     */
    private long libraryCategory = -1;
    AuthWatcher watcher;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come first because configureCurrentScreen and the click handlers read
        // both factories.
        DaggerAuthenticatorComponent.create().inject(this);
        if (getResources().getBoolean(R.bool.force_portrait)) {
            //noinspection SourceLockedOrientationActivity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Set before showScreen calls setContentView, so the inflated sign-in views pick up this
        // theme.
        setTheme(R.style.KC_SignInTheme);
        // Without saved state the flipper opens on start; otherwise the screen index saved under
        // "auth_state" is used.
        int currentTab = savedInstanceState != null
                ? savedInstanceState.getInt("auth_state", AuthScreen.start.ordinal())
                : AuthScreen.start.ordinal();
        if (savedInstanceState != null) {
            signInSucceeded = savedInstanceState.getBoolean("signin_result", false);
            hasFavorites = savedInstanceState.getBoolean("has_favorites", false);
            userName = savedInstanceState.getString("U_NAME_TAG");
            // Both strings can be null here when the saved screen had no such fields;
            // restoreInputs then sets null text.
            password = savedInstanceState.getString("PWD_TAG");
        }
        showScreen(currentTab);
        setupToolbar();
        // The title is empty on the first draw; screens that need a title set it when they are
        // entered.
        updateActionBar(AuthScreen.forIndex(viewFlipper.getDisplayedChild()), "");
        fromBrowse = getIntent().getBooleanExtra("fromBrowse", false);
        signInFrom = getIntent().getStringExtra("signInFrom");
        libraryCategory =  getIntent().getIntExtra("libraryCategory", -1);

        // On recreation the same presenter comes back from onRetainCustomNonConfigurationInstance,
        // so a sign-in that is still running keeps its SignInProgress and reports to the new
        // activity after attach.
        presenter = ((AuthenticationPresenter) getLastCustomNonConfigurationInstance());
        if (presenter == null) {
            presenter = new AuthenticationPresenter();
        }
        presenter.attach(this);

    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Field text is captured before the layout is replaced, because showScreen inflates fresh,
        // empty views.
        saveInputs();
        super.onConfigurationChanged(newConfig);
        // Re-inflating loads resources for the new configuration; the displayed index is read from
        // the old flipper before showScreen swaps in the new one.
        showScreen(viewFlipper.getDisplayedChild());
        setupToolbar();
        restoreInputs();
    }

    private void showScreen(int screen) {
        // Replaces the whole view hierarchy, so viewFlipper and any views a watcher holds must be
        // looked up again afterwards; restoreInputs does this through the screen's enter method.
        setContentView(R.layout.sign_in);
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        viewFlipper.setDisplayedChild(screen);
    }

    private void setupToolbar() {
        // The toolbar is hidden but still registered as the support action bar, so updateActionBar
        // gets a non-null ActionBar to configure.
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override protected void onResume() {
        super.onResume();
        if (authProvider != null) {
            hideKeyboard();
        }
        if (signInSucceeded) {
            setNetworkMenuVisible(hasFavorites);
        }
        // Re-entering the screen runs configureCurrentScreen for form screens, which clears the
        // fields, so the cached text is written back only after enter.
        restoreInputs();
    }

    private void restoreInputs() {
        // Goes through forIndex, which returns signin for index 0, so the start screen is never
        // re-entered through this call.
        AuthScreen.forIndex(viewFlipper.getDisplayedChild()).enter(this);
        // Only form screens have the two fields; the start screen at index 0 would make these
        // lookups return null.
        if (viewFlipper.getDisplayedChild() > AuthScreen.start.ordinal()) {
            ((EditText) viewFlipper.getCurrentView().findViewById(R.id.login_edittext_refid))
                    .setText(userName);
            ((EditText) viewFlipper.getCurrentView().findViewById(R.id.nim_sync_open_subtitle))
                    .setText(password);
        }
    }

    @Override public void onPause() {
        saveInputs();
        super.onPause();
        hideKeyboard();
    }

    private void saveInputs() {
        // Same guard as restoreInputs: only screens past start have both fields to read.
        if (viewFlipper.getDisplayedChild() > AuthScreen.start.ordinal()) {
            userName = ((EditText) viewFlipper.getCurrentView().findViewById(R.id.login_edittext_refid)).getText()
                    .toString();
            password = ((EditText) viewFlipper.getCurrentView().findViewById(R.id.nim_sync_open_subtitle)).getText()
                    .toString();
        }
    }

    @Override
    public void onDestroy() {
        // Passes whether this is the final teardown or a recreation in which the presenter is
        // handed to the next instance.
        presenter.detach(isFinishing());
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        final View currentView = viewFlipper.getCurrentView();
        final EditText userNameEditText = (EditText) currentView.findViewById(R.id.login_edittext_refid);
        final EditText passwordEditText = (EditText) currentView.findViewById(R.id.nim_sync_open_subtitle);
        // The null checks cover the start screen, whose view has neither field.
        if (userNameEditText != null) {
            outState.putString("U_NAME_TAG", userNameEditText.getText().toString());
        }
        if (passwordEditText != null) {
            outState.putString("PWD_TAG", passwordEditText.getText().toString());
        }
        // The key names match those read back in onCreate.
        outState.putInt("auth_state", viewFlipper.getDisplayedChild());
        outState.putBoolean("signin_result", signInSucceeded);
        outState.putBoolean("has_favorites", hasFavorites);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return presenter;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is routed to the current screen; start and signin return false, so Up
        // falls through to the default handling.
        if (           item.getItemId() == android.R.id.home
                && AuthScreen.forIndex(viewFlipper.getDisplayedChild()).handleBack(this)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        // Screens whose handleBack returns false, start and signin, let the system back behaviour
        // run, which closes the activity.
        if (!AuthScreen.forIndex(viewFlipper.getDisplayedChild()).handleBack(this)) {
            super.onBackPressed();
        }
    }

    private void showSignIn() {
        viewFlipper.setDisplayedChild(AuthScreen.signin.ordinal());
        updateActionBar(AuthScreen.signin, getApplicationContext().getString(R.string.kc_signin_sign_in));
        // Must follow setDisplayedChild, because configureCurrentScreen binds the fields and
        // watcher of whichever child is shown.
        configureCurrentScreen();
        // The logo is loaded off the main thread only on API 21 and up; on older versions the logo
        // view keeps what the layout gives it.
        if (Build.VERSION.SDK_INT >= 21) {
            new LoadDrawable().execute();
        }
    }

    final void incrementCreatedCount() {
        // Despite its name this shows the connect_account screen with a message built from the
        // capitalized username in SignInProgress, e.g. "reader" becomes "Reader".
        viewFlipper.setDisplayedChild(AuthScreen.connect_account.ordinal());
        updateActionBar(AuthScreen.connect_account, "");
        configureCurrentScreen();
        ((TextView) viewFlipper.getCurrentView().findViewById(R.id.search_results_fragment)).setText(
                getResources().getString(R.string.kc_sign_up_account_found,
                        StringUtil.capitalize(this.presenter.signInProgress.getUsername())));
    }

    private void showConnectAccountMatch() {
        viewFlipper.setDisplayedChild(AuthScreen.connect_account_match.ordinal());
        // Uses the connect_account constant for the action bar; both constants have
        // setupHomeButton true, so the Up button and banner come out the same.
        updateActionBar(AuthScreen.connect_account, "");
        configureCurrentScreen();

        final View currentView = viewFlipper.getCurrentView();
        final TextView textView = (TextView) currentView.findViewById(R.id.search_results_fragment);
        // Requires socialAccountInfo to have been set on SignInProgress before this screen is
        // shown, or getName throws.
        final SocialAccountInfo socialAccountInfo = this.presenter.signInProgress.socialAccountInfo;
        textView.setText(
                getResources().getString(R.string.kc_sign_up_social_account_found,
                        StringUtil.capitalize(socialAccountInfo.getName())));

        final EditText editText = (EditText) currentView.findViewById(R.id.login_edittext_refid);
        // The email field is disabled before it is filled, and configureCurrentScreen skips
        // disabled username fields when clearing, so the social email survives later screen
        // switches.
        editText.setEnabled(false);
        editText.setText(socialAccountInfo.getEmail());

        final TextView brandTextView = (TextView) currentView.findViewById(R.id.dismiss);
        brandTextView.setText(String.format(getResources()
                .getString(R.string.kc_sign_up_account_connects_with), socialAccountInfo.getEmail()));
    }

    private void showCreateAccount() {
        viewFlipper.setDisplayedChild(AuthScreen.create_account.ordinal());
        updateActionBar(AuthScreen.create_account, "");
        configureCurrentScreen();
        // The legal string embeds the legal-notice and privacy-policy URLs, each taken from
        // Property with a string resource as the fallback, and is rendered as HTML.
        @SuppressWarnings("deprecation") final String text = getResources().getString(R.string.kc_sign_up_legal,
                Property.LEGAL_NOTICE_LINK.getString(this, R.string.kc_legal_notice_url),
                Property.PRIVACY_POLICY_LINK.getString(this, R.string.kc_privacy_policy_url));
        final TextView disclaimerTextView = (TextView) viewFlipper.getCurrentView().findViewById(R.id.create_account_disclaimer);
        disclaimerTextView.setText(Html.fromHtml(text));
        // LinkMovementMethod is what makes the links produced by Html.fromHtml respond to taps.
        disclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showConnectAccountAgain() {
        viewFlipper.setDisplayedChild(AuthScreen.connect_account_again.ordinal());
        updateActionBar(AuthScreen.connect_account, "");
        configureCurrentScreen();
        ((TextView) viewFlipper.getCurrentView().findViewById(R.id.search_results_fragment)).setText(
                getResources().getString(R.string.kc_sign_up_account_found,
                        StringUtil.capitalize(this.presenter.signInProgress.getUsername())));
    }

    private void configureCurrentScreen() {
        // Every screen that reaches this method must contain both fields; the two lookups are used
        // without null checks further down.
        final View currentView = viewFlipper.getCurrentView();
        final EditText userNameEditText = (EditText) currentView.findViewById(R.id.login_edittext_refid);
        final EditText passwordEditText = (EditText) currentView.findViewById(R.id.nim_sync_open_subtitle);

        // Clears the fields of every child, not just the shown one, so text typed on one form
        // never shows up on another; disabled username fields are left alone.
        for (int i = 0 ; i < viewFlipper.getChildCount() ; ++i) {
            final View form = viewFlipper.getChildAt(i);
            final View f1 = form.findViewById(R.id.login_edittext_refid);
            final View f2 = form.findViewById(R.id.nim_sync_open_subtitle);

            if (f1 != null && f1.isEnabled()) {
                ((EditText) f1).setText("");
            }
            if (f2 != null) {
                ((EditText) f2).setText("");
            }
        }

        // Extras under the same keys as the saved-state bundle can prefill the form; empty or
        // missing values keep the cleared fields.
        final String intentUserName = getIntent().getStringExtra("U_NAME_TAG");
        final String intentPassword = getIntent().getStringExtra("PWD_TAG");
        if (!TextUtils.isEmpty(intentUserName))
            userNameEditText.setText(intentUserName);

        if (!TextUtils.isEmpty(intentPassword))
            passwordEditText.setText(intentPassword);

        // Pressing Done on the password field submits only when the current watcher reports a
        // valid form, by clicking the screen's sign_in_button; otherwise the key falls through to
        // the default handling.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (watcher.isFormValid()) {
                        viewFlipper.getCurrentView().findViewById(R.id.sign_in_button).performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        // Setting the typeface before the password transformation keeps the default font, since
        // password input types can otherwise switch to a monospace face.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        userNameEditText.clearFocus();
        passwordEditText.clearFocus();

        final AuthScreen screen = AuthScreen.forIndex(viewFlipper.getDisplayedChild());
        // The previous watcher's listeners are taken off its old fields first, so text changes on
        // a form it no longer governs don't update its state.
        if (watcher != null) {
            watcher.userField.removeTextChangedListener(watcher);
            watcher.passField.removeTextChangedListener(watcher);
        }
        // The screen's watcherName picks the watcher from the injected map; a name with no entry
        // is a programming error and throws.
        final AuthWatcher nextWatcher = watcherFactory.watchers.get(screen.watcherName);
        if (nextWatcher == null) {
            throw new IllegalArgumentException("No such watcher: " + screen.watcherName);
        }
        watcher = nextWatcher;
        watcher.bind(viewFlipper.getCurrentView());
        // Refreshes the button state right away for the text just placed in the fields, before any
        // typing happens.
        watcher.updateSignInButton();
        // Touching empty space in the form hides the keyboard; returning false lets the touch
        // continue to the view's own handling.
        viewFlipper.getCurrentView().setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                AuthenticationActivity.this.hideKeyboard();
                return false;
            }
        });
    }

    /**
     * Loads the sign-in logo drawable on the AsyncTask background thread and sets it on the logo
     * view of whichever screen is shown when the load finishes.
     */
    private class LoadDrawable extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return ContextCompat.getDrawable(AuthenticationActivity.this.getApplicationContext(), R.drawable.sign_in_logo);
        }

        @Override
        protected void onPostExecute(Object drawable) {
            ((ImageView) viewFlipper.getCurrentView().findViewById(R.id.logo))
                    .setImageDrawable((Drawable) drawable);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {

        }
    }

    /**
     * Turns on the Up button for screens flagged setupHomeButton, and for signin when the activity
     * was opened with fromBrowse; only the fromBrowse case sets the custom back arrow. For example
     * signin with fromBrowse true gets Up and the arrow but no banner, while create_account gets
     * Up and the banner.
     */
    private void updateActionBar(AuthScreen screen, String title) {
        final ActionBar actionBar = getDelegate().getSupportActionBar();
        boolean setupHomeButton = false;
        if (AuthScreen.signin.ordinal() == screen.ordinal() && fromBrowse) {
            setupHomeButton = true;
        }
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(screen.setupHomeButton || setupHomeButton);
            actionBar.setDisplayHomeAsUpEnabled(screen.setupHomeButton || setupHomeButton);
            if (setupHomeButton) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            }
            actionBar.setTitle(title);
            actionBar.show();
        }
        // The banner is tied to the screen flag alone, so signin never shows it even when launched
        // from browse.
        if (screen.setupHomeButton) {
            showBanner();
        }
    }

    // ====================================================================
    // CLICK LISTENERS
    // ====================================================================
    public void onSignInButtonClicked(View view) {
        // Moves from start to the sign-in form.
        showSignIn();
    }

    public void onSignUpButtonClicked(View view) {
        // Only logs analytics and opens the trial URL in the browser; the screen stays as it is.
        UserAnalytics.getInstance().sendEvent(UserAction.LOGIN_GOTO_SIGNUP, "");
        CustomEvents.androidSignUp.log(this);
        NimApplication.openTrialUrl(this);
    }
    /**
     * Called from xml. Signs in with the entered credentials.
     * @param v The view clicked.
     */
    public void onTextureLoginClicked(View v) {
        // The progress dialog stays up until onAuthenticated's favorites fetch finishes or the
        // presenter calls hideLoading.
        NimProgressDialog.show(this, (String) null);
        final View currentView = viewFlipper.getCurrentView();
        final String userName = ((EditText) currentView.findViewById(R.id.login_edittext_refid)).getText().toString();
        final String password = ((EditText) currentView.findViewById(R.id.nim_sync_open_subtitle)).getText().toString();

        // SignInProgress lives in the presenter, so the credentials survive an activity recreation
        // while the request is running.
        SignInProgress signInProgress = this.presenter.signInProgress;
        signInProgress.username = userName;
        signInProgress.password = password;

        authProvider = authProviderFactory.getProvider("texture");
        authProvider.setCredentials(signInProgress.toTextureCredentials());
        signIn(authProvider, SignInProgress.State.textureSignIn);
        // The state passed to signIn is also stored on SignInProgress, which onAuthenticated reads
        // to choose the analytics action.
        this.presenter.signInProgress.state = SignInProgress.State.textureSignIn;
        hideKeyboard();
    }

    /**
     * Signs in with the entered credentials so that the account can then be
     * connected with the social account.
     * @param currentView The current view.
     */
    public void onSignInTextureConnect(View currentView) {
        //Read the username and password
        final View view = viewFlipper.getCurrentView();
        // Same field reads as onTextureLoginClicked, but the state marks that a social account
        // will be connected after this sign-in succeeds.
        final String userName = ((EditText) view.findViewById(R.id.login_edittext_refid)).getText().toString();
        final String password = ((EditText) view.findViewById(R.id.nim_sync_open_subtitle)).getText().toString();

        SignInProgress signInProgress = this.presenter.signInProgress;
        signInProgress.username = userName;
        signInProgress.password = password;
        final TextureCredentials textureCredentials = signInProgress.toTextureCredentials();

        //Attempt to sign in.
        authProvider = authProviderFactory.getProvider("texture");
        authProvider.setCredentials(textureCredentials);
        signIn(authProvider, SignInProgress.State.textureSignInForConnecting);
        // textureSignInForConnecting is one of the two states decrementCreatedCount accepts; it
        // maps to connectTextureAccountAndSocialAccount.
        this.presenter.signInProgress.state = SignInProgress.State.textureSignInForConnecting;
        updateNetworkState();
    }

    /**
     * Creates a new account with the entered username and password through the
     * CreateConnectAccount provider; unlike the two handlers above it doesn't assign
     * signInProgress.state itself.
     */
    public void onCreateTextureAccount(View currentView) {
        //Read the username and password
        final View view = viewFlipper.getCurrentView();
        final String userName = ((EditText) view.findViewById(R.id.login_edittext_refid)).getText().toString();
        final String password = ((EditText) view.findViewById(R.id.nim_sync_open_subtitle)).getText().toString();

        SignInProgress signInProgress = this.presenter.signInProgress;
        signInProgress.username = userName;
        signInProgress.password = password;

        //Create the actual account.
        authProvider = authProviderFactory.getProvider("CreateConnectAccount");
        authProvider.setCredentials(new TextureCredentials(signInProgress.username, signInProgress.password));
        signIn(authProvider, SignInProgress.State.createAccount);
        updateNetworkState();
    }

    /**
     * Single entry point for all sign-in attempts: hides the keyboard and hands the provider and
     * state to the presenter.
     */
    final void signIn(AuthProvider provider, SignInProgress.State state) {
        hideKeyboard();
        presenter.signIn(provider, state);
    }

    @Override
    public final void onAuthenticated(final AuthenticationResponse authenticationResponse) {
        // Only states that carry a UserAction are tracked; the label is JSON with the uppercased
        // username and stored user id, e.g. username "reader" and id 42 give
        // {"label":"READER","userId":"42"}.
        SignInProgress.State activeState = presenter.signInProgress.state;
        if (activeState.userAction != null) {
            UserAction userAction = activeState.userAction;
            long userId = Property.USER_ID.getLongDefault(NimApplication.getInstance());
            String username = this.presenter.signInProgress.getUsername().toUpperCase();
            UserAnalytics.getInstance().sendEvent(userAction,
                    String.format("{\"label\":\"%s\",\"userId\":\"%d\"}", username, userId));
            activeState.trackAction();
        }

        final AuthScreen currentUiScreen = AuthScreen.forIndex(viewFlipper.getDisplayedChild());
        AuthScreen.logLogin();
        // After sign-in, entitlements, configuration and push registration are refreshed, and the
        // favorites check decides where to go next.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        LibraryService.updateEntitlements(this, true);
        new ConfigurationTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        RegistrationIntentService.register(this, true);
        // The request runs inside map on the subscribing thread; a null hasFavorites after run
        // throws and ends up in onError.
        Single<Boolean> favoritesSingle = Single.just(new FetchFavoritesWebserviceRequest(false))
                .map(request -> {
                    request.run();
                    if (request.hasFavorites == null) {
                        throw new IllegalStateException(
                                "FetchFavoritesWebserviceRequest.execute() must have completed " +
                                        "successfully before calling hasFavorites()");
                    }
                    return request.hasFavorites;
                });
        // Fetch on the io scheduler, deliver the result on the main thread.
        Scheduler ioScheduler = Schedulers.io();
        ObjectHelper.requireNonNull(ioScheduler, "scheduler is null");
        // These are the operators that Single.subscribeOn and observeOn build, assembled by hand
        // here, so request.run happens on the io scheduler and the observer runs on the main
        // thread.
        Single<Boolean> subscribedSingle = RxJavaPlugins.onAssembly(new SingleSubscribeOn<>(favoritesSingle, ioScheduler));
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        ObjectHelper.requireNonNull(mainScheduler, "scheduler is null");
        RxJavaPlugins.onAssembly(new SingleObserveOn<>(subscribedSingle, mainScheduler))
                .subscribeWith(new DisposableSingleObserver<Boolean>() {
                    @Override public final void onSuccess(Boolean hasFavorites) {
                        NimProgressDialog.dismiss(AuthenticationActivity.this);
                        // Clearing the provider marks the attempt as finished, so onResume no
                        // longer treats a sign-in as pending.
                        AuthenticationActivity.this.authProvider = null;
                        // For a duplicate purchase the navigation waits: the result is stored and
                        // the dialog shown, and onResume later calls setNetworkMenuVisible because
                        // signInSucceeded is set.
                        if (ResponseStatus.DUPLICATE_PURCHASE == authenticationResponse.getResponseStatus()) {
                            DuplicateAccountErrorDialog.showDuplicateAccountError(AuthenticationActivity.this);
                            AuthenticationActivity.this.hasFavorites = hasFavorites;
                            AuthenticationActivity.this.signInSucceeded = true;
                        } else {
                            setNetworkMenuVisible(hasFavorites);
                        }
                    }

                    @Override public void onError(Throwable e) {
                        Timber.w(e, "Could not fetch favorites.");
                        // A failed favorites fetch is treated as having no favorites, so the user
                        // still leaves the sign-in screen.
                        onSuccess(false);
                    }
                });
    }

    @Override
    public final void decrementCreatedCount() {
        // Despite its name this starts the second step of the connect flows, linking the account
        // just signed into or created with the social account through the ConnectAccount provider.
        this.authProvider = authProviderFactory.getProvider("ConnectAccount");
        SignInProgress signInProgress = this.presenter.signInProgress;
        this.authProvider.setCredentials(new ConnectAccountCredentials(signInProgress.email, signInProgress.socialAccountInfo));
        final AuthProvider authProvider = this.authProvider;
        SignInProgress.State activeState = this.presenter.signInProgress.state;
        SignInProgress.State nextState;
        // Only the createAccount and textureSignInForConnecting states may reach this method; any
        // other state throws IllegalStateException. For example createAccount moves to
        // connectCreatedAccountAndSocialAccount.
        if (activeState == SignInProgress.State.createAccount) {
            nextState = SignInProgress.State.connectCreatedAccountAndSocialAccount;
        } else if (activeState == SignInProgress.State.textureSignInForConnecting) {
            nextState = SignInProgress.State.connectTextureAccountAndSocialAccount;
        } else {
            throw new IllegalStateException();
        }
        signIn(authProvider, nextState);
    }

    @Override
    public final void showSocialAccount(SocialAccountInfo info) {
        ConnectAccountDialog.showConnectAccount(this, info);
    }
    /**
     * Leaves the sign-in screen and opens the next screen of the app.
     * @param hasFavorites Whether user has existing favorites
     */
    final void setNetworkMenuVisible(boolean hasFavorites) {
        // Existing favorites mark the first-time picker as already shown.
        if (hasFavorites) {
            Property.FIRST_TIME_PICKER_SHOWN.putBoolean(getApplicationContext(), true);
        }
        // Routing order: the upgrade flag goes to the first-time-open screen, then users with no
        // favorites go to the picker when it should show, and everyone else goes to the library.
        if (Property.APP_UPGRADE.getBoolean(getApplicationContext(), false)) {
            final Intent firstTimeOpen = new Intent(this, FirstTimeOpenActivity.class);
            firstTimeOpen.putExtra("hasFavorites", hasFavorites);
            firstTimeOpen.putExtra("libraryCategory", libraryCategory);
            firstTimeOpen.putExtra("signInFrom", signInFrom);
            firstTimeOpen.putExtra("titleNkc", getIntent().getStringExtra("titleNkc"));
            // NEW_TASK with CLEAR_TASK replaces the current task, so back from the next screen
            // doesn't return to sign-in.
            firstTimeOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(firstTimeOpen);
        } else if (!hasFavorites && FirstTimePickerActivity.shouldShowPicker()) {
            final Intent firstTimePicker = new Intent(this, FirstTimePickerActivity.class);
            firstTimePicker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(firstTimePicker);
        } else {
            Title title = null;
            if (getIntent().getStringExtra("titleNkc") != null) {
                // The title comes from the content provider by its keycode; null if no row matches
                // or the title is being removed.
                title = findTitle(getIntent().getStringExtra("titleNkc"));
            }

            Intent library = new Intent(this, Library.class);
            library.putExtra("libraryCategory", libraryCategory);
            library.putExtra("signInFrom", signInFrom);
            library.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (title != null) {
                Intent issue = IssuesActivity.createIntent(this, title, OpenFrom.fromAllTitles(), false);
                // The library starts beneath the issues screen, so back from the issues of the
                // requested title returns to the library.
                startActivities(new Intent[] {library, issue});
            } else {
                startActivity(library);
            }
        }
        // Each branch finishes with a result of OK, whichever screen was started.
        setResult(RESULT_OK);
        finish();
        // Active-duration tracking starts only when the app is in the foreground.
        if (!BaseActivity.isAppInBackground()) {
            ActiveDurationTask.start();
        }
    }

    @Override
    public final void incrementStartedCount() {
        // Despite its name this switches to the connect_account_match screen for the social
        // account kept in SignInProgress.
        showConnectAccountMatch();
    }

    @Override
    @Subscribe
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent networkStateChangeEvent) {
        // Redeclared with @Subscribe so the Otto bus, which looks for annotated methods on the
        // registered object's class, delivers network events here; the handling itself is the base
        // class's.
        super.onNetworkStateChange(networkStateChangeEvent);
    }

    @Override
    public final void showError(int resId, boolean withLinks) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        final View view = inflater.inflate(R.layout.generic_dialog, null);
        // The generic dialog's title is hidden, leaving only the message from resId.
        view.findViewById(R.id.title).setVisibility(View.GONE);
        ((TextView) view.findViewById(android.support.design.R.id.message)).setText(resId);
        final AlertDialog dialog = builder
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Links are added after show(), once the dialog has built its view hierarchy, so the
        // lookup through the dialog finds the message view.
        if (withLinks) {
            //noinspection deprecation
            Linkify.addLinks((TextView) dialog.findViewById(android.support.design.R.id.message), Linkify.ALL);
        }
    }

    @Override
    public final void decrementStartedCount() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        final View view = inflater.inflate(R.layout.generic_dialog, null);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(R.string.kc_reset_error_title);
        tv = (TextView) view.findViewById(android.support.design.R.id.message);
        tv.setText(R.string.kc_error_alert_invalid_provider_response);
        final AlertDialog dialog = builder
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // The OK button just closes the dialog; the listener does nothing else.
                        AuthenticationActivity.doNothing();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows a dialog about the given provider; confirming it signs in again
     * with the entered credentials.
     */
    @Override
    public final void deleteCollection(String providerId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        final View view = inflater.inflate(R.layout.generic_dialog, null);
        // The message names the provider, capitalized, e.g. "abc" becomes "Abc".
        view.findViewById(R.id.title).setVisibility(View.GONE);
        ((TextView) view.findViewById(android.support.design.R.id.message)).setText(
                getResources().getString(R.string.kc_enable_all_provider_using_alternate_provider,
                        StringUtil.capitalize(providerId)));
        final AlertDialog dialog = builder
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is shown on whatever activity is current when OK is
                        // tapped, found through getCurrentActivity.
                        NimProgressDialog.show((AppCompatActivity) AuthenticationActivity.getCurrentActivity(), (String) null);
                        AuthenticationPresenter.collectExternalProviders(authProviderFactory);
                        authProvider = authProviderFactory.getProvider("texture");
                        authProvider.setCredentials(presenter.signInProgress.toTextureCredentials());
                        // Retries the standard sign-in with the credentials already stored in
                        // SignInProgress, after collectExternalProviders has run on the factory.
                        signIn(authProvider, SignInProgress.State.textureSignIn);

                        AuthenticationActivity.this.hideKeyboard();
                    }
                }).create();
        // With no cancel button and cancelling disabled, dismissing the dialog is only possible
        // through OK, which starts the retry.
        dialog.setCancelable(false);
        dialog.show();
    }

    private Title findTitle(String titleNkc) {
        Title title = null;
        Cursor cursor = null;
        try {
            // Looks for the title by its keycode, taking only the first matching row.
            cursor = getContentResolver().query(
                    IssueContract.titlesUri,
                    IssueContract.Title.projectionWithId,
                    IssueContract.Title.titleKeycode + "=?",
                    new String[] { titleNkc },
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // Titles whose removal is in progress are skipped, so no issues screen is opened
                // for them.
                if (! Title.getTitlesBeingRemoved().contains(id)) {
                    title = new Title(id, cursor);
                }
            }
        } finally {
            // The cursor is closed in finally, whether the query or the Title constructor succeeds
            // or throws.
            if (null != cursor) {
                cursor.close();
            }
        }

        return title;
    }

    /**
     * Shows the progress dialog.
     */
    public final void updateNetworkState() {
        // Used by the connect and create handlers to show progress before the presenter's request
        // starts.
        NimProgressDialog.showDialog(this, null, null, true);
    }

    @Override
    public final void hideLoading() {
        // Called by the presenter to dismiss the progress dialog.
        NimProgressDialog.dismiss(this);
    }

    @Override
    public final void dismissDialog() {
        // Only clears the provider reference; the presenter calls this when an attempt ends
        // without success.
        this.authProvider = null;
    }

    /**
     * Forgot Password is pressed. Opens the sign-in page in the browser.
     * @param currentView The currentView.
     */
    public void onForgotPasswordClicked(View currentView) {
        // NEW_TASK opens the sign-in page in a separate browser task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = Property.SIGN_IN_URL.getDefaultString(this);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.d(e, "Could not open browser.");
        }
    }

    /**
     * Create an account is pressed
     * @param currentView for this onclick
     */
    public void onCreateAccountClicked(View currentView) {
        // Moves to the create-account form.
        showCreateAccount();
    }

    public void onConnectAccountClicked(View currentView) {
        // Moves to the connect_account_again screen.
        showConnectAccountAgain();
    }

    /**
     * Intentionally does nothing. For lambdas.
     */
    static final void doNothing() {}

    /**
     * Each constant's ordinal doubles as the ViewFlipper child index, so the constants must stay
     * in the same order as the flipper's children in the sign_in layout. Each screen names the
     * watcher that validates its form and decides where Back and re-entry lead.
     */
    private enum AuthScreen {
        start(false, "sign_in") {
            @Override public boolean handleBack(AuthenticationActivity host) {
                return false;
            }

            @Override public void enter(AuthenticationActivity host) {
                // Unlike the other screens, start doesn't call configureCurrentScreen, so no
                // watcher is bound to it.
                host.viewFlipper.setDisplayedChild(start.ordinal());
                host.updateActionBar(start, "");
                host.hideKeyboard();
                if (Build.VERSION.SDK_INT >= 21) {
                    host.new LoadDrawable().execute();
                }
            }
        },
        signin(false, "sign_in") {
            @Override public boolean handleBack(AuthenticationActivity host) {
                return false;
            }

            @Override public void enter(AuthenticationActivity host) {
                host.showSignIn();
            }
        },
        connect_account(true, "email") {
            @Override public boolean handleBack(AuthenticationActivity host) {
                // Back from either connect screen abandons the connect attempt by resetting the
                // state to start before going to sign-in.
                host.presenter.signInProgress.state = SignInProgress.State.start;
                host.showSignIn();
                return true;
            }

            @Override public void enter(AuthenticationActivity host) {
                host.incrementCreatedCount();
            }
        },

        connect_account_match(true, "email") {
            @Override public boolean handleBack(AuthenticationActivity host) {
                host.presenter.signInProgress.state = SignInProgress.State.start;
                host.showSignIn();
                return true;
            }

            @Override public void enter(AuthenticationActivity host) {
                host.showConnectAccountMatch();
            }
        },

        create_account(true, "create_account") {
            // Back from create_account returns to connect_account_match rather than to sign-in.
            @Override public boolean handleBack(AuthenticationActivity host) {
                host.showConnectAccountMatch();
                return true;
            }

            @Override public void enter(AuthenticationActivity host) {
                host.showCreateAccount();
            }
        },

        connect_account_again(true, "email") {
            @Override public boolean handleBack(AuthenticationActivity host) {
                host.showCreateAccount();
                return true;
            }

            @Override public void enter(AuthenticationActivity host) {
                host.showConnectAccountAgain();
            }
        };

        /**
         * True for the connect and create screens, where updateActionBar turns on Up and shows the
         * banner.
         */
        final boolean setupHomeButton;
        /**
         * Key into the injected watcher map; configureCurrentScreen throws when it has no entry.
         */
        final String watcherName;

        AuthScreen(boolean setupHomeButton, String watcherName) {
            this.setupHomeButton = setupHomeButton;
            this.watcherName = watcherName;
        }

        public abstract boolean handleBack(AuthenticationActivity host);

        public abstract void enter(AuthenticationActivity host);

        /**
         * Index 0 and any index outside the enum map to signin. For example 3 gives
         * connect_account_match, while 0 and 9 both give signin.
         */
        public static AuthScreen forIndex(int ordinal) {
            if (ordinal > 0 && ordinal < AuthScreen.values().length) {
                return AuthScreen.values()[ordinal];
            }
            return signin;
        }

        public static void logLogin() {
            CustomEvents.Login.log(NimApplication.getInstance());
        }
    }

    final void hideKeyboard() {
        // With no focused view the flipper's window token is used, so the keyboard is hidden even
        // when nothing has focus.
        View focusedView = getCurrentFocus();
        if (focusedView == null) {
            focusedView = viewFlipper;
        }
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
 }
