// Stand-in of the platform's kd.bos.threads.ThreadPool: a fixed pool of daemon threads; it keeps
// what was submitted so that the host can wait for it.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private final ExecutorService executor;
    private final List<Future<?>> submitted = new ArrayList<>();

    ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        Future<T> f = executor.submit(task);
        synchronized (submitted) {
            submitted.add(f);
        }
        return f;
    }

    /** Waits until everything submitted so far has ended (a failure counts as ended). */
    void awaitSubmitted() throws InterruptedException {
        List<Future<?>> pending;
        synchronized (submitted) {
            pending = new ArrayList<>(submitted);
            submitted.clear();
        }
        for (Future<?> f : pending) {
            try {
                f.get();
            } catch (java.util.concurrent.ExecutionException e) {
                // the task has seen it
            }
        }
    }
}
