/*
 * Result of one loadNode call: the tree from its root, and a flat map for reaching any node by
 * path without walking the tree.
 */
package org.welravio.hafs.ydx;

import java.util.Map;

/**
 * A loaded subtree: its root node and every node under its full path.
 */
public class LoadNodeRsp {
    private HAFSNode rootNode;
    /**
     * The root's key is the path as passed to loadNode, which may lack the leading '\' that its
     * children's keys have.
     */
    private Map<String, HAFSNode> fileNodeMap;

    public HAFSNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(HAFSNode rootNode) {
        this.rootNode = rootNode;
    }

    public Map<String, HAFSNode> getFileNodeMap() {
        return fileNodeMap;
    }

    public void setFileNodeMap(Map<String, HAFSNode> fileNodeMap) {
        this.fileNodeMap = fileNodeMap;
    }
}
