/*
 * Contract for one pipeline step: it mutates the shared PipeData and returns a result whose
 * success flag decides whether the later steps run.
 */
package org.welravio.pipe;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;

/**
 * One step of a NodePipeline. A handler is a stateless singleton: it reads and fills the
 * PipeData it is given, and a failed result stops the pipeline.
 */
public interface NodeHandler {

    BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData);
}
