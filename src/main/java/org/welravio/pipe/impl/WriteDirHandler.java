/*
 * Imports a local folder tree into the file store one file at a time. handle walks the folder and
 * builds a target node for every regular file, with plainPath and plainName mirroring the file's
 * place in the tree. Writing starts only after every target has passed the depth check. Each file
 * is then read into a fresh sub request copied from the caller's request and run through its own
 * write pipeline, which the handler's type selects. Exactly two instances exist, one per type; a
 * lazy holder creates them and getInstance returns them.
 */
package org.welravio.pipe.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.validate.PathValidator;
import org.welravio.constant.SDKConstant;
import org.welravio.constant.SDKStatusImp;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.InputDirPipeData;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.NodePipelineFactory;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports a local folder (InputDirPipeData.sourcePath) into the file type's root, keeping its
 * structure: every regular file becomes plainPath = its folder relative to sourcePath ("\" or
 * "\a\b"), plainName = its name. All paths are checked against SDKConstant.PATH_LIMIT before
 * anything is written. PIPE_WRITE_PLAIN_DIR stores each file as a plain copy (PIPE_WRITE_PLAIN,
 * encrypted later by the task queue); PIPE_WRITE_LOCAL_DIR writes each encrypted (PIPE_WRITE) and,
 * on the first failure, deletes the files it already wrote, like APIServiceImpl.inputPathFile.
 */
public class WriteDirHandler implements NodeHandler {
    private static final Logger log = LoggerFactory.getLogger(WriteDirHandler.class);
    /**
     * Picks the per-file pipeline. PIPE_WRITE_PLAIN_DIR selects PIPE_WRITE_PLAIN and any other
     * value selects PIPE_WRITE. The private constructor sets it once.
     */
    private final PipeConstant type;

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("WriteDirHandler {} handle start", type);
        // The cast assumes the caller passes an InputDirPipeData; any other PipeData fails here
        // with ClassCastException.
        String sourcePath = ((InputDirPipeData) pipeData).getSourcePath();
        if (sourcePath == null) {
            return BaseResult.error(SDKStatusImp.LOCAL_FILE_DIR_NOT_FOUND);
        }
        Path source;
        List<Path> files;
        try {
            source = Paths.get(sourcePath);
            // A path that does not exist, or that names a regular file, is reported the same way
            // as a missing folder.
            if (!Files.isDirectory(source)) {
                return BaseResult.error(SDKStatusImp.LOCAL_FILE_DIR_NOT_FOUND);
            }
            // try-with-resources closes the walk's directory handles. Sorting by Path fixes the
            // order, so the same folder is always written in the same sequence.
            try (Stream<Path> walk = Files.walk(source)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
        } catch (IOException | RuntimeException e) {
            // A malformed path, or a folder that cannot be walked.
            log.error("WriteDirHandler walk failed: {}", sourcePath, e);
            return BaseResult.error(SDKStatusImp.LOCAL_FILE_DIR_NOT_FOUND);
        }
        // A folder with no regular file anywhere below it counts as not found, even when it has
        // empty subfolders, so nothing is created.
        if (files.isEmpty()) {
            return BaseResult.error(SDKStatusImp.LOCAL_FILE_DIR_NOT_FOUND);
        }
        // Every path is checked before the first write, so a too deep one leaves nothing behind.
        List<FileNodeV2> targets = new ArrayList<>(files.size());
        // targets is built in the same order as files, so targets.get(i) always describes
        // files.get(i); the write loop relies on that.
        for (Path file : files) {
            StringBuilder plainPath = new StringBuilder();
            // Example: source C:\in and file C:\in\a\b\x.txt give the relative parent a\b, so
            // plainPath becomes \a\b. For a file directly in source the relativized path is empty
            // and yields one empty segment, which the check below skips, leaving \ as the path.
            for (Path segment : source.relativize(file.getParent())) {
                if (!segment.toString().isEmpty()) {
                    plainPath.append('\\').append(segment);
                }
            }
            String dirPath = plainPath.length() == 0 ? "\\" : plainPath.toString();
            // The limit is compared with the number of parts splitPath returns for the folder
            // path. Reaching it rejects the whole import before any write.
            if (PathValidator.splitPath(dirPath).size() >= SDKConstant.PATH_LIMIT) {
                return BaseResult.error(SDKStatusImp.FILE_PATH_TOO_LONG);
            }
            FileNodeV2 target = new FileNodeV2();
            target.setPlainPath(dirPath);
            target.setPlainName(file.getFileName().toString());
            targets.add(target);
        }

        PipeConstant writeType = type == PipeConstant.PIPE_WRITE_PLAIN_DIR ? PipeConstant.PIPE_WRITE_PLAIN : PipeConstant.PIPE_WRITE;
        // Holds only the targets written successfully, in write order; these are the ones the
        // rollback removes.
        List<FileNodeV2> written = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            FileNodeV2 target = targets.get(i);
            BaseResult<PipeData, IBaseStatus> result;
            try {
                // Read one file at a time; the sub request is dropped once written.
                PipeData sub = subPipeData(pipeData, target);
                // readAllBytes loads the whole file into memory, so peak use follows the largest
                // single file, not the folder size.
                sub.getNode().setPlainData(Files.readAllBytes(files.get(i)));
                result = NodePipelineFactory.createPipeLine(writeType).execute(sub);
            } catch (IOException e) {
                log.error("WriteDirHandler read failed: {}", files.get(i), e);
                // A file that cannot be read counts as a failed write, so the rollback and early
                // return below apply to it too.
                result = BaseResult.error(SDKStatusImp.LOCAL_FILE_DIR_NOT_FOUND);
            }
            if (result.getResult()) {
                written.add(target);
                continue;
            }
            log.error("WriteDirHandler write error: path:{}, file:{}, err:{}", target.getPlainPath(), target.getPlainName(), result.getStatus());
            // In plain mode the copies written before a failure are kept; only the encrypted mode
            // undoes earlier files.
            if (writeType == PipeConstant.PIPE_WRITE) {
                // Rollback: the files written so far are deleted again, their results ignored.
                for (FileNodeV2 done : written) {
                    // Each delete gets its own fresh sub request naming the same plainPath and
                    // plainName that was written.
                    NodePipelineFactory.createPipeLine(PipeConstant.PIPE_DELETE).execute(subPipeData(pipeData, done));
                }
            }
            // The first failure's status is returned, and files after it are never read.
            return BaseResult.error(result.getStatus());
        }
        // On success the caller's request is returned unchanged; nothing from the sub requests is
        // merged into it.
        return BaseResult.okData(pipeData);
    }

    /**
     * A fresh request for one file (target's plainPath and plainName), with the caller's devices
     * and keys preset.
     */
    private static PipeData subPipeData(PipeData pipeData, FileNodeV2 target) {
        // Only device, file type, permission and key fields are copied. The node is new, so the
        // caller's plain data, encrypted names and other node state are not carried over.
        PipeData sub = new PipeData();
        sub.setDeviceName(pipeData.getDeviceName());
        sub.setFileType(pipeData.getFileType());
        sub.setPermission(pipeData.getPermission());
        sub.setFileDevice(pipeData.getFileDevice());
        sub.setActiveDevice(pipeData.getActiveDevice());
        sub.setActiveCryptedBean(pipeData.getActiveCryptedBean());
        FileNodeV2 node = new FileNodeV2();
        node.setPlainPath(target.getPlainPath());
        node.setPlainName(target.getPlainName());
        sub.setNode(node);
        return sub;
    }

    private WriteDirHandler(PipeConstant type) {
        this.type = type;
    }

    /**
     * Holder class: each instance is created on first use, exactly once, by class initialization.
     */
    private static class InnerInstance {
        private static final NodeHandler writePlainDir = new WriteDirHandler(PipeConstant.PIPE_WRITE_PLAIN_DIR);
        private static final NodeHandler writeLocalDir = new WriteDirHandler(PipeConstant.PIPE_WRITE_LOCAL_DIR);
    }

    /**
     * Any type other than PIPE_WRITE_PLAIN_DIR and PIPE_WRITE_LOCAL_DIR throws
     * IllegalArgumentException.
     */
    public static NodeHandler getInstance(PipeConstant type) {
        // A null type makes the switch throw NullPointerException before the default branch is
        // reached.
        switch (type) {
            case PIPE_WRITE_PLAIN_DIR:
                return InnerInstance.writePlainDir;
            case PIPE_WRITE_LOCAL_DIR:
                return InnerInstance.writeLocalDir;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
