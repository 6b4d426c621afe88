/*
 * Otto event that carries the Throwable from a failed collection API call, stored as given.
 */
package com.syvalio.discovery.event;

public class CollectionApiErrorEvent extends BaseOttoEvent {
    public final Throwable error;

    public CollectionApiErrorEvent(Throwable error) {
        this.error = error;
    }
}
