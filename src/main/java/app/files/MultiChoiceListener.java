/*
 * Keeps FileSearch.selected in step with a multi-choice dialog, adding a checked index once and
 * removing it when unchecked.
 */
package app.files;

import android.content.DialogInterface;

public class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
	public final FileSearch owner;

	public MultiChoiceListener(FileSearch owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Negative indices are ignored.
		if (which >= 0) {
			if (isChecked) {
				if (!owner.selected.contains(which))
					owner.selected.add(which);
			} else {
				// The Integer cast makes remove delete that value rather than the element at
				// position which.
				if (owner.selected.contains(which))
					owner.selected.remove((Integer)which);
			}
		}
	}
}
