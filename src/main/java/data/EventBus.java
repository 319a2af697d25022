/*
 * Synchronous publish-subscribe for StationEvents through one shared instance: post calls each
 * registered subscriber in turn, in registration order, on the caller's thread.
 */
package data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted event to every subscriber registered on it.
 */
public class EventBus {

    public static final EventBus instance = new EventBus();

    public interface Subscriber {
        void onEvent(StationEvent event);
    }

    /**
     * A copy-on-write list lets a subscriber register during a post without disturbing the loop in
     * progress.
     */
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public void register(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void post(StationEvent event) {
        for (Subscriber subscriber : subscribers) {
            subscriber.onEvent(event);
        }
    }
}
