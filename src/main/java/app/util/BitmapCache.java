package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import app.ui.EmulatorApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloaded art bitmaps: a memory cache of an eighth of the heap, backed by a disk cache in the
 * app's cache directory. Writers lock diskCacheLock around diskCache.
 */
public class BitmapCache {
    public static BitmapCache instance;

    public final LruCache<String, Bitmap> memoryCache;
    public final Object diskCacheLock = new Object();
    public DiskCache diskCache;

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public BitmapCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        if (EmulatorApp.appContext != null) {
            diskCache = new DiskCache(new File(EmulatorApp.appContext.getCacheDir(), "bitmaps"));
        }
    }

    /** The bitmap cached under key (an art URL), from memory or else from disk; null if none. */
    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        synchronized (diskCacheLock) {
            if (diskCache == null) {
                return null;
            }
            try {
                DiskCache.Snapshot snapshot = diskCache.get(cacheFileName(key));
                if (snapshot == null) {
                    return null;
                }
                try (InputStream in = snapshot.streams[0]) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                Log.e("BitmapCache", "get - " + e);
                return null;
            }
        }
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /** A file name for key: the hex MD5 of its text, so any URL or name maps to a plain name. */
    public static String cacheFileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
