package kd.taxc.tctb.formplugin.license;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.AbstractTreeListView;

/**
 * 组织授权的分组树：根节点下为授权分组
 */
public class LicenseGroupListView extends AbstractTreeListView {
    @Override
    public TreeNode getRoot() {
        // The list plug-in only makes the root; its children, the licence groups, are loaded when shown.
        TreeNode root = getTreeModel().getRoot();
        return root == null || root.getChildren() != null ? root : getTreeModel().refreshNode(root.getId());
    }
}
