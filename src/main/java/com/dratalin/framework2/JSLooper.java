/*
 * Posts runnables to Android's main thread: Async and AsyncMain both hand the runnable to a
 * Handler on the main looper, so runnables run later on the UI thread in post order. The private
 * init starts a thread with its own Looper, runs afterDone once that looper is set, then loops;
 * the lock guards thread creation.
 */
package com.dratalin.framework2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JSLooper {
    static Lock lock = new ReentrantLock();
    static Condition condition = lock.newCondition();
    static Thread thread;
    static Looper looper;
    private static void init(final Runnable afterDone){
        try {
            lock.lock();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(getClass().getName(),"JSLooper loop ...");
                    Looper.prepare();
                    looper = Looper.myLooper();
                    // Runs on the new thread after the looper is assigned but before loop()
                    // starts, so work posted from here is queued.
                    afterDone.run();
                    Looper.loop();
                }
            });
            thread.start();
        }finally {
            lock.unlock();
        }

    }
    public static void Async(final Runnable runnable){
        // A new Handler is made per call; all of them share the main looper's queue.
        new Handler(Looper.getMainLooper()).post(runnable);
    }


    public static void AsyncMain(final Runnable runnable){


        new Handler(Looper.getMainLooper()).post(runnable);

    }
    public static void Sync(final Runnable runnable){

    }
}
