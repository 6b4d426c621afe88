/*
 * Extends the pair with a mutable third value; first and second stay null, since only the empty
 * constructor exists.
 */
package com.syvalio.discovery.utils;

import java.io.Serializable;

public class SerializableTriple<F extends Serializable, S extends Serializable, T extends Serializable> extends SerializablePair<F, S> {
    private static final long serialVersionUID = 1;
    public T third;

    protected SerializableTriple() {}
}
