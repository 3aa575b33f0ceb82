/*
 * Runnable that redraws the owner's circle from an absolute done count, using the same per-mille
 * math as advanceProgress; for example, value 300 of total 1200 gives 250. It does nothing before
 * an accepted start or while total is not positive, and it must run on the UI thread.
 */
package app.dialog2;

public class ProgressUpdateTask implements Runnable {
    public final ProgressDialogWrapper owner;
    public final long value;

    public ProgressUpdateTask(ProgressDialogWrapper owner, long value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        if (!owner.active || owner.total <= 0)
            return;

        // Unlike advanceProgress, value replaces done instead of adding to it.
        owner.done = value;

        if (owner.total > Integer.MAX_VALUE) {
            long ntotal = owner.total >> 10; // 1024B chunks
            long ndone = owner.done >> 10; // 1024B chunks
            int proportion = Math.round(ndone * 1000f / ntotal);
            owner.circleView.setValue(proportion);
        } else {
            long ntotal = owner.total;
            long ndone = owner.done;
            int proportion = Math.round(ndone * 1000f / ntotal);
            owner.circleView.setValue(proportion);
        }
    }
}
