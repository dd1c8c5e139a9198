/*
 * Scheduled thread pool that records which worker runs each task, so a caller holding the task's
 * Future can change that thread's priority mid-run. beforeExecute stores the pair and afterExecute
 * drops it.
 */
package pl.pelritec.util.concurrent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChangablePriorityThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	private static final Logger log = LogManager.getLogger(ChangablePriorityThreadPoolExecutor.class);
	/**
	 * Written by workers and read by callers, hence synchronized. Identity keys match only the
	 * very object given to beforeExecute, which is what this pool's submit and schedule return.
	 */
	private Map<Runnable, Thread> threads = Collections.synchronizedMap(new IdentityHashMap<>());

	public ChangablePriorityThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, threadFactory, handler);
	}

	public ChangablePriorityThreadPoolExecutor(int corePoolSize, RejectedExecutionHandler handler) {
		super(corePoolSize, handler);
	}

	public ChangablePriorityThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
		super(corePoolSize, threadFactory);
	}

	public ChangablePriorityThreadPoolExecutor(int corePoolSize) {
		super(corePoolSize);
	}

	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		threads.put(r, t);
	}

	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		threads.remove(r);
	}

	/**
	 * A task that is queued or already finished has no entry, so the call does nothing. The
	 * priority must be between 1 and 10, or Thread.setPriority throws.
	 */
	public void setPriority(Future f, int priority) {
		Thread t = threads.get(f);
		if (t != null) {
			log.debug("Zmiana priorytetu wątku na " + priority);
			t.setPriority(priority);
		}
	}

}
