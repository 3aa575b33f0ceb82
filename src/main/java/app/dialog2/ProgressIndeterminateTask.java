/*
 * Runnable that switches the owner's progress bar between indeterminate and determinate mode; it
 * touches a view, so run it on the UI thread.
 */
package app.dialog2;

public class ProgressIndeterminateTask implements Runnable {
    public final ProgressDialogWrapper owner;
    public final boolean indeterminate;

    public ProgressIndeterminateTask(ProgressDialogWrapper owner, boolean indeterminate) {
        this.owner = owner;
        this.indeterminate = indeterminate;
    }

    @Override
    public void run() {
        owner.progressBar.setIndeterminate(indeterminate);
    }
}
