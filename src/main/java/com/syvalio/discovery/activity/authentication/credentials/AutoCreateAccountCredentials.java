/*
 * Holds, in final fields, the email and social account details that AutoCreateAccountAuthProvider
 * sends when auto-creating an account; the email may be empty.
 */
package com.syvalio.discovery.activity.authentication.credentials;

import com.syvalio.discovery.activity.authentication.SocialAccountInfo;

public class AutoCreateAccountCredentials implements Credentials {

    public final String email;
    public final SocialAccountInfo socialAccountInfo;

    public AutoCreateAccountCredentials(String email, SocialAccountInfo socialAccountInfo) {
        this.email = email;
        this.socialAccountInfo = socialAccountInfo;
    }
}
