/*
 * Carries no data; subscribers act on its type alone.
 */
package com.syvalio.discovery.activity.reader.action;

public class IndexDismissEvent implements Event {
}
