package app.emu.lib.files;

import app.files.SupportedFileFilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Lists what the in-game file browser shows: visible folders, so it can descend into them, and
 * the files the selected core supports.
 */
public class FileBrowserFilter implements FileFilter {
    public final SupportedFileFilter supported = new SupportedFileFilter();

    @Override
    public boolean accept(File file) {
        if (file == null || file.isHidden()) return false;
        return file.isDirectory() || supported.accept(file);
    }
}
