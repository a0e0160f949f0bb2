/*
 * Holds a pending list guarded by a fair read-write lock and a handler bound to a dedicated
 * background thread. The public scheduled and running flags let a subclass avoid posting a second
 * run while one is active or waiting.
 */
package com.up.ads.analysis.datasession.session;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseSessionQueue<T>{

    protected List<T> pending;
    protected Handler handler;
    public boolean scheduled, running;

    // used to lock 'pending'
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private Lock readLock = rwLock.readLock(), writeLock = rwLock.writeLock();

    public BaseSessionQueue() {
        pending = new ArrayList<T>();

        // Each instance starts its own looper thread, and the handler runs posted work on it one
        // task at a time.
        HandlerThread handlerThread = new HandlerThread("alydbsession");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    protected void lockRead() {
        readLock.lock();
    }

    protected void unlockRead() {
        readLock.unlock();
    }


    protected void lockWrite() {
        writeLock.lock();
    }

    protected void unlockWrite() {
        writeLock.unlock();
    }

}
