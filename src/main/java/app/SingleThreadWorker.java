/*
 * Runs posted Runnables one at a time on a single background thread driven by WorkerLoop. post
 * waits under the shared lock until task is null. It then either stores the new task and signals
 * taskReady, or runs it on the caller's thread while holding the lock, so it cannot overlap a
 * worker task. start throws if the thread is running or the worker was stopped. After stop, both
 * post and start throw IllegalStateException.
 */
package app;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SingleThreadWorker {
    Runnable task = null;
    final Lock lock = new ReentrantLock();
    final Condition taskDone;
    final Condition taskReady;
    final AtomicBoolean stopped;
    private Thread thread;

    public SingleThreadWorker() {
        this.taskDone = this.lock.newCondition();
        this.taskReady = this.lock.newCondition();
        this.stopped = new AtomicBoolean(false);
        this.thread = new Thread(new WorkerLoop(this));
    }

    public synchronized void start() {
        if (this.stopped.get() || this.thread.isAlive()) {
            throw new IllegalStateException();
        }

        this.thread.start();
    }

    public void post(Runnable runnable, boolean runNow) {
        if (this.stopped.get() || !this.thread.isAlive()) {
            throw new IllegalStateException();
        }

        try {
            this.lock.lock();
            // wait until the previously handed-over task has finished
            while (this.task != null) {
                this.taskDone.await();
            }

            if (runNow) {
                runnable.run();
            } else {
                this.task = runnable;
                this.taskReady.signal();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return;
        } finally {
            this.lock.unlock();
        }

    }

    public synchronized void stop() {
        if (!this.thread.isAlive()) {
            throw new IllegalStateException();
        }

        this.stopped.set(true);
        this.thread.interrupt();
        this.thread = null;
    }
}
