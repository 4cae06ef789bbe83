package app;

/**
 * Worker thread body. It holds the lock except while it waits on taskReady for a stored task,
 * runs that task, then clears it and signals taskDone.
 */
class WorkerLoop implements Runnable {
    final SingleThreadWorker worker;

    WorkerLoop(SingleThreadWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        try {
            this.worker.lock.lock();

            while(!this.worker.stopped.get()) {
                while (this.worker.task == null) {
                    this.worker.taskReady.await();
                }

                try {
                    this.worker.task.run();
                } catch (Exception ignored) {
                    ;
                }

                this.worker.task = null;
                this.worker.taskDone.signal();
            }
        } catch (InterruptedException interrupted) {
            // stop() interrupts the await, which ends the loop. The finally block releases the
            // lock.
            return;
        } finally {
            this.worker.lock.unlock();
        }

    }
}
