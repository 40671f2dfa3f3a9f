/*
 * One daemon thread takes tasks from an unbounded queue and runs them in order; quit stops intake
 * and wakes the thread so it can exit.
 */
package com.quavador.common;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs its tasks one at a time, in the order given, on one background thread, until quit.
 */
public class WorkerThread {
    private static final String TAG = "WorkerThread";
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    /**
     * Volatile so the worker thread sees quit set from another thread.
     */
    private volatile boolean quit = false;

    public WorkerThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!quit) {
                    try {
                        // take blocks until a task is queued.
                        tasks.take().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        // A failing task ends only itself; the tasks after it still run.
                        AILog.error(TAG, "task failed: " + e);
                    }
                }
            }
        }, "WorkerThread");
        // Daemon, so the thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void execute(Runnable task) {
        if (!quit) {
            tasks.add(task);
        }
    }

    /** Ends the thread once the running task returns; tasks still waiting are dropped. */
    public void quit() {
        quit = true;
        // The empty task wakes a thread blocked in take, so it rechecks quit and exits.
        tasks.add(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
