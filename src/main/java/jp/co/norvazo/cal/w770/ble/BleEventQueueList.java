/*
 * Wraps an ArrayList of BleEventQueue entries so that each add, get, size check, clear and removal
 * runs under one lock, and logs the event on add and on remove. Index-based add, get and remove
 * let it act as an ordered queue, where add(0, e) puts an event at the head. A size() or isEmpty()
 * check followed by get() or remove() is two separate locked steps, so another thread can change
 * the list between them.
 */
package jp.co.norvazo.cal.w770.ble;

import java.util.ArrayList;

import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.Logger;

public class BleEventQueueList {
    private ArrayList<BleEventQueue> mEventQueueList = new ArrayList<BleEventQueue>();
    /**
     * The lock is static, so it is shared by every instance: operations on two different lists
     * also wait for each other.
     */
    private static final Object mLock = new Object();

    public void add(BleEventQueue event) {
        synchronized (mLock) {
            // A null event or null type throws NullPointerException here, before the list changes.
            Logger.d("test queue add : type = " + event.type.toString() + ", service = " + event.service + ", characteristic = " + event.characteristic + " value = " + Common.bin2hex(event.value));
            mEventQueueList.add(event);
        }
    }

    /**
     * The location must be from 0 to size(), or ArrayList throws IndexOutOfBoundsException;
     * location 0 puts the event first.
     */
    public void add(int location, BleEventQueue event) {
        synchronized (mLock) {
            Logger.d("test queue add : type = " + event.type.toString() + ", service = " + event.service + ", characteristic = " + event.characteristic + " value = " + Common.bin2hex(event.value));
            mEventQueueList.add(location, event);
        }
    }

    public void clear() {
        synchronized (mLock) {
            mEventQueueList.clear();
        }
    }

    public BleEventQueue get(int location) {
        synchronized (mLock) {
            return mEventQueueList.get(location);
        }
    }

    public int size() {
        synchronized (mLock) {
            return mEventQueueList.size();
        }
    }

    public boolean isEmpty() {
        synchronized (mLock) {
            return mEventQueueList.isEmpty();
        }
    }

    public BleEventQueue remove(int index) {
        synchronized (mLock) {
            // The log line reads index before removing, so an out-of-range index throws here and
            // leaves the list unchanged.
            Logger.d("test queue remove : type = " + mEventQueueList.get(index).type.toString() + ", service = " + mEventQueueList.get(index).service + ", characteristic = " + mEventQueueList.get(index).characteristic + " value = " + Common.bin2hex(mEventQueueList.get(index).value));
            return mEventQueueList.remove(index);
        }
    }

    /**
     * BleEventQueue does not override equals, so this removes only the first entry that is the
     * same object, and returns false when there is none.
     */
    public boolean remove(BleEventQueue q) {
        synchronized (mLock) {
            Logger.d("test queue remove : type = " + q.type.toString() + ", service = " + q.service + ", characteristic = " + q.characteristic + " value = " + Common.bin2hex(q.value));
            return mEventQueueList.remove(q);
        }
    }
}
