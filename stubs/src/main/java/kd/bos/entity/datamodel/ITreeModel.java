// Stand-in for the platform (kd.bos): the tree of a tree list.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode createRootNode();

    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    void setTextFormat(String textFormat);

    /** Loads the node's children and returns the node. */
    TreeNode refreshNode(Object nodeId);
}
