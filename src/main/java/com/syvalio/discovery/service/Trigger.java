package com.syvalio.discovery.service;

/**
 * Indicates what type of request the newsstand update
 * is being made in response to.
 */
public enum Trigger {
	/**
	 * The request came from a user action.
	 */
	USER,
	
	/**
	 * The request came from a network state change.
	 */
	NETWORK_CHANGE,
	
	/**
	 * The request came from a push notification.
	 */
	PUSH,
	
	/**
	 * The request came from a background fetch timer.
	 */
	TIMER
}
