package app.core;

import android.content.DialogInterface;

import app.ui.Extractor;

import com.syrolix.lib_classicboy.GameActivity;

/**
 * Any button resumes emulation and clears the UI pause and dialog flags, whichever button was
 * pressed.
 */
public class ResumeOnClickListener implements DialogInterface.OnClickListener {
    public final GameActivity activity;

    public ResumeOnClickListener(GameActivity activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.isDialogOpen = false;
        Extractor.resumeEmulator();
        activity.isPausedByUi = false;
    }
}
