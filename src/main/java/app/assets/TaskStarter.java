/*
 * Runnable that starts a fragment's extraction task once; a task that is already running or
 * finished is left alone, since an AsyncTask can execute only once.
 */
package app.assets;

import android.os.AsyncTask;

public class TaskStarter implements Runnable {

    public final ExtractFragment fragment;

    public TaskStarter(ExtractFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        if (fragment.task.getStatus() == AsyncTask.Status.PENDING) {
            // only run if not already running
            fragment.task.execute();
        }
    }

}
