/*
 * Wraps a possibly null value in a single public final field.
 */
package com.syvalio.discovery.utils;

public class Optional<T> {
    public final T value;

    public Optional(T value) {
        this.value = value;
    }
}
