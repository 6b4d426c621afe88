/*
 * Holds the state of a sign-in flow as public mutable fields: the current step and the
 * credentials, social account and store data gathered so far. The steps that complete a sign-in
 * carry a UserAction that trackAction reports as an Appboy custom event. toTextureCredentials
 * packs the current username and password for the Texture sign-in.
 */
package com.syvalio.discovery.activity.authentication;

import com.appboy.Appboy;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.activity.authentication.credentials.TextureCredentials;
import com.syvalio.discovery.metrics.UserAction;

/**
 * What the sign-in has collected so far. The presenter keeps it, so it survives rotation.
 */
public class SignInProgress {

    /**
     * The step a sign-in is in. The steps that finish a sign-in name the action reported for it.
     */
    public enum State {
        start(null),
        textureSignIn(UserAction.LOGIN_SUCCESS),
        textureSignInForConnecting(null),
        createAccount(null),
        connectCreatedAccountAndSocialAccount(UserAction.IN_APP_ACCOUNT_CREATE_SUCCESS),
        connectTextureAccountAndSocialAccount(UserAction.LINK_SUCCESS);

        public final UserAction userAction;

        State(UserAction userAction) {
            this.userAction = userAction;
        }

        /**
         * Logs the action as an Appboy custom event.
         */
        public final void trackAction() {
            // Call only on a step with a non-null userAction, meaning textureSignIn,
            // connectCreatedAccountAndSocialAccount or connectTextureAccountAndSocialAccount; on
            // any other step, name() is called on null.
            Appboy.getInstance(NimApplication.getInstance()).logCustomEvent(userAction.name());
        }
    }

    /**
     * Every new progress object begins at start.
     */
    public State state = State.start;
    public String username;
    public String password;
    public String email;
    public SocialAccountInfo socialAccountInfo;
    public String storeAuthToken;
    public String salesChannel;

    public final String getUsername() {
        return username;
    }

    public final TextureCredentials toTextureCredentials() {
        // Built from the fields as they are at call time, so a null username or password is passed
        // through unchanged.
        return new TextureCredentials(username, password);
    }
}
