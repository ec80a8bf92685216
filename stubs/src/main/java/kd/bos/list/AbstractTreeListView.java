// Stand-in for the platform (kd.bos): the tree part of a tree list; a plug-in may install its own.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListView {
    private ListView listView;

    /** Set by the list that installs the view. */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public ITreeModel getTreeModel() {
        return listView.getTreeModel();
    }

    public TreeView getTreeView() {
        return listView.getControl("treeview");
    }

    /** The root the tree shows. */
    public TreeNode getRoot() {
        return getTreeModel().getRoot();
    }

    public void focusRootNode() {
        getTreeView().focusNode(getTreeModel().getRoot());
    }

    public void refreshTreeNode(String nodeId) {
        TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId, 20);
        if (node != null) {
            getTreeView().updateNode(node);
        }
    }
}
