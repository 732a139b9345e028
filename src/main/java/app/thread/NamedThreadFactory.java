/*
 * Creates non-daemon, normal-priority threads named name-pool-thread-n. The pool number comes from
 * a process-wide counter taken once per factory, and n counts per factory. For example, the second
 * factory built with "MA" yields MA-2-thread-1, then MA-2-thread-2.
 */
package app.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    public static final AtomicInteger POOL_COUNT = new AtomicInteger(1);
    public final AtomicInteger threadCount = new AtomicInteger(1);

    public final ThreadGroup group;
    public final String namePrefix;

    public NamedThreadFactory(String name) {

        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() :
            Thread.currentThread().getThreadGroup();
        namePrefix = name + "-" + POOL_COUNT.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // A stack size of 0 leaves the choice to the runtime.
        Thread t = new Thread(group, runnable,
            namePrefix + threadCount.getAndIncrement(),
            0);

        // New threads inherit daemon status and priority from the creating thread, so both are
        // reset.
        if (t.isDaemon())
            t.setDaemon(false);
        if (t.getPriority() != Thread.NORM_PRIORITY)
            t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
