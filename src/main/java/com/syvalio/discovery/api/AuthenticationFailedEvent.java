/*
 * Posted on the main thread after a missing-auth-token response logs the user out.
 */
package com.syvalio.discovery.api;

import com.syvalio.discovery.event.BaseOttoEvent;

public class AuthenticationFailedEvent extends BaseOttoEvent {
}
