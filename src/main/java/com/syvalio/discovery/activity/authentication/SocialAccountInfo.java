/*
 * Holds one external sign-in result as five strings fixed at construction, so a linking step can
 * read provider, token, account id, name and email without them changing afterwards.
 */
package com.syvalio.discovery.activity.authentication;

/**
 * The account of an external (social) sign-in provider that is to be linked to an account here.
 */
public class SocialAccountInfo {
    private final String provider;
    private final String accessToken;
    private final String accountId;
    private final String name;
    private final String email;

    /**
     * Values are stored as given, with no null or empty checks, so any getter may return null.
     */
    public SocialAccountInfo(String provider, String accessToken, String accountId, String name, String email) {
        this.provider = provider;
        this.accessToken = accessToken;
        this.accountId = accountId;
        this.name = name;
        this.email = email;
    }

    public final String getProvider() {
        return provider;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getAccountId() {
        return accountId;
    }

    public final String getName() {
        return name;
    }

    public final String getEmail() {
        return email;
    }
}
