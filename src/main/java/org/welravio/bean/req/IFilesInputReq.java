package org.welravio.bean.req;

import java.util.List;

/**
 * Source of files to import into a key; each entry's dirPath is relative to the target path.
 */
public interface IFilesInputReq {

    /**
     * Must not return null, and every entry needs non-null dirPath, fileName and data: these
     * values are not checked by parameter validation. dirPath should start with '\'.
     */
    List<InputFileReq> formatFileList();
}
