// Stand-in for the UPM type Option: only the members used.
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Neither case overrides equals, so options compare by identity, unlike the UPM Option, which
 * compares held values.
 */
public abstract class Option<A> implements Iterable<A> {

    public static <A> Option<A> some(final A value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Option<A>() {
            public boolean isDefined() {
                return true;
            }

            public A get() {
                return value;
            }
        };
    }

    public static <A> Option<A> none() {
        return new Option<A>() {
            public boolean isDefined() {
                return false;
            }

            public A get() {
                throw new NoSuchElementException();
            }
        };
    }

    public abstract boolean isDefined();

    public abstract A get();

    public Iterator<A> iterator() {
        return isDefined() ? Collections.singleton(get()).iterator() : Collections.<A>emptyIterator();
    }
}
