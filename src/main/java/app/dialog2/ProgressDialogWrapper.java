/*
 * Builds a progress dialog, not backed by a fragment, whose circle view spins until start(total)
 * switches it to a measured value. advanceProgress, ProgressUpdateTask and the text setters then
 * move it forward. The fields active, total and done hold the shared progress state that the
 * update tasks also read, and this class posts its changes to them through runOnUiThread. The
 * constructor can take an earlier wrapper and copy its listener, counts and texts into the fresh
 * dialog.
 */
package app.dialog2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.view.circleprogress.CircleProgressView;

public class ProgressDialogWrapper implements DialogInterface.OnClickListener {

    public final Activity activity;

    /**
     * Created in the constructor but never shown or dismissed by this class.
     */
    public AlertDialog dialog;

    public CircleProgressView circleView;
    public final TextView progressText;
    public final ProgressBar progressBar;
    public final TextView subprogressText;
    public final TextView messageView;

    /**
     * Stays false until start accepts a total; advanceProgress and ProgressUpdateTask do nothing
     * while it is false or while total is not positive.
     */
    public boolean active;
    /**
     * Stays -1 until an accepted start; done counts progress against it.
     */
    public long total = -1;
    public long done = 0;
    public int threshold; // start() only takes effect for totals of at least this; 0 accepts any

    public long startedAt = -1;
    public long lastReported = 0;
    public boolean dismissed;

    /** Listener that is called if the user clicks the Cancel button */
    public ProgressCancelListener cancelListener = null;

    public interface ProgressCancelListener {
        void onCancel();
    }

    public ProgressDialogWrapper(ProgressDialogWrapper oldProgress, Activity activity, CharSequence title,
            CharSequence subtitle, CharSequence message, boolean withCancel) {

        this.activity = activity;

        View dialogView = View.inflate(activity, R.layout.dialog_progress, null);
        this.circleView = dialogView.findViewById(R.id.circleView);
        this.progressText = dialogView.findViewById(R.id.textProgress);
        this.messageView = dialogView.findViewById(R.id.textMessage);
        this.progressBar = dialogView.findViewById(R.id.progressExtract);
        this.subprogressText = dialogView.findViewById(R.id.textSubprogress);
        TextView subtitleText = dialogView.findViewById(R.id.textSubtitle);
        // textMessage is looked up twice, so messageText and messageView are the same view.
        TextView messageText = dialogView.findViewById(R.id.textMessage);

        subtitleText.setText(subtitle);
        messageText.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setCancelable(false); // Prevent closing the dialog on outside touch

        // A null label and listener leave the dialog without a positive button.
        builder.setPositiveButton((CharSequence) null, null);

        builder.setView(dialogView);
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, this);
        } else {
            // Without withCancel there is no negative button either, so this wrapper's onClick is
            // never registered.
            builder.setNegativeButton(null, null);
        }

        this.dialog = builder.create();
        // Takes progressText's default color for the circle's text, then starts the indeterminate
        // spin at speed 6.
        circleView.setTextColor(progressText.getTextColors().getDefaultColor());
        circleView.spin();
        circleView.setSpinSpeed(6.0f);

        active = false;
        threshold = 0;

        // On the UI thread, runOnUiThread runs its task at once, so here start resets done to 0,
        // the next line restores the old count, and advanceProgress(0) redraws it. threshold is
        // still 0, so any old total is accepted, even -1, which stops the spin but leaves the
        // circle at 0.
        if (oldProgress != null) {
            this.cancelListener = oldProgress.cancelListener;
            this.start(oldProgress.total);
            this.done = oldProgress.done;
            this.advanceProgress(0); // trigger immediate UI update

            this.progressText.setText(oldProgress.progressText.getText());
            this.subprogressText.setText(oldProgress.subprogressText.getText());
            this.messageView.setText(oldProgress.messageView.getText());
        }
    }

    /**
     * Compact mode makes the bar and the sub-progress text GONE, so they take no space, and lets
     * progressText wrap to three lines. Normal mode makes them INVISIBLE, which keeps their space.
     * This method touches views directly, so call it on the UI thread.
     */
    public void setCompactMode(boolean compact) {
        if (compact) {
            progressText.setSingleLine(false);
            progressText.setMaxLines(3);
            progressBar.setVisibility(View.GONE);
            subprogressText.setVisibility(View.GONE);
        } else { // normal mode
            progressText.setSingleLine(true);
            progressText.setMaxLines(1);
            progressBar.setVisibility(View.INVISIBLE);
            subprogressText.setVisibility(View.INVISIBLE);
        }
    }

    public void advanceProgress(long delta) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update before an accepted start or when total is not positive, which
                // also avoids dividing by zero.
                if (!active || total <= 0) {
                    return;
                }
                done += delta;

                // Totals above Integer.MAX_VALUE are scaled down by 1024 on both sides before the
                // per-mille ratio. For example, total 4294967296 and done 1073741824 become
                // 4194304 and 1048576, giving 250.
                if (total > Integer.MAX_VALUE) {
                    long ntotal = total >> 10; // 1024B chunks
                    long ndone = done >> 10; // 1024B chunks
                    int proportion = Math.round(ndone * 1000f / ntotal);
                    circleView.setValue(proportion);
                } else {
                    long ntotal = total;
                    long ndone = done;
                    // The value is per mille: done 50 of total 200 gives round(50 * 1000 / 200) =
                    // 250.
                    int proportion = Math.round(ndone * 1000f / ntotal);
                    circleView.setValue(proportion);
                }
            }
        });
    }

    public void start(final long total) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With threshold 0 every total is accepted. With threshold 1000, a total of 500 is
                // ignored and the circle keeps spinning. A negative threshold matches neither
                // branch, so no start is ever accepted.
                if (threshold == 0 || ((threshold > 0) && (total >= threshold))) {
                    circleView.stopSpinning();
                    circleView.setValue(0);
                    // The field is qualified because the parameter of the same name shadows it.
                    ProgressDialogWrapper.this.total = total;
                    done = 0;
                    active = true;
                }
            }
        });
    }

    public void setProgressText(final CharSequence text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(text);
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button is handled. When cancelListener is null, the click just closes
        // the dialog.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (cancelListener != null)
                cancelListener.onCancel();
        }
    }
}
