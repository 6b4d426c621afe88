/*
 * Error whose message lists the username, email and id; because it extends Throwable directly, a
 * catch for Exception does not catch it.
 */
package com.syvalio.discovery.api.exception;

public class MissingUsernameException extends Throwable {
  public MissingUsernameException(String inUsername, String inEmail, long inId) {
    super("Missing Username in server response for username ["+inUsername+"]"
        +" email ["+inEmail+"]"
        +" id ["+inId+"]");
  }
}
