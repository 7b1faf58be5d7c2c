/*
 * Publish-subscribe registry in which each event type given to the constructor gets its own
 * ConcurrentHashMap of listeners, keyed by id.
 */
package org.welravio.event;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listeners per event type, one per id (subscribing again replaces it). notify calls them in
 * turn on the caller's thread; a listener's exception is logged and the others still run.
 */
public class EventManager {
    private static final Logger log = LoggerFactory.getLogger(EventManager.class);

    /**
     * Filled once in the constructor and never changed afterwards, so the EnumMap is only read
     * later, while the inner maps take concurrent updates.
     */
    private final Map<EventType, Map<String, CusEventListener>> listeners = new EnumMap<>(EventType.class);

    public EventManager(EventType[] types) {
        for (EventType type : types) {
            listeners.put(type, new ConcurrentHashMap<>());
        }
    }

    public void subscribe(EventType eventType, CusEventListener listener) {
        // eventType must be one of the types given to the constructor; for any other type get
        // returns null and this throws NullPointerException.
        listeners.get(eventType).put(listener.getId(), listener);
    }

    public void unsubscribe(EventType eventType, CusEventListener listener) {
        listeners.get(eventType).remove(listener.getId());
    }

    public void notify(Enum<EventType> eventType, byte[] data) {
        // Iterates the live concurrent map, so a listener added or removed during notify may or
        // may not be called this round.
        for (CusEventListener listener : listeners.get(eventType).values()) {
            try {
                listener.doEvent(data);
            } catch (Exception e) {
                log.error("event {} listener {} failed", eventType, listener.getId(), e);
            }
        }
    }
}
