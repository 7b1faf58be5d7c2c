package org.welravio.storage.queue;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending storage tasks of each key, by serial number. A queue belongs to one login session and is
 * dropped when the key logs out or is refreshed.
 */
public final class PersistentTaskHandler {

    private static final Map<String, Queue<Runnable>> QUEUES = new ConcurrentHashMap<>();

    private PersistentTaskHandler() {
    }

    /**
     * Drops the key's queue with the tasks still in it. A no-op when the key has none.
     */
    public static void rmQueue(String serialNumber) {
        if (serialNumber == null) {
            return;
        }
        Queue<Runnable> queue = QUEUES.remove(serialNumber);
        if (queue != null) {
            queue.clear();
        }
    }
}
