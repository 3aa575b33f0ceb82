/*
 * Polled by listAssets before each child; returning true ends the listing early.
 */
package app.assets;

public interface StopCondition {
    public boolean shouldStop(String className);
}
