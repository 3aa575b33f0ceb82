/*
 * Wraps a task so that each call to run starts it on a new thread named "s3ClientShutdown".
 */
package app.plugin.cloud;

public class BackgroundRunner implements Runnable {
    public final Runnable task;
    public BackgroundRunner(Runnable task) {
        this.task = task;
    }
    @Override
    public void run() {
        new Thread(task, "s3ClientShutdown").start();
    }
}
