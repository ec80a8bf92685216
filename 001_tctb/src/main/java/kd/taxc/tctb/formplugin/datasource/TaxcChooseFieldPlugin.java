/*
 * Shows a field-picker tree for a form entity and hands the chosen field ids back to the calling
 * view. The tree comes from a JSON tree passed in by the caller, or else from the entity's
 * property metadata; either way it is pruned by the requested field type and sub-entity. Clicks,
 * checks and double-clicks record the selection in the page cache under one key, and OK reads that
 * key to return the fieldtype and fieldvalue pair. Search rebuilds the tree from the same
 * parameters, filters it by node text, and re-applies the multi-select checks.
 */
package kd.taxc.tctb.formplugin.datasource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.taxc.enums.FieldTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class TaxcChooseFieldPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    /**
     * Custom-parameter and control keys shared with the caller. The cache key has the same text as
     * the preselected-ids parameter, but one names a page-cache entry and the other a show
     * parameter.
     */
    public final static String FormId_SelectField = "botp_selectfield";
    public final static String CustParamKey_TreeNodes = "treenodes";
    public final static String CustParamKey_IsMulti = "ismulti";
    public final static String CustParamKey_SelectedNodeIds = "nodeids";
    public final static String CustParamKey_EntityNumber = "entitynumber";
    private final static String CACHEKEY_SELECTED_NODEIDS = "nodeids";

    public final static String Key_btnOK = "btnok";
    public final static String Key_btnCancel = "btncancel";
    public final static String Key_TreeView = "tv_fields";
    public final static String Key_SearchField = "searchfield";

    @Override
    public void initialize() {
        super.initialize();
        // The OK and Cancel buttons need click listeners so that click() receives their events.
        // The tree listeners below feed the selection cache.
        this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel });


        TreeView tv = (TreeView) this.getView().getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);

        // 根据字段描述进行搜索
        Search search = (Search) getView().getControl(Key_SearchField);
        if (search != null) {
            search.addEnterListener(this);
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        fillTreeNodes();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();

        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // In single-select mode this holds one node id, and in multi-select mode a comma list
            // such as "a,b". A blank value still returns an empty map to the parent, so the caller
            // gets a result on every OK.
            String currNodeId = getPageCache().get(CACHEKEY_SELECTED_NODEIDS);
            String fieldtype = (String) getView().getFormShowParameter().getCustomParam("fieldtype");
            Map<String, Object> returnMap=new HashMap<String, Object>();
            if (StringUtils.isNotBlank(currNodeId)) {
                returnMap.put("fieldtype",fieldtype);
                returnMap.put("fieldvalue",currNodeId);
            }
            getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        if (this.isMultiSelected()) {// 如果是多选的,则忽略
            return;
        }

        String currNodeId = (String) e.getNodeId();

        // "0" is the id of the placeholder root from addTreeRootNode. Storing "" for it means OK
        // returns an empty map rather than the root.
        if ("0".equals(currNodeId)) {
            currNodeId = "";
        }

        getPageCache().put(CACHEKEY_SELECTED_NODEIDS, currNodeId);
    }
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        if (this.isMultiSelected()) {// 如果是多选的,则忽略
            return;
        }
        String currNodeId = (String) e.getNodeId();
        if ("0".equals(currNodeId)) {
            currNodeId = "";
        }
        // Double-clicking the root or a blank id does nothing and leaves the form open. The else
        // branch below is only reached for ids that are not blank.
        if (StringUtils.isBlank(currNodeId)) return;
        Map<String, Object> returnMap=new HashMap<String, Object>();
        String fieldtype = (String) getView().getFormShowParameter().getCustomParam("fieldtype");
        if (StringUtils.isNotBlank(currNodeId)) {
            returnMap.put("fieldtype",fieldtype);
            returnMap.put("fieldvalue",currNodeId);
            getView().returnDataToParent(returnMap);
        } else {
            getView().returnDataToParent(returnMap);
        }
        this.getView().close();
    }
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        String cacheNodeIds = "";
        TreeView treeView = (TreeView) e.getSource();
        // The tree state, not the event's single node, gives the whole checked set. Removing the
        // root "0" turns [0, a, b] into the cached "a,b".
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            checkedNodeIds.remove("0");
            cacheNodeIds = StringUtils.join(checkedNodeIds.toArray(), ",");
        }
        getPageCache().put(CACHEKEY_SELECTED_NODEIDS, cacheNodeIds);
    }

    /**
     * 填充树型控件的树节点
     */
    private void fillTreeNodes() {
        // Called from afterBindData, so the tree is filled once the form's data is bound.
        // Preselected ids are checked only after the nodes have been added.
        TreeNode rootNode = buildTreeNode();

        TreeView tree = (TreeView) getView().getControl(Key_TreeView);
        tree.addNode(rootNode);

        if (this.isMultiSelected()) {
            multiSelect(tree, rootNode);
        }
    }

    private TreeNode buildTreeNode() {
        String json = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        String entitynumber = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
        String subEntityNumber = (String) getView().getFormShowParameter().getCustomParam("subentitynumber");
        TreeNode rootNode = new TreeNode();
        // A caller-supplied JSON tree takes priority. When it is absent, a property tree is built
        // from the entity's metadata, without primary-key or base-data reference properties.
        if (StringUtils.isBlank(json)) {
            if (StringUtils.isNotBlank(entitynumber)) {
                PropTreeBuildOption option = new PropTreeBuildOption();
                option.setIncludePKField(false);
                option.setIncludeBDRefProp(false);
                // Child entities are left out only when no sub-entity is named. When one is named,
                // the full tree is built and dealMatchProp later drops the other entry branches.
                if(StringUtils.isBlank(subEntityNumber)){
                    option.setCurrentEntity(entitynumber);
                    option.setIncludeChildEntity(false);

                }

                MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
                rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);
            } else {
                // With no JSON and no entity number, only the placeholder root is put on the
                // control. The empty rootNode returned here has nothing left to prune.
                addTreeRootNode();
            }
        } else {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        }
        dealMatchProp(rootNode,entitynumber);
        return rootNode;
    }


    /**
     * Prunes in place and recursively, but only when a fieldtype is given. Leaves are filtered by
     * field type. For "orgfield", a leaf is kept only if its id contains "org". For any other
     * type, a leaf is kept only if its property is an instance of the class mapped from the
     * fieldtype, or if the type maps to null. Branches are filtered by sub-entity: with
     * subentitynumber "entryentity", the branches "billhead" and "entryentity" stay and any other
     * branch is removed.
     */
    private void dealMatchProp(TreeNode treeNode,String entityNumber){
        MainEntityType mainEntityType = StringUtils.isBlank(entityNumber) ? null : EntityMetadataCache.getDataEntityType(entityNumber);

        String fieldtype = (String) getView().getFormShowParameter().getCustomParam("fieldtype");
        String subEntityNumber = (String) getView().getFormShowParameter().getCustomParam("subentitynumber");
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(fieldtype)&&CollectionUtils.isNotEmpty(treeNode.getChildren())){
            Iterator<TreeNode> iterator=treeNode.getChildren().iterator();
            while (iterator.hasNext()){
                TreeNode node=iterator.next();
                // Node ids are looked up on the main entity. An id it does not know, or no entity,
                // gives null, and null fails the isInstance check below.
                IDataEntityProperty prop = mainEntityType == null ? null : mainEntityType.findProperty(node.getId());
                if(CollectionUtils.isEmpty(node.getChildren())){
                    if(StringUtils.equals(fieldtype,"orgfield")){
                        if(node.getId().indexOf("org")==-1){
                            iterator.remove();
                        }
                    }else {
                        Class classType = FieldTypeEnum.getClassTypeByfieldType(fieldtype);
                        if(classType!=null&&!classType.isInstance(prop)){
                            iterator.remove();
                        }
                    }
                }else {
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(subEntityNumber)&&!StringUtils.equals(subEntityNumber,node.getId()) && !StringUtils.equals(node.getId(),"billhead")){
                        iterator.remove();
                    }

                }
                // The child list is captured before the recursive call, which removes entries from
                // that same list.
                List<TreeNode> children = node.getChildren();
                if(CollectionUtils.isNotEmpty(children)){
                    dealMatchProp(node,entityNumber);
                }
                node.setChildren(children);
            }
        }
    }

    private void multiSelect(TreeView tree, TreeNode rootNode) {
        tree.setMulti(true);
        // The caller passes preselected ids comma-separated. They are copied into the page cache
        // so OK returns them even if the user checks nothing else; once cached, the cached
        // selection (with the user's checks) is kept.
        String cacheNodeIds = getPageCache().get(CACHEKEY_SELECTED_NODEIDS);
        // On the first bind the cache is empty and the caller's list is used. After a search, the
        // cached value wins, so checks made since the form opened survive the rebuilt tree.
        if (cacheNodeIds == null) {
            cacheNodeIds = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_SelectedNodeIds);
        }
        if (StringUtils.isNotBlank(cacheNodeIds)) {
            getPageCache().put(CACHEKEY_SELECTED_NODEIDS, cacheNodeIds);
            String[] arr = StringUtils.split(cacheNodeIds, ",");
            List<TreeNode> selectedNodes = new ArrayList<TreeNode>();
            for (String nodeId : arr) {
                // Ids not found in this tree, such as ones pruned by fieldtype or by search, are
                // skipped rather than checked.
                TreeNode node = rootNode.getTreeNode(nodeId, 5);
                if (node != null) {
                    selectedNodes.add(node);
                }
            }
            if (selectedNodes.size() > 0) {
                tree.checkNodes(selectedNodes);
            }
        }
    }

    private void addTreeRootNode() {
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "TaxcChooseFieldPlugin_0", "taxc-tctb-formplugin"));

        TreeView tree = (TreeView) getView().getControl(Key_TreeView);
        tree.addNode(root);
    }

    /**
     * Only "true" or "1", ignoring case, enables multi-select. "TRUE" gives true, while "yes",
     * blank or a missing parameter give false.
     */
    private boolean isMultiSelected() {
        String isMulti = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_IsMulti);
        if (StringUtils.isBlank(isMulti)) {
            return false;
        }

        if (isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // Only the search box registered in initialize is handled. Events from other Search
        // controls are ignored.
        if (StringUtils.equals(Key_SearchField, search.getKey())) {
            String searchText = evt.getText();
            doSearch(searchText);
        }
    }

    private void doSearch(String searchText) {
        // The tree is rebuilt from the show parameters on each search, so filters do not compound.
        // A blank search restores the full pruned tree.
        TreeNode treeNode = buildTreeNode();
        TreeView tree = (TreeView) getView().getControl(Key_TreeView);
        if(StringUtils.isNotBlank(searchText)&&CollectionUtils.isNotEmpty(treeNode.getChildren())){
            treeNode.setChildren(getContains(treeNode.getChildren(),searchText));
        }
        tree.updateNode(treeNode);
        // Re-checks the current selection.
        if (this.isMultiSelected()) {
            multiSelect(tree, treeNode);
        }

    }

    /**
     * Works bottom-up: children are filtered first, then a node with no children left is removed
     * if its text lacks the search text. Matching is case-sensitive. For a branch "Header" with
     * leaves "Amount" and "Org", searching "Org" removes "Amount" and keeps "Header" because it
     * still has a child. A branch whose leaves all fail is kept only if its own text matches.
     */
    private List<TreeNode> getContains(List<TreeNode> childrens,String searchText){
        Iterator<TreeNode> iterator=childrens.iterator();
        while (iterator.hasNext()){
            TreeNode treeNode=iterator.next();
            if(CollectionUtils.isNotEmpty(treeNode.getChildren())){
                treeNode.setChildren(getContains(treeNode.getChildren(),searchText));
            }
            if(CollectionUtils.isEmpty(treeNode.getChildren()) && !treeNode.getText().contains(searchText)){
                iterator.remove();
            }
        }
        return childrens;
    }

}
