/*
 * Single-method callback interface that hands one File to its implementer.
 */
package app.files;

import java.io.File;

public interface FileCallback {
    void onFileFound(File file);
}
