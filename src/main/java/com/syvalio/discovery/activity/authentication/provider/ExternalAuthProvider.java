/*
 * Adds nothing to AuthProvider; it only gives providers a narrower type.
 */
package com.syvalio.discovery.activity.authentication.provider;

public interface ExternalAuthProvider extends AuthProvider {}
