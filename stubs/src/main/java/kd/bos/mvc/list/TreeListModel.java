// Stand-in for the platform (kd.bos): the tree model of a tree list. refreshNode loads the root's
// children from the list's tree group entity (metadata "tree"), text by the text format.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeListModel implements ITreeModel {
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final ListView view;
    private final String groupEntity;
    private final Map<String, Object> queryParas = new HashMap<>();
    private TreeNode root;
    private Object currentNodeId;
    private String textFormat = "{name}";
    private boolean gobackToRoot = true;

    public TreeListModel(ListView view, String groupEntity) {
        this.view = view;
        this.groupEntity = groupEntity;
    }

    public TreeNode createRootNode() {
        return new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "TreeListModel_0", "bos-list"));
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public void setGobackToRoot(boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }

    /** Whether a refresh of the list makes the root current again. */
    public boolean isGobackToRoot() {
        return gobackToRoot;
    }

    public TreeNode refreshNode(Object nodeId) {
        view.fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(new RefreshNodeEvent(view, nodeId));
            }
        });
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(nodeId), 20);
        if (node != null && ROOT_ID.equals(node.getId()) && groupEntity != null) {
            node.setChildren(new ArrayList<>());
            for (DynamicObject group : BusinessDataServiceHelper.load(groupEntity, "id,number,name", null, (String) queryParas.get("order"))) {
                String text = textFormat.replace("{code}", group.getString("number")).replace("{name}", group.getString("name"));
                node.addChild(new TreeNode(ROOT_ID, group.getString("id"), text));
            }
        }
        return node;
    }
}
