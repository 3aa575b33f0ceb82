/*
 * Lazily creates one stateless instance on the first getInstance call and returns it on every
 * later call.
 */
package app.cloud;

public class InstanceHolder {
    public InstanceHolder() {
    }

    public static InstanceHolder instance;

    public static InstanceHolder getInstance() {
        if(instance == null) {
            instance = new InstanceHolder();
        }
        return instance;
    }
}
