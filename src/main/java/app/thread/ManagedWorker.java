/*
 * Keeps one Runnable tied to a thread pool obtained from ExecutorUtils.ensureExecutor. The worker
 * starts on construction, can be resubmitted with restart, and is shut down by stop, purge or
 * finalization. submitIfIdle gates resubmission, allowing a run only when the pool reports no
 * queued or running task. The executor field is the shared state: stop leaves it set, while
 * finalize clears it.
 */
package app.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util.ExecutorUtils;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings({"UnusedReturnValue", "ConstantConditions"})
public final class ManagedWorker<T extends Runnable> {

    public final String prefix;
    public final long keepAliveMillis;

    public ThreadPoolExecutor executor;

    public final T worker;

    public ManagedWorker(final T worker, final String prefix, final long keepAliveMillis) {
        super();
        if (worker == null) {
            Intrinsics.checkParameterIsNotNull(worker, "worker");
            throw null;
        }
        if (prefix == null) {
            Intrinsics.checkParameterIsNotNull(prefix, "prefix");
            throw null;
        }

        this.prefix = prefix;
        this.keepAliveMillis = keepAliveMillis;
        this.worker = worker;

        // ensureExecutor receives the still-null field here, and the worker runs at once only if a
        // pool came back.
        executor = ExecutorUtils.ensureExecutor(executor, prefix, keepAliveMillis);
        if (executor != null) {
            executor.execute(worker);
        }
    }

    // Waits up to waitMillis for running work, then interrupts it if still busy. An interrupt
    // while waiting ends the wait: the work is interrupted too, and the caller's interrupt flag is
    // set again. The field keeps pointing at the shut-down pool.
    public final void stop(long waitMillis) {
        ExecutorService exec = executor;
        if (exec != null) {
            exec.shutdown();
            try {
                if (!exec.awaitTermination(waitMillis, TimeUnit.MILLISECONDS)) {
                    exec.shutdownNow();
                }
            } catch (Exception e) {
                Thread thread = Thread.currentThread();
                Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
                exec.shutdownNow();
                thread.interrupt();
            }
        }
    }

    public final T restart() {
        // The current pool is passed to ensureExecutor and the result replaces the field, before
        // the idle check decides whether the worker runs again; the same worker instance is
        // returned.
        executor = ExecutorUtils.ensureExecutor(executor, prefix, keepAliveMillis);
        submitIfIdle(worker);
        return worker;
    }

    public final void submitIfIdle(final T runnable) {
        ThreadPoolExecutor exec = executor;
        if (exec != null) {

            // 未完了のタスクが無い場合のみ登録する
            if (exec.getTaskCount() - exec.getCompletedTaskCount() <= 0) {
                try {
                    // A rejection, such as after stop has shut the pool, is ignored, and the
                    // runnable simply does not run.
                    exec.execute(runnable);
                } catch (RejectedExecutionException | NullPointerException ignored) {
                }
            }
        }
    }

    public final void purge() {
        ThreadPoolExecutor exec = executor;
        if (exec != null) {
            ExecutorUtils.shutdown(exec);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public final void finalize() {
        try {
            ThreadPoolExecutor exec = executor;
            if (exec != null) {
                exec.shutdownNow();
            }
        } finally {
            // Cleared in finally so the field ends null even if shutdownNow throws.
            executor = null;
        }
    }
}
