package app.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * a list that holds data subscribers
 * @param <Subscriber> the type of subscriber held
 */
public class SubscriberList<Subscriber> {

    /**
     * Only the reference is final; any caller can change the list contents, even a subscriber
     * while the list is being walked to notify it (a binding prompt clears it on its first key).
     */
    public final CopyOnWriteArrayList<Subscriber> subscribers;

    public SubscriberList() {
        this.subscribers = new CopyOnWriteArrayList<>();
    }

}
