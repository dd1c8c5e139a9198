/*
 * Makes threads with one fixed priority, the minimum by default, named from a base plus a running
 * count, such as "Thread-0" and "Thread-1".
 */
package pl.pelritec.util.concurrent;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {

	private int priority = Thread.MIN_PRIORITY;
	private String name = "Thread";
	private long counter;
	
	public PriorityThreadFactory() {
	}

	public PriorityThreadFactory(int priority) {
		this.priority = priority;
	}

	public PriorityThreadFactory(String name) {
		this.name = name;
	}

	public PriorityThreadFactory(String name, int priority) {
		this.priority = priority;
		this.name = name;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		Thread t = null;
		if (name != null) {
			String nextName;
			// The lock stops concurrent calls from getting the same number.
			synchronized (this) {
				nextName = name + "-" + counter;
				counter++;
			}
			t = new Thread(r, nextName);
		} else {
			t = new Thread(r);
		}
		// An out-of-range priority throws here, when a thread is made, not in the constructor.
		t.setPriority(priority);
		return t;
	}

}
