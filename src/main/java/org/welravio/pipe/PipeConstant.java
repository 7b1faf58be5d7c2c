/*
 * Names the pipeline kinds. Each constant selects one chain in NodePipelineFactory.createPipeLine,
 * and some pairs share a chain, told apart only by the type handed to a handler.
 */
package org.welravio.pipe;

/**
 * The pipelines NodePipelineFactory builds. READ_LIST_* are the per-file pipelines that
 * ReadFileListHandler runs for each file of a listing.
 */
public enum PipeConstant {
    PIPE_CHECK_DIR_FILE_EXIST,
    PIPE_CREATE_DIR,
    PIPE_CREATE_FILE,
    PIPE_DELETE,
    PIPE_DELETE_DIR,
    PIPE_EXPORT_FILE_LIST,
    PIPE_READ,
    PIPE_READ_FILE_LIST,
    PIPE_READ_PLAIN,
    PIPE_WRITE,
    PIPE_WRITE_LOCAL_DIR,
    PIPE_WRITE_PLAIN,
    PIPE_WRITE_PLAIN_DIR,
    READ_LIST_ALL_,
    READ_LIST_JUST_NAME
}
