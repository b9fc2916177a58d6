/*
 * Last-in-first-out stack on a LinkedList; pop and peek return null when it is empty instead of
 * throwing.
 */
package com.eltenix.common;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The top is the first element; iteration runs from the top to the bottom.
 */
public class Stack<T> implements Iterable<T> {
    private final LinkedList<T> mList = new LinkedList<>();

    public void push(T item) {
        mList.addFirst(item);
    }

    public T pop() {
        return mList.pollFirst();
    }

    public T peek() {
        return mList.peekFirst();
    }

    /**
     * Removes the element the iterator returned last.
     */
    public void remove(Iterator<T> it) {
        // The iterator must come from this stack's iterator(), and next() must have been called on
        // it first.
        it.remove();
    }

    @Override
    public Iterator<T> iterator() {
        return mList.iterator();
    }
}
