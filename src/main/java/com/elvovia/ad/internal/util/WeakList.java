package com.elvovia.ad.internal.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A thread-safe list that holds its elements weakly.
 */
public class WeakList<T> {
    /**
     * Holds no strong reference, so adding an element does not keep it alive; the caller must hold
     * it.
     */
    private final List<WeakReference<T>> refs = new ArrayList<>();

    public synchronized void add(T element) {
        // Adding the same element twice makes two entries, and takeAll then returns it twice.
        refs.add(new WeakReference<>(element));
    }

    /**
     * Returns the elements still alive, in order, and forgets the collected ones; live elements
     * stay in the list.
     */
    public synchronized List<T> takeAll() {
        // The returned list holds strong references, so the elements stay alive while the caller
        // uses it.
        List<T> alive = new ArrayList<>();
        for (Iterator<WeakReference<T>> it = refs.iterator(); it.hasNext(); ) {
            T element = it.next().get();
            if (element == null) {
                it.remove();
            } else {
                alive.add(element);
            }
        }
        return alive;
    }
}
