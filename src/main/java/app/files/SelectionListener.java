/*
 * Stores the row clicked in a single-choice dialog as FileSearch.selectedIndex. Dialog buttons
 * arrive with negative which values and are ignored.
 */
package app.files;

import android.content.DialogInterface;

public class SelectionListener implements DialogInterface.OnClickListener
{
    public final FileSearch owner;

    public SelectionListener(FileSearch owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which >= 0) {
            owner.selectedIndex = which;
        }
    }
}
