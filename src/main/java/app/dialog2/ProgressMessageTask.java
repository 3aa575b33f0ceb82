/*
 * Runnable that sets the owner's message view to a string resource; it touches a view, so run it
 * on the UI thread.
 */
package app.dialog2;

public class ProgressMessageTask implements Runnable {

    public final ProgressDialogWrapper owner;
    public final int messageRes;

    public ProgressMessageTask(ProgressDialogWrapper owner, int messageRes) {
        this.owner = owner;
        this.messageRes = messageRes;
    }

    @Override
    public void run() {
        owner.messageView.setText(messageRes);
    }
}
