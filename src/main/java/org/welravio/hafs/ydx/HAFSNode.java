/*
 * Tree node built by loadNode. The name and the directory flag are fixed at construction, while
 * the path and data are set afterwards.
 */
package org.welravio.hafs.ydx;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file or directory of the HAFS tree. relativePath is its full path ("\a\b"); children are
 * keyed by name, in the order they were found.
 */
public class HAFSNode {
    private final String name;
    private final boolean directory;
    private String relativePath;
    /**
     * Null unless set; loadNode never sets it, and printNode shows a size only when it is present.
     */
    private byte[] data;
    /**
     * Keyed by child name, so addChild with a name already present replaces that child, which
     * keeps its original position.
     */
    private final Map<String, HAFSNode> children = new LinkedHashMap<>();

    public HAFSNode(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Map<String, HAFSNode> getChildren() {
        // Returns the live map, so changes made through it change the tree.
        return children;
    }

    public void addChild(HAFSNode child) {
        children.put(child.getName(), child);
    }

    public void removeChild(String name) {
        children.remove(name);
    }
}
