/*
 * Holds the email and social account details that ConnectAccountAuthProvider sends to connect an
 * account; the public fields stay writable after construction.
 */
package com.syvalio.discovery.activity.authentication.credentials;

import com.syvalio.discovery.activity.authentication.SocialAccountInfo;

public class ConnectAccountCredentials implements Credentials {

    public String email;
    public SocialAccountInfo socialAccountInfo;

    public ConnectAccountCredentials(String email, SocialAccountInfo socialAccountInfo) {
        this.email = email;
        this.socialAccountInfo = socialAccountInfo;
    }
}
