/*
 * A one-shot result holder that chains work across executors. A step runs a callable on an
 * executor, and its value, or null on an exception, cancellation or rejection, completes the
 * target Request. Completion is guarded by a per-instance lock: the first complete() stores the
 * result, marks the Request completed and drains the queued continuations. whenComplete either
 * queues a runnable or runs it at once. continueWith turns each continuation into a new step on
 * its own executor, while continueWithTask waits for the Request the continuation returns.
 * Exceptions go to a static, process-wide error callback.
 */
package com.q1.sdk.internal.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task that completes once with a result. Steps chained with continueWith/continueWithTask run
 * after it completes, also when it failed or was cancelled; getResult() is then null. A step that
 * carries a cancelled token is skipped and its Request completes with null. Exceptions thrown by a
 * callable or a continuation are handed to the error callback.
 */
public class Request<TResult> {

    /**
     * Worker threads for network and other blocking work.
     */
    public static final Executor BACKGROUND_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        // Numbers the pool threads, giving names q1-request-1, q1-request-2 and so on.
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "q1-request-" + count.incrementAndGet());
            // Daemon threads do not keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Bound to the main looper when the class is first loaded.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Posts to the main looper.
     */
    public static final Executor UI_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            // post always queues the runnable, even when the caller is already on the main thread,
            // so it runs later rather than inline.
            MAIN_HANDLER.post(runnable);
        }
    };

    /**
     * Receives the exceptions thrown inside callables and continuations.
     */
    public interface ErrorCallback {
        void onError(Exception e);
    }

    /**
     * volatile, because it may be set and read from any thread. reportError copies it into a local
     * before the null check.
     */
    private static volatile ErrorCallback errorCallback;

    private final Object lock = new Object();
    private boolean completed;
    private TResult result;
    /**
     * Set to null once the Request completes. whenComplete checks completed under the lock before
     * adding, so nothing is ever added to the null list.
     */
    private List<Runnable> continuations = new ArrayList<>();

    public static void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    /**
     * Runs the callable on BACKGROUND_EXECUTOR.
     */
    public static <T> Request<T> submit(Callable<T> callable) {
        return submit(callable, BACKGROUND_EXECUTOR, null);
    }

    public static <T> Request<T> submit(Callable<T> callable, Executor executor) {
        return submit(callable, executor, null);
    }

    /**
     * A null token is never cancelled.
     */
    public static <T> Request<T> submit(Callable<T> callable, Executor executor, CancellationToken token) {
        Request<T> request = new Request<>();
        // The Request may already be complete when returned, for example if the executor runs
        // inline or rejects the task.
        runStep(executor, request, token, callable);
        return request;
    }

    public static <T> Request<T> execute(Callable<T> callable, Executor executor) {
        return submit(callable, executor, null);
    }

    public <R> Request<R> continueWith(Continuation<TResult, R> continuation, Executor executor) {
        return continueWith(continuation, executor, null);
    }

    public <R> Request<R> continueWith(final Continuation<TResult, R> continuation, final Executor executor,
                                       final CancellationToken token) {
        final Request<R> next = new Request<>();
        // The continuation gets this Request, already completed, so it can read getResult()
        // without blocking.
        final Request<TResult> self = this;
        whenComplete(new Runnable() {
            @Override
            public void run() {
                // The token is checked when the step starts, not when it is registered. A failed
                // or cancelled predecessor still lets this continuation run unless this token is
                // cancelled.
                runStep(executor, next, token, new Callable<R>() {
                    @Override
                    public R call() throws Exception {
                        return continuation.execute(self);
                    }
                });
            }
        });
        return next;
    }

    /**
     * Runs the continuation on the completing thread; the returned Request completes when the
     * Request returned by the continuation completes.
     */
    public <R> Request<R> continueWithTask(final Continuation<TResult, Request<R>> continuation) {
        final Request<R> next = new Request<>();
        final Request<TResult> self = this;
        whenComplete(new Runnable() {
            @Override
            public void run() {
                // Stays null when the continuation throws or returns null, and in both cases next
                // completes with null.
                Request<R> inner = null;
                try {
                    inner = continuation.execute(self);
                } catch (Exception e) {
                    reportError(e);
                }
                if (inner == null) {
                    next.complete(null);
                    return;
                }
                final Request<R> innerRequest = inner;
                // If inner has already completed, this runs immediately on the current thread.
                innerRequest.whenComplete(new Runnable() {
                    @Override
                    public void run() {
                        next.complete(innerRequest.getResult());
                    }
                });
            }
        });
        return next;
    }

    /**
     * Null until completed, and null when the work failed or was cancelled.
     */
    public TResult getResult() {
        // Read under the same lock that complete() writes under, so the value is visible across
        // threads.
        synchronized (lock) {
            return result;
        }
    }

    private static <T> void runStep(Executor executor, final Request<T> target, final CancellationToken token,
                                    final Callable<T> step) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Cancelled: the step is never called, but the target still completes, so the
                    // steps chained after it still run.
                    if (token != null && token.isCancellationRequested()) {
                        target.complete(null);
                        return;
                    }
                    // On an exception the value stays null, and the target still completes so the
                    // chain carries on.
                    T value = null;
                    try {
                        value = step.call();
                    } catch (Exception e) {
                        reportError(e);
                    }
                    target.complete(value);
                }
            });
        } catch (RejectedExecutionException e) {
            // A rejecting executor reports the error and completes the target with null on the
            // calling thread.
            reportError(e);
            target.complete(null);
        }
    }

    private void whenComplete(Runnable continuation) {
        synchronized (lock) {
            // The check and the add share the lock with complete()'s flag change. A runnable is
            // therefore either queued and later drained, or run here; it is never lost or run
            // twice.
            if (!completed) {
                continuations.add(continuation);
                return;
            }
        }
        // Runs outside the lock, on the thread that registered it.
        continuation.run();
    }

    private void complete(TResult value) {
        List<Runnable> pending;
        synchronized (lock) {
            // A second call is ignored, so the first value wins.
            if (completed) {
                return;
            }
            completed = true;
            result = value;
            pending = continuations;
            continuations = null;
        }
        // Runs in registration order on the completing thread, outside the lock, so a slow
        // continuation does not block getResult on other threads.
        for (Runnable continuation : pending) {
            continuation.run();
        }
    }

    private static void reportError(Exception e) {
        ErrorCallback callback = errorCallback;
        // With no callback set, the exception is dropped.
        if (callback != null) {
            callback.onError(e);
        }
    }
}
