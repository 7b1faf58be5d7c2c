/*
 * Maps each PipeConstant to a fresh pipeline of handler singletons. The plain types and the
 * per-listing-entry types get short chains and return from the first switch. Every other type
 * shares a PrepareHandler then EncryptPathHandler prefix and adds its own checks and actions in
 * the second switch. The order is significant: existence checks come before any change on the
 * device, and folders are created before a file is signed and written.
 */
package org.welravio.pipe;

import org.welravio.pipe.impl.CheckExistHandler;
import org.welravio.pipe.impl.CreateDirHandler;
import org.welravio.pipe.impl.DecryptPathHandler;
import org.welravio.pipe.impl.DeleteDirHandler;
import org.welravio.pipe.impl.DeleteFileHandler;
import org.welravio.pipe.impl.EncryptPathHandler;
import org.welravio.pipe.impl.PlainFileHandler;
import org.welravio.pipe.impl.PrepareHandler;
import org.welravio.pipe.impl.ReadFileHandler;
import org.welravio.pipe.impl.ReadFileListHandler;
import org.welravio.pipe.impl.ReadSignFileHandler;
import org.welravio.pipe.impl.SignFileHandler;
import org.welravio.pipe.impl.VerifyFileHandler;
import org.welravio.pipe.impl.WriteDirHandler;
import org.welravio.pipe.impl.WriteFileHandler;

/**
 * Builds the pipeline of each PipeConstant when it is asked for, so that a handler whose
 * construction fails (VerifyFileHandler on a bad CHAIN) breaks only the pipelines using it.
 */
public class NodePipelineFactory {

    private NodePipelineFactory() {
    }

    public static NodePipeline createPipeLine(PipeConstant type) {
        NodePipeline pipeline = new NodePipeline();
        // Plain and listing-entry chains skip path encryption. The listing entries already carry
        // encrypted names, so they decrypt them instead.
        switch (type) {
            case PIPE_WRITE_PLAIN:
            case PIPE_READ_PLAIN:
                // Both plain types share one chain. The type is passed to PlainFileHandler so it
                // can tell reading from writing.
                return pipeline.addLast(PrepareHandler.getInstance()).addLast(PlainFileHandler.getInstance(type));
            case PIPE_WRITE_PLAIN_DIR:
            case PIPE_WRITE_LOCAL_DIR:
                return pipeline.addLast(PrepareHandler.getInstance()).addLast(WriteDirHandler.getInstance(type));
            case READ_LIST_JUST_NAME:
                // A name-only listing entry decrypts its path and reads the signature file, but
                // skips reading the content and verifying it.
                return pipeline.addLast(DecryptPathHandler.getInstance()).addLast(ReadSignFileHandler.getInstance());
            case READ_LIST_ALL_:
                return pipeline.addLast(DecryptPathHandler.getInstance()).addLast(ReadFileHandler.getInstance())
                        .addLast(ReadSignFileHandler.getInstance()).addLast(VerifyFileHandler.getInstance());
            default:
                break;
        }
        // The others work on the encrypted store: devices and keys, then the encrypted names.
        pipeline.addLast(PrepareHandler.getInstance()).addLast(EncryptPathHandler.getInstance());
        switch (type) {
            case PIPE_CHECK_DIR_FILE_EXIST:
                return pipeline.addLast(CheckExistHandler.getInstance(CheckExistHandler.Mode.CHECK));
            case PIPE_CREATE_DIR:
                // NOT_DIR fails when anything, file or folder, already holds the path, so nothing
                // is created over an existing node.
                return pipeline.addLast(CheckExistHandler.getInstance(CheckExistHandler.Mode.NOT_DIR))
                        .addLast(CreateDirHandler.getInstance());
            case PIPE_DELETE_DIR:
                return pipeline.addLast(CheckExistHandler.getInstance(CheckExistHandler.Mode.NEED_DIR))
                        .addLast(DeleteDirHandler.getInstance());
            case PIPE_CREATE_FILE:
                // The existence check is added and control falls into PIPE_WRITE's chain, so a
                // plain PIPE_WRITE writes without that check.
                pipeline.addLast(CheckExistHandler.getInstance(CheckExistHandler.Mode.NOT_FILE));
                // fall through: a new file is written like any other
            case PIPE_WRITE:
                // CreateDirHandler runs before signing and writing so that every folder level of
                // the target exists on the device first.
                return pipeline.addLast(CreateDirHandler.getInstance()).addLast(SignFileHandler.getInstance())
                        .addLast(WriteFileHandler.getInstance());
            case PIPE_READ:
                // The file must exist before it is read, and verification runs last, once both the
                // content and the signature file are loaded.
                return pipeline.addLast(CheckExistHandler.getInstance(CheckExistHandler.Mode.NEED_FILE))
                        .addLast(ReadFileHandler.getInstance()).addLast(ReadSignFileHandler.getInstance())
                        .addLast(VerifyFileHandler.getInstance());
            case PIPE_DELETE:
                return pipeline.addLast(CheckExistHandler.getInstance(CheckExistHandler.Mode.NEED_FILE))
                        .addLast(DeleteFileHandler.getInstance());
            case PIPE_READ_FILE_LIST:
                // Each listing type passes the per-entry pipeline type that ReadFileListHandler
                // then runs for every file.
                return pipeline.addLast(ReadFileListHandler.getInstance(PipeConstant.READ_LIST_JUST_NAME));
            case PIPE_EXPORT_FILE_LIST:
                return pipeline.addLast(ReadFileListHandler.getInstance(PipeConstant.READ_LIST_ALL_));
            default:
                // Also hit by a READ_LIST_* or plain type only if the first switch stops returning
                // it. By then the prefix handlers have already been added.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
