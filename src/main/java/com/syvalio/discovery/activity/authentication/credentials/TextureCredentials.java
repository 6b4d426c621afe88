/*
 * Writable username and password pair read by the sign-in and create-account providers; either may
 * be null.
 */
package com.syvalio.discovery.activity.authentication.credentials;

public class TextureCredentials implements Credentials {

    public String username;
    public String password;

    public TextureCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
