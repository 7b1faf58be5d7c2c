/*
 * A pipeline request that adds only the local source folder path to the common request fields.
 */
package org.welravio.pipe;

/**
 * A pipeline request that imports a local folder (sourcePath) into the file type's root.
 */
public class InputDirPipeData extends PipeData {
    private String sourcePath;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }
}
