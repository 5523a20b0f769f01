/*
 * Runnable that keeps one of three deferred jobs in untyped fields and picks the job by type. Type
 * 0 runs FfmpegOps with three strings, and type 1 appends a named event and its map to the
 * tracker's event file. Any other type calls UtilsMain.initWithLatch with an Application, an
 * AtomicReference and a CountDownLatch. Each field must hold the type that run() casts it to, or
 * run() throws ClassCastException.
 */
package com.renvora.plugin.ops;

import android.app.Application;

import com.renvora.plugin.UtilsMain;

import eventlog.EventFileStore;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import tracking.EventTracker;

public final class MultiTaskRunnable implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Nothing checks here that the field values suit the chosen type; the caller must keep them
     * consistent.
     */
    public MultiTaskRunnable(Object first, Serializable second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                String str = (String) this.third;
                FfmpegOps.runFfmpegTaskWithOutput((String) this.first, (String) this.second, str);
                break;
            case 1:
                EventFileStore.appendEventToFile(((EventTracker) this.second).eventFile, (String) this.first, (Map) this.third);
                break;
            default:
                AtomicReference atomicReference = (AtomicReference) this.second;
                CountDownLatch countDownLatch = (CountDownLatch) this.third;
                UtilsMain.initWithLatch((Application) this.first, atomicReference, countDownLatch);
                break;
        }
    }

    /**
     * Builds a type-1 task: the tracker goes into second and the event name into first, the slots
     * run() reads for appendEventToFile.
     */
    public MultiTaskRunnable(EventTracker tracker, String eventName, Map map) {
        this.type = 1;
        this.second = tracker;
        this.first = eventName;
        this.third = map;
    }
}
