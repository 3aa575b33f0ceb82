package app.util;

import java.util.ArrayList;

/**
 * a list that holds data subscribers
 * @param <Subscriber> the type of subscriber held
 */
public class SubscriberList<Subscriber> {

    /**
     * Only the reference is final; any caller can change the list contents.
     */
    public final ArrayList<Subscriber> subscribers;

    public SubscriberList() {
        this.subscribers = new ArrayList<>();
    }

}
