/*
 * Acts on the entry picked in the long-press action dialog for one file or folder. Remove opens a
 * confirmation with a checkbox, initially set from the "removeAssKey" preference, and passes the
 * answer to RemoveConfirmListener. Rename opens a text input prefilled with the current name and
 * passes it to RenameConfirmListener. Both follow-up listeners read file, isGameFile and isGameDir
 * from this object.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;
import android.text.InputType;

import app.dialog2.DialogUtils;

import com.syrolix.classicboypro.R;

import java.io.File;

public class ItemActionListener implements DialogInterface.OnClickListener {

        public final ItemLongClickListener longClickListener;
        public final File file;
        public final boolean isGameFile;
        public final boolean isGameDir;
        /**
         * Dialog labels in display order; items[1] also serves as the rename dialog's title.
         */
        public final String[] items;

        public ItemActionListener(ItemLongClickListener item, File object, boolean isGameFile,
                                  boolean isGameDir,
                                  String[] items) {
            longClickListener = item;
            file = object;
            this.isGameFile = isGameFile;
            this.isGameDir=isGameDir;
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface unused, int which) {
            // Positions follow the items array built in ItemLongClickListener: 0 is remove, 1 is
            // rename, and any other value does nothing.
            if (which == 0) {	// remove
                final CharSequence title = longClickListener.chooser.getResources().getText(
                        R.string.confirm_title);
                final String message = longClickListener.chooser.getString(R.string.fileOperator_confirmRemoveFile,
                        file.getName());
                boolean prevChecked = longClickListener.chooser.
                        browser.getBooleanPref( "removeAssKey", false);

                DialogUtils.showConfirmWithCheckbox(longClickListener.chooser.getActivity(), title,
                        message, prevChecked, new RemoveConfirmListener(this));
            } else if (which == 1) {	// rename
                final String fileName = file.getName();

                DialogUtils.showTextInput(longClickListener.chooser.getActivity(), items[1], null,
                        fileName, InputType.TYPE_CLASS_TEXT,
                        true, new RenameConfirmListener(this));
            }
        }
    }
