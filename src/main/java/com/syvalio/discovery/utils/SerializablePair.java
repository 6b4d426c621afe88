/*
 * Immutable serializable pair built through create, with a protected empty constructor that leaves
 * both fields null.
 */
package com.syvalio.discovery.utils;

import java.io.Serializable;

public class SerializablePair<F extends Serializable, S extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1;
    public final F first;
    public final S second;

    /**
     * Private, so outside code must go through create; both values must be Serializable.
     */
    private SerializablePair(F f, S s) {
        this.first = f;
        this.second = s;
    }

    // Lets subclasses be created without values.
    protected SerializablePair() {
        this(null, null);
    }

    /**
     * Type arguments are inferred from the values, e.g. create("a", 1) gives a SerializablePair of
     * String and Integer.
     */
    public static <A extends Serializable, B extends Serializable> SerializablePair<A, B> create(A a, B b) {
        return new SerializablePair<>(a, b);
    }
}
