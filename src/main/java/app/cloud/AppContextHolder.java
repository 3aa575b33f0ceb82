/*
 * Lazily creates one shared instance on the first getInstance call; the context argument is
 * accepted but never stored.
 */
package app.cloud;

import android.content.Context;

public class AppContextHolder {
    public AppContextHolder(Context context){
    }

    public static AppContextHolder instance;

    public static AppContextHolder getInstance(Context context) {
        if(instance == null) {
            instance = new AppContextHolder(context);
        }
        return instance;
    }
}
