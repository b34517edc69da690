// Stand-in for the platform's thread pools.
package kd.bos.threads;

public class ThreadPools {
    /**
     * The name and size are ignored here, while the platform's pool runs tasks on threads of its
     * own.
     */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool();
    }
}
