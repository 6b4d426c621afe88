package com.syvalio.discovery.activity.authentication.credentials;

/**
 * Marker for the credentials an AuthProvider accepts.
 */
public interface Credentials {}
