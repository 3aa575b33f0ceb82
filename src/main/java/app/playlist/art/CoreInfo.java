package app.playlist.art;

/**
 * A pending launch or extract request: how the game starts once its ROM is ready (resume, load or
 * save a state, restart), the state name and slot, the game key and the ROM path.
 */
public class CoreInfo {
    public final boolean resume;
    public final boolean loadState;
    public final boolean saveState;
    public final boolean restart;
    public final String stateName;
    public final int stateSlot;
    public final String key;
    public final String path;

    public CoreInfo(boolean resume, boolean loadState, boolean saveState, boolean restart,
                    String stateName, int stateSlot, String key, String path) {
        this.resume = resume;
        this.loadState = loadState;
        this.saveState = saveState;
        this.restart = restart;
        this.stateName = stateName;
        this.stateSlot = stateSlot;
        this.key = key;
        this.path = path;
    }
}
