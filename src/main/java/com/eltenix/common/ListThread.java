/*
 * Producers add to the queue under its lock and then set a sticky signal flag. The consumer waits
 * on that flag, then drains the queue with Pop until it returns null.
 */
package com.eltenix.common;

import java.util.LinkedList;
import java.util.List;

/**
 * A named thread with a queue of objects. Every push and exit() signals the thread, which waits in
 * WaitForSignalObject. Subclasses override run() and loop while isRuning().
 */
public class ListThread extends Thread {
    private final LinkedList<Object> mList = new LinkedList<>();
    private final Object mSignal = new Object();
    /**
     * Sticky: every push and exit sets it and only WaitForSignalObject clears it, so a signal sent
     * before the wait begins is not lost.
     */
    private boolean mbSignaled = false;
    /**
     * Volatile so that exit() called on another thread is seen by the run loop.
     */
    private volatile boolean mbRuning = true;

    public ListThread(String name) {
        super(name);
    }

    public void Push(Object obj) {
        synchronized (mList) {
            mList.addLast(obj);
        }
        signal();
    }

    public void AddFirst(Object obj) {
        synchronized (mList) {
            mList.addFirst(obj);
        }
        signal();
    }

    /**
     * Puts the list at the head of the queue, in its order.
     */
    public void MergetoFirst(List<?> list) {
        synchronized (mList) {
            // Example: queue [c] merged with [a, b] becomes [a, b, c].
            mList.addAll(0, list);
        }
        signal();
    }

    public Object Pop() {
        synchronized (mList) {
            // Returns null when the queue is empty.
            return mList.pollFirst();
        }
    }

    public LinkedList<Object> removeAll() {
        synchronized (mList) {
            LinkedList<Object> all = new LinkedList<>(mList);
            mList.clear();
            return all;
        }
    }

    public int size() {
        synchronized (mList) {
            return mList.size();
        }
    }

    public boolean isRuning() {
        return mbRuning;
    }

    public void exit() {
        mbRuning = false;
        signal();
    }

    /**
     * Returns at once when signalled since the last wait, else waits up to ms.
     */
    public void WaitForSignalObject(long ms) {
        synchronized (mSignal) {
            try {
                if (!mbSignaled) {
                    // An ms of 0 waits with no time limit, as Object.wait(0) does.
                    mSignal.wait(ms);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared after both a signal and a timeout, so several pushes before one wait count
            // as a single wake-up.
            mbSignaled = false;
        }
    }

    private void signal() {
        synchronized (mSignal) {
            mbSignaled = true;
            mSignal.notifyAll();
        }
    }
}
