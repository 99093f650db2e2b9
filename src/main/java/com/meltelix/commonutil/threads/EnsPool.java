package com.meltelix.commonutil.threads;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named thread pools, each with its own queue of tasks.
 */
public class EnsPool {
	private static final Map<String, ThreadPoolExecutor> pools = new ConcurrentHashMap<String, ThreadPoolExecutor>();

	/**
	 * Makes the pool named name, unless there is one already. Its threads are named threadName-n
	 * and idle ones above core end after keepAliveMillis.
	 */
	public static synchronized void queueAdd(String name, int core, int max, final boolean daemon,
			final String threadName, long keepAliveMillis) {
		if (pools.containsKey(name)) {
			return;
		}
		final AtomicInteger cnt = new AtomicInteger();
		pools.put(name, new ThreadPoolExecutor(core, max, keepAliveMillis, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, threadName + "-" + cnt.incrementAndGet());
						t.setDaemon(daemon);
						return t;
					}
				}));
	}

	public static void execute(String name, Runnable task) {
		pools.get(name).execute(task);
	}

	/** Tasks waiting in the queue. */
	public static long tasksCount(String name) {
		ThreadPoolExecutor pool = pools.get(name);
		return pool == null ? 0 : pool.getQueue().size();
	}

	public static long tasksCompletedCount(String name) {
		ThreadPoolExecutor pool = pools.get(name);
		return pool == null ? 0 : pool.getCompletedTaskCount();
	}

	/** Drops the tasks waiting in the queue and returns how many. */
	public static int clearPoolRequest(String name) {
		ThreadPoolExecutor pool = pools.get(name);
		return pool == null ? 0 : pool.getQueue().drainTo(new ArrayList<Runnable>());
	}
}
