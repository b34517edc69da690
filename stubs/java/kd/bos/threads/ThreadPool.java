// Stand-in for the platform's thread pool: runs each task at once, on the caller's thread, so the
// runner's output stays in order.
package kd.bos.threads;

public class ThreadPool {
    public void execute(Runnable task) {
        task.run();
    }
}
