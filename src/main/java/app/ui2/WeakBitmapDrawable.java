/*
 * Bitmap drawable that also remembers its download task through a weak reference, so the drawable
 * alone does not keep that task reachable.
 */
package app.ui2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class WeakBitmapDrawable extends BitmapDrawable {

    public final WeakReference<ArtDownloadTask> task;

    public WeakBitmapDrawable(Resources resources, Bitmap bitmap, ArtDownloadTask task) {
        super(resources, bitmap);
        this.task = new WeakReference<>(task);
    }

}
