// Stand-in for the platform (kd.bos): a tree control; records the nodes it shows and which are checked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private boolean multi;
    private boolean rootVisible = true;
    private TreeNode focused;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    /** Shows the node anew in place of the shown node with its id; a root not shown yet is added. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            TreeNode parent = roots.get(i);
            if (parent.getId() != null && parent.getId().equals(node.getId())) {
                roots.set(i, node);
                return;
            }
            TreeNode shown = parent.getTreeNode(node.getParentid(), 20);
            if (shown != null && shown.getChildren() != null) {
                for (int j = 0; j < shown.getChildren().size(); j++) {
                    if (node.getId().equals(shown.getChildren().get(j).getId())) {
                        shown.getChildren().set(j, node);
                        return;
                    }
                }
            }
        }
        if (node.getParentid() == null || node.getParentid().isEmpty()) {
            roots.add(node);
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(n -> checked.add(n.getId()));
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void focusNode(TreeNode node) {
        focused = node;
    }

    public TreeNode getFocused() {
        return focused;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public State getTreeState() {
        return new State();
    }

    public class State {
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }

    /** The user clicks a node. */
    public void clickNode(String nodeId) {
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(new TreeNodeEvent(this, nodeId)));
    }

    /** The user double-clicks a node. */
    public void doubleClickNode(String nodeId) {
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeDoubleClick(new TreeNodeEvent(this, nodeId)));
    }

    /** The user checks (or unchecks) nodes. */
    public void checkNode(boolean check, String... nodeIds) {
        if (check) {
            checked.addAll(Arrays.asList(nodeIds));
        } else {
            checked.removeAll(Arrays.asList(nodeIds));
        }
        checkListeners.forEach(l -> l.treeNodeCheck(new TreeNodeCheckEvent(this, nodeIds[0])));
    }
}
