/*
 * Marker event with no fields; its type alone carries the message.
 */
package com.syvalio.discovery.content.storage;

import com.syvalio.discovery.event.BaseOttoEvent;

public class StorageFullEvent extends BaseOttoEvent
{
}
