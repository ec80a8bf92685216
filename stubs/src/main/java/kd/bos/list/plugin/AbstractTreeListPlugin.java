// Stand-in for the platform (kd.bos): base of tree list plug-ins. The default initializeTree makes the
// root, loads its children and makes the root current.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.list.ListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public AbstractTreeListView getTreeListView() {
        return ((ListView) getView()).getTreeListView();
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void initializeTree(EventObject e) {
        ITreeModel model = getTreeModel();
        TreeNode root = model.createRootNode();
        model.setRoot(root);
        model.refreshNode(root.getId());
        model.setCurrentNodeId(root.getId());
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
