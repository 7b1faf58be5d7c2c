/*
 * Holds an ordered list of handlers and runs them all on the same request under one lock that
 * every pipeline instance shares. Build it with chained addLast calls, then call execute.
 */
package org.welravio.pipe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;

/**
 * Runs its handlers in order on one PipeData. The first failed result is returned as it is; on
 * success the last handler's result is (a handler may report through a successful result's
 * status). Pipelines run one at a time, queued encryption included; a pipeline a handler starts
 * runs inside its caller's turn.
 */
public class NodePipeline {
    /**
     * Static and reentrant, so it is one lock for all pipelines. A handler that runs another
     * pipeline on the same thread takes the lock again instead of deadlocking.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    private final List<NodeHandler> handlers = new ArrayList<>();

    public NodePipeline addLast(NodeHandler handler) {
        handlers.add(handler);
        return this;
    }

    public BaseResult<PipeData, IBaseStatus> execute(PipeData pipeData) {
        LOCK.lock();
        try {
            // With no handlers the input comes back as a success.
            BaseResult<PipeData, IBaseStatus> result = BaseResult.okData(pipeData);
            for (NodeHandler handler : handlers) {
                // Every handler gets the same PipeData rather than the previous result's data, so
                // steps pass values to each other only by changing it.
                result = handler.handle(pipeData);
                if (!result.getResult()) {
                    return result;
                }
            }
            return result;
        } finally {
            LOCK.unlock();
        }
    }
}
