/*
 * Dismiss listener whose onDismiss has an empty body.
 */
package app.core;

import android.content.DialogInterface;

public class NoOpDismissListener implements DialogInterface.OnDismissListener {
    @Override public void onDismiss(DialogInterface dialog) { }
}
