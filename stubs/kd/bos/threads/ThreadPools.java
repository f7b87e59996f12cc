// Stand-in of the platform's kd.bos.threads.ThreadPools: creates the pools and lets the host wait
// for their work.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

public class ThreadPools {
    private static final List<ThreadPool> POOLS = new ArrayList<>();

    public static synchronized ThreadPool newFixedThreadPool(String name, int size) {
        ThreadPool pool = new ThreadPool(name, size);
        POOLS.add(pool);
        return pool;
    }

    /** The host's wait for the work submitted to every pool. */
    public static void awaitSubmitted() throws InterruptedException {
        List<ThreadPool> pools;
        synchronized (ThreadPools.class) {
            pools = new ArrayList<>(POOLS);
        }
        for (ThreadPool p : pools) {
            p.awaitSubmitted();
        }
    }
}
