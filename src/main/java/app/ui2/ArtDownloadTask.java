/*
 * Loads one game's art bitmap off the UI thread and shows it in an image view. doInBackground
 * takes an id string and a URL and first checks the shared BitmapCache by URL. On a miss it reads
 * the URL's stream into a bitmap and sets failed on any error. onPostExecute copies the flag to
 * the game item and adds the bitmap to whichever caches lack it, the disk one as WEBP. It sets the
 * bitmap on the view only if the view still points at this task.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import app.ui.DeviceInfoUtils;
import app.ui.EmulatorApp;
import app.playlist.art.GameItem;
import app.util.BitmapCache;
import app.util.DiskCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 *
 *
 * ArtDownloadTask
 *
 * download art with url in background and set to imageview
 * cache the last download
 */
public class ArtDownloadTask extends AsyncTask {
    /**
     * Receives the failure flag in its flagged field after each run.
     */
    public GameItem listener;
    public long artId;
    public String url;
    public boolean failed;

    /**
     * Weak so a pending task does not keep a discarded view alive.
     */
    public WeakReference<ImageView> imageRef;

    public ArtDownloadTask(ImageView imageView, GameItem listener) {
        this.imageRef = new WeakReference<ImageView>(imageView);
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Object doInBackground(Object... params) {
        Bitmap ret = null;

        String[] p = {(String) params[0], (String) params[1]};
        // params[0] must be a decimal id; parseLong throws on anything else, before any download.
        artId = Long.parseLong(p[0]);
        url = p[1];

        //check if bitmap already cached
        ret = BitmapCache.getInstance().get((String)url);
        // A cache hit skips the network entirely.
        if (ret == null) {


            InputStream is = null;
            try {
                URL image_url = new URL(url);
                failed = false;
                // get drawable object
                is = image_url.openStream();
                BitmapDrawable d = new BitmapDrawable(EmulatorApp.appContext.getResources(), is);
                ret = d.getBitmap();
            } catch (Throwable e) {
                String msg = "download art failed: " + url + ", e:" + e;
                failed = true;
            } finally {
                // Closing is tried whether or not decoding worked, and a failure to close is
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void onPostExecute(Object result) {
        Bitmap bitmap = (Bitmap) result;

        listener.flagged = failed;

        // put the bitmap to the memory and disk cache
        if (!failed) {
            BitmapCache cache = BitmapCache.getInstance();
            String key = url;
            // Empty keys and file: URLs are kept out of both caches.
            if (!TextUtils.isEmpty(key) && !key.startsWith("file:") && bitmap != null) {
                if (cache.memoryCache.get(key) == null) {
                    cache.memoryCache.put(key, bitmap);
                }
                // Disk cache access is serialized on the cache's lock.
                synchronized (cache.diskCacheLock) {
                    if (cache.diskCache != null) {
                        String diskKey = BitmapCache.cacheFileName(key);
                        OutputStream out = null;
                        try {
                            DiskCache.Snapshot snapshot = cache.diskCache.get(diskKey);
                            // Only a missing entry is written, as WEBP at quality 100; for an
                            // existing entry the snapshot's stream is just closed.
                            if (snapshot == null) {
                                DiskCache.Editor editor = cache.diskCache.edit(diskKey);
                                if (editor != null) {
                                    out = editor.newOutputStream(0);
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
                                    editor.commit();
                                    out.close();
                                }
                            } else {
                                snapshot.streams[0].close();
                            }
                        } catch (IOException e) {
                            Log.e("BitmapCache2", "addBitmapToCache - " + e);
                        } catch (Exception e) {
                            Log.e("BitmapCache2", "addBitmapToCache - " + e);
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }
        }

        // The bitmap is set only if the view still exists and its current task is this one, so art
        // from an older request does not replace that of a newer one.
        if (imageRef != null && bitmap != null) {
            ImageView imageView = imageRef.get();
            if (imageView != null) {
                ArtDownloadTask bitmapWorkerTask =
                        DeviceInfoUtils.getTaskFromView(imageView);
                // If this was the last task started
                if (this == bitmapWorkerTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
