/*
 * Retained fragment that builds an AssetExtractTask from its arguments. The parallel arrays of
 * asset paths and timestamps become the index map, and the source, destination and auto-run paths
 * default to empty strings. The task is created in onCreate but not started; TaskStarter executes
 * it. setRetainInstance keeps the same fragment and task across configuration changes.
 */
package app.assets;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.EmulatorApp;
import app.util.Logger;

import java.util.HashMap;

public class ExtractFragment extends Fragment {

    // The task we are running.
    public AssetExtractTask task;
    // And what we tell when the task is done.
    public AssetExtractTask.ExtractListener listener;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRetainInstance(true);

        Bundle args = this.getArguments();
        Logger.require(args != null);
        String srcPath = args.getString("srcPath", "");
        String destPath = args.getString("destPath", "");
        String autoRomDir = args.getString("autoRomDir", "");
        String[] assetsArray = args.getStringArray("assetsArray");
        Logger.require(assetsArray != null);
        long[] timestampArray = args.getLongArray("timestampArray");
        Logger.require(timestampArray != null);
        // The arrays are paired by index, timestampArray[i] with assetsArray[i]; a repeated path
        // keeps its last timestamp.
        Logger.require(assetsArray.length == timestampArray.length);

        HashMap<String, Long> timestamps = null;
        if (assetsArray.length == timestampArray.length) {
            timestamps = new HashMap<>();
            for (int i = 0; i < assetsArray.length; i++) {
                timestamps.put(assetsArray[i], timestampArray[i]);
            }
        }
        Logger.require(timestamps != null);

        // Create the background task.
        task = new AssetExtractTask(EmulatorApp.appContext,
                EmulatorApp.appContext.getAssets(), timestamps, srcPath, destPath, autoRomDir, listener);
    }

    /**
     * Set the callback to null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Only the fragment's copy is cleared; the task keeps the listener it was built with.
        listener = null;
    }

}
