/*
 * Priority levels are numeric values from LOWEST (1) to HIGHEST (100), and the aliases share those
 * same instances. compareValue puts higher numbers first, so the sorted job sets and the clump
 * queue hold the numerically highest priority at their head. increase derives new instances capped
 * at 100.
 */
package com.syvalio.discovery.service.download;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.Serializable;

/**
 * A Priority specifies the priority of this download.
 */
public class Priority implements Serializable, Comparable {
    public static final Priority LOWEST = new Priority(1);
    public static final Priority LOW = new Priority(25);
    public static final Priority MEDIUM = new Priority(50);
    public static final Priority HIGH = new Priority(75);
    public static final Priority HIGHEST = new Priority(100);

    public static final Priority CRITICAL = HIGHEST;
    public static final Priority MAXIMUM = HIGHEST;
    public static final Priority ELEVATED = HIGH;
    /**
     * Evaluates to a new Priority of 80 (75 + 5). HIGHEST is declared above it, so the cap already
     * reads 100 here.
     */
    public static final Priority ABOVE_HIGH = increase(ELEVATED);
    public static final Priority DEFAULT_HIGH = ELEVATED;
    public static final Priority TOP = HIGHEST;
    public static final Priority NORMAL = MEDIUM;
    public static final Priority LOW_MEDIUM = LOW;


    public final int priority;

    public Priority(int priority) {
        this.priority = priority;
    }

    public static Priority of(Priority aPriority) {
        return aPriority;
    }

    /**
     * Return a new Priority object boosted up by 5 from previous, capped at HIGHEST
     *
     * @param priority Priority object to bump up
     * @return New Priority object bumped up
     */
    public static Priority increase(Priority priority) {
        if (priority == null) {
            // A null input counts as 0 and yields 5.
            return new Priority(Math.min(HIGHEST.priority, 5));
        }
        // Example: HIGH (75) becomes 80, while 98 becomes 100 instead of 103.
        return new Priority(Math.min(HIGHEST.priority, priority.priority + 5));
    }

    /**
     * This is just a convenience for increase(increase(priority))
     */
    public static Priority increaseTwice(Priority priority) {
        return increase(increase(priority));
    }

    public static Priority bump(Priority passIn) {
        return increase(passIn);
    }

    @Override
    public String toString() {
        return String.format("Priority: [%3d]", priority);
    }

    /**
     * Compares the numeric values in reverse natural order. HIGH (75) against LOW (25) gives a
     * negative result, so a negative value means this priority ranks higher. A null argument
     * throws NullPointerException.
     */
    public final int compareValue(Priority person) {
        return ComparisonChain.start()
                .compare(priority, person.priority, Ordering.natural().reverse())
                .result();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by numeric value, so new Priority(50) equals MEDIUM although it is a
        // different instance.
        return o != null && (this == o || getClass() == o.getClass() && priority == ((Priority) o).priority);
    }

    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(priority);
    }

    @Override
    public int compareTo(Object another) {
        // Delegates to compareValue, so the order stays descending and agrees with equals. Any
        // argument that is not a Priority fails with ClassCastException.
        return this.compareValue((Priority) another);
    }

}
