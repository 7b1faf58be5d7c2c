/*
 * Runs the queued write pipelines of each key in the background. addTask appends to the key's
 * queue and submits one run, and the single executor thread runs one queued task at a time in
 * submission order. The map of queues and the executor are static and shared by all keys, so tasks
 * of different keys interleave in the order they were added. rmQueue empties a key's queue, and
 * runs already submitted for it then find nothing and return.
 */
package org.welravio.storage.queue;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.pipe.NodePipelineFactory;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pending storage tasks of each key, by serial number: the encryptions of the plain copies that
 * writePlainFile left on the key. Each task is a full PIPE_WRITE request, run in the order added
 * on one shared daemon thread (NodePipeline runs one pipeline at a time anyway). A queue belongs
 * to one login session and is dropped when the key logs out or is refreshed.
 */
public final class PersistentTaskHandler {
    private static final Logger log = LoggerFactory.getLogger(PersistentTaskHandler.class);

    private static final Map<String, Queue<PipeData>> QUEUES = new ConcurrentHashMap<>();

    /**
     * The thread is a daemon, so pending tasks do not keep the JVM alive and may be lost at exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "persistent-task");
        thread.setDaemon(true);
        return thread;
    });

    private PersistentTaskHandler() {
    }

    /**
     * Queues task for the key. Every call submits one run that takes the oldest task of the key's
     * queue, so the tasks run in order and a dropped queue leaves those runs with nothing to do.
     */
    public static void addTask(String serialNumber, PipeData task) {
        // computeIfAbsent creates the queue atomically, so two first adds for one key share one
        // queue. After rmQueue, the next add starts a new queue.
        QUEUES.computeIfAbsent(serialNumber, k -> new ConcurrentLinkedQueue<>()).add(task);
        EXECUTOR.execute(() -> runNext(serialNumber));
    }

    private static void runNext(String serialNumber) {
        Queue<PipeData> queue = QUEUES.get(serialNumber);
        // Takes the oldest task, not necessarily the one whose add submitted this run. The counts
        // match, so every task still runs once unless its queue was dropped.
        PipeData task = queue == null ? null : queue.poll();
        if (task == null) {
            return;
        }
        try {
            BaseResult<PipeData, IBaseStatus> result = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE).execute(task);
            // A failed or throwing task is logged and dropped, never retried, and the next run
            // goes on.
            if (!result.getResult()) {
                log.error("PersistentTaskHandler task failed: device:{}, path:{}, file:{}, status:{}, msg:{}", serialNumber,
                        task.getNode().getPlainPath(), task.getNode().getPlainName(), result.getStatus(), result.getMsg());
            }
        } catch (RuntimeException e) {
            log.error("PersistentTaskHandler task error: device:{}, path:{}, file:{}", serialNumber,
                    task.getNode().getPlainPath(), task.getNode().getPlainName(), e);
        }
    }

    /**
     * Drops the key's queue with the tasks still in it. A no-op when the key has none.
     */
    public static void rmQueue(String serialNumber) {
        if (serialNumber == null) {
            return;
        }
        Queue<PipeData> queue = QUEUES.remove(serialNumber);
        if (queue != null) {
            queue.clear();
        }
    }
}
