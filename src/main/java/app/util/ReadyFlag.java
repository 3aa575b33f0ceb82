package app.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread-safe flag a start screen raises once its start-up work is done.
 */
public class ReadyFlag {
    public final AtomicBoolean ready = new AtomicBoolean(false);
}
