package com.syvalio.discovery.activity.authentication.watcher;

/**
 * Watches an email and password form with the base rules: a username and a password of at least
 * six characters.
 */
public class EmailAuthWatcher extends AuthWatcher {
}
