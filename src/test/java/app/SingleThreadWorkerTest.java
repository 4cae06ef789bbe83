package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

/**
 * The worker that runs the social service's requests: each posted task runs once, in order,
 * whatever the timing of the posters and the worker thread.
 */
public class SingleThreadWorkerTest
{
	@Test(timeout = 10000)
	public void aPostBeforeTheWorkerThreadWaitsStillRuns() throws Exception
	{
		SingleThreadWorker worker = new SingleThreadWorker();
		// Counts both posts: the test fails unless each runs.
		CountDownLatch ran = new CountDownLatch(2);
		// The worker thread cannot take the lock before the first post is stored.
		worker.lock.lock();
		worker.start();
		worker.post(ran::countDown, false);
		// Lets the worker thread in only after the first post has been stored.
		worker.lock.unlock();
		worker.post(ran::countDown, false);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		worker.stop();
	}

	@Test(timeout = 10000)
	public void aPosterThatWaitedDoesNotOverwriteATaskStoredMeanwhile() throws Exception
	{
		SingleThreadWorker worker = new SingleThreadWorker();
		worker.start();
		// Both the worker thread and the other thread add to the list.
		List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		Thread other = new Thread(() -> worker.post(() -> ran.add("other"), false));
		// Under the lock this thread stores "first" and waits for it; while "first" runs, the
		// other thread posts, and gets the lock before this thread is back.
		worker.post(() -> {
			worker.post(() -> {
				other.start();
				// hasQueuedThread belongs to ReentrantLock, not to Lock. The loop holds "first"
				// until the other thread waits on the lock.
				while (!((ReentrantLock) worker.lock).hasQueuedThread(other))
					Thread.yield();
				ran.add("first");
			}, false);
			worker.post(() -> ran.add("last"), false);
		}, true);
		long end = System.currentTimeMillis() + 5000;
		// Polls for all three tasks for up to 5 s, within the 10 s test timeout.
		while (ran.size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// The other thread's task lands between "first" and "last": neither of those posts
		// overwrote it.
		assertEquals(Arrays.asList("first", "other", "last"), ran);
		worker.stop();
	}
}
