/*
 * Any type with a name method fits here, and enum constants already provide one.
 */
package com.syvalio.discovery.metrics;

public interface Action {
    String name();
}
