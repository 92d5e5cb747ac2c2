/*
 * Runs a dedicated thread with an Android Looper and hands out its Handler once the loop is ready.
 * The constructor starts the thread, which prepares the Looper, publishes looper and handler under
 * initLock and wakes any waiters, then loops. When the loop ends it clears both fields, sets
 * isFinished, wakes waiters again and reports the quit through the consumer. Callers block in
 * awaitPrepare or getQuitHandler until the handler exists, and call terminate to end the loop;
 * every read and write of the three shared fields happens under initLock.
 */
package com.evbetia.player.platform.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evbetia.player.util.function.Consumer;

public class LooperThreadWrapper {

    private final String threadName;
    private final Object initLock = new Object();
    private Looper looper;
    private Handler handler;
    private boolean isFinished;

    public LooperThreadWrapper(String threadName, Consumer<String> consumer) {
        this.threadName = threadName;
        Thread thread = new Thread(() -> {
            Looper.prepare();
            synchronized (initLock) {
                this.looper = Looper.myLooper();
                this.handler = new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Every message reaching this handler, whatever its content, is only
                        // reported to the consumer as a line tagged with the thread name.
                        consumer.accept("[" + threadName + "] message");
                    }
                };
                initLock.notifyAll();
            }

            try {
                Looper.loop();
            } finally {
                synchronized (initLock) {
                    looper = null;
                    handler = null;
                    isFinished = true;
                    initLock.notifyAll();
                }
            }
            consumer.accept("[" + threadName + "] quit");
        }, threadName);
        thread.start();
    }

    public void awaitPrepare() throws InterruptedException {
        awaitInit();
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException(threadName + " was interrupted");
    }

    private void awaitInit() {
        boolean interrupted = false;
        synchronized (initLock) {
            if (!isFinished) {
                // Waits until the handler is published or the thread has already ended, so this
                // returns promptly even when the loop quit before this call.
                while (handler == null && !isFinished) {
                    try {
                        initLock.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
        }
        // The interrupt is kept for the caller, e.g. so awaitPrepare throws.
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public void terminate() {
        awaitInit();
        synchronized (initLock) {
            if (!isFinished) {
                // Quitting is posted to the loop rather than called here, so messages queued
                // before this point are handled first and quit runs on the looper's own thread.
                handler.post(() -> looper.quit());
            }
        }
    }

    public Handler getQuitHandler() throws InterruptedException {
        awaitPrepare();
        synchronized (initLock) {
            if (handler != null)
                return handler;
            throw new InterruptedException("looper already finished");
        }
    }

}
