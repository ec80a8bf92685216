/*
 * Drives a tree list in which the hidden root's children are groups and the list shows rows whose
 * "group" field equals the selected node id. Whenever the root is current, the code moves the
 * selection to the root's first child, and the list filter does the same. The "new" operation is
 * cancelled while the root is current, and a "refresh" refocuses the tree and reloads the current
 * node. On export, each entry's comma-separated tax category ids are replaced by the matching
 * numbers and names.
 */
package kd.taxc.tctb.formplugin.org.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.orgmap.OrgMapRelationBusiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class OrgMapRelationListPlugin extends AbstractTreeListPlugin {

    /**
     * Compared case-insensitively in buildTreeListFilter, where a node with this id adds no group
     * filter.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The include-lower flag is forced off and its checkbox is hidden in initTreeToolbar, so
        // the list only ever shows rows of the one selected group.
        getModel().setValue("iscontainlower", false);
        getView().invokeOperation("refresh");
    }

    @Override
    public void initialize() {
        TreeListModel model = (TreeListModel) this.getTreeModel();
        model.setGobackToRoot(false);

        super.initialize();
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        this.getTreeListView().getTreeView().setRootVisible(false);
        // Node text shows the code followed by the name in brackets, e.g. code "01" and name "VAT"
        // become "01(VAT)"; refreshNode applies it again after each refresh.
        this.getTreeModel().setTextFormat("{code}({name})");
        this.selectFirstChild();
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        this.getTreeModel().setTextFormat("{code}({name})");
        TreeListModel treeListModel = (TreeListModel) this.getTreeModel();
        treeListModel.getQueryParas().put("order", "number");
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainlower"});
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // The root is not visible, so landing on it moves the selection to the first child
        // instead.
        if (this.isRoot()) {
            this.selectFirstChild();
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        // The default filter is cancelled and replaced by the group filter built below.
        e.setCancel(true);
        TreeNode root = this.getTreeModel().getRoot();
        // When the root is current, the first child's id is used, which matches the node that
        // selectFirstChild picks.
        if (this.isRoot() && root != null && root.getChildren() != null && root.getChildren().size() > 0) {
            nodeId = root.getChildren().get(0).getId();
        }

        // Long.parseLong throws NumberFormatException if a non-empty id other than the constant is
        // not numeric.
        if (StringUtil.isNotEmpty(nodeId) && !ROOT_NODE_ID.equalsIgnoreCase(nodeId)) {
            QFilter qFilter = new QFilter("group", "=", Long.parseLong(nodeId));
            e.addQFilter(qFilter);
        }
    }

    protected void selectFirstChild() {
        TreeNode root = this.getTreeModel().getRoot();
        // With no children the current node stays unchanged.
        if (root != null && root.getChildren() != null && root.getChildren().size() > 0) {
            TreeNode node = root.getChildren().get(0);
            this.getTreeModel().setCurrentNodeId(node.getId());
            this.refreshTreeView();
        }

    }

    private void refreshTreeView() {
        // Returns early on a null or empty id, so refreshNode is never asked for a blank node.
        String nodeId = (String)this.getTreeModel().getCurrentNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        TreeNode node = this.getTreeListView().getTreeModel().refreshNode(nodeId);
        if (node != null) {
            this.getTreeListView().getTreeView().updateNode(node);
            this.getTreeListView().getTreeView().focusNode(node);
            if (((AbstractTreeListView)this.getTreeListView()).getRoot() != null) {
                this.getTreeListView().refreshTreeNode(node.getId());
            }
        }

    }

    private boolean isRoot() {
        boolean isRoot = false;
        // Any null root or current id yields false, so callers treat an unloaded tree as not at
        // the root.
        if (this.getTreeModel().getRoot() != null && this.getTreeModel().getCurrentNodeId() != null && this.getTreeModel().getCurrentNodeId().equals(this.getTreeModel().getRoot().getId())) {
            isRoot = true;
        }

        return isRoot;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        // A new row at the root would have no group, so the operation is cancelled after a tip is
        // shown.
        if ("new".equals(key) && this.isRoot()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体映射方案。", "OrgMapRelationListPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            e.setCancel(true);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        if ("refresh".equals(key)) {
            // Focusing the root first and then refreshing the current node repaints the tree after
            // the list reloads.
            this.getTreeListView().focusRootNode();
            this.refreshTreeView();
        }

    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] rows = e.getQueryValues();
        if (ObjectUtils.isNotEmpty(rows)) {
            // Built once per export and looked up by each id string in every entry of every row.
            Map<String, DynamicObject> taxcategoryMap = OrgMapRelationBusiness.getTaxCategoryMap("id", true);
        Arrays.stream(rows).forEach((object) -> {
            DynamicObjectCollection busObjectSubCol = object.getDynamicObjectCollection("entryentity");
        busObjectSubCol.stream().forEach((busObject) -> {
            String idString = busObject.getString("taxcategory");
            if (StringUtil.isNotBlank(idString)) {
                // For "101,102", where only 101 is in the map, taxcategory becomes the number of
                // 101 and taxcategoryname its name; ids with no entry are dropped silently, and
                // blank values are left as they are.
                String[] ids = idString.split(",");
                List<String> numberList = new ArrayList<>(10);
                List<String> nameList = new ArrayList<>(10);
                Arrays.stream(ids).filter((id) -> !ObjectUtils.isEmpty(taxcategoryMap.get(id))).forEach((id) -> {
                    numberList.add(taxcategoryMap.get(id).getString("number"));
                    nameList.add(taxcategoryMap.get(id).getString("name"));
                });
                busObject.set("taxcategory", StringUtil.join(numberList, ","));
                busObject.set("taxcategoryname", StringUtil.join(nameList, ","));
            }

        });
        });
        }

    }
}
