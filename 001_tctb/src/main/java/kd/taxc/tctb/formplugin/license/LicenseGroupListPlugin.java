/*
 * Runs the organization license tree list and its checks before a license application bill is
 * opened. The framework uses a LicenseGroupListView as the tree view, and this plugin hides the
 * standard tree buttons. It shows only rows of the current license version that have a non-zero
 * orgid, sorted by organization number. After the "addapply" operation, the selected rows are
 * checked in a fixed order and a new tctb_license_apply bill is opened with them. After
 * "viewapply", the application list opens instead.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.taxc.license.LicenseGroupUtil;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;

/**
 * 组织授权列表插件
 */
public class LicenseGroupListPlugin extends StandardTreeListPlugin {

    /**
     * This instance is handed to the framework in createTreeListView, so getTreeListView works
     * through it.
     */
    private LicenseGroupListView treeListView = new LicenseGroupListView();
    /**
     * This is empty until the first call to getTreeModel, which then keeps the tree view's model.
     */
    private ITreeModel treeModel;

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        e.setView(treeListView);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        getView().setVisible(Boolean.FALSE, new String[] {"btnnew", "btnedit", "btndel", "searchap"});
        getView().setVisible(Boolean.FALSE, new String[] {"iscontainlower"});
    }

    protected ITreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = getTreeListView().getTreeModel();
        }
        return treeModel;
    }

    /**
     * Any exception while reading the org reference turns into null.
     */
    private String getOrgId(DynamicObject d) {
        try {
            DynamicObject org = d.getDynamicObject("orgid");
            return org.getString("id");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception while reading orgid_id turns into an empty string.
     */
    private String getOrgIdId(DynamicObject d) {
        try {
            return d.getString("orgid_id");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据后台返回的树模型数据，初始化树菜单
     */
    public void initializeTree(EventObject e) {
        // 设置树的根节点
        TreeNode root =  getTreeModel().createRootNode();
        getTreeModel().setRoot(root);
        // 设置当前节点
        getTreeModel().setCurrentNodeId(root.getId());
    }

    public void itemClick(ItemClickEvent e) {
        String itemKey = e.getItemKey();
        // Only this toolbar item is handled. It clears the list selection, redraws the list and
        // then refreshes the tree.
        if ("baritemap1".equals(itemKey)) {
            BillList billList = getControl("billlistap");
            billList.clearSelection();
            billList.getView().updateView();
            refreshTreeView();
        }
    }

    protected void refreshTreeView() {
        getTreeListView().focusRootNode();
        // The node whose id is current in the cached model is reloaded and then pushed to the tree
        // view.
        TreeNode node = getTreeListView().getTreeModel().refreshNode(getTreeModel().getCurrentNodeId());
        getTreeListView().getTreeView().updateNode(node);
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        // These actions run after the operation has finished.
        if (key.equals("addapply")) {
            addLicenseApply();
        } else if (key.equals("viewapply")) {
            viewLicenseApply();
        }
    }

    protected void addLicenseApply() {
        if (!checkBeforeAddLicenseApply()) {
            return;
        }
        // The selected ids and the group id, after the "380" mapping in getNodeId, are passed as
        // custom parameters to the new application bill.
        List<Long> ids = getSelectIds();
        String nodeId = getNodeId(getTreeModel());
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("tctb_license_apply");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("ids", ids);
        showParameter.setCustomParam("groupid", nodeId);
        this.getView().showForm(showParameter);

    }

    protected void viewLicenseApply() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("tctb_license_apply");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    protected List<Long> getSelectIds() {
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection listSelectedRowCollection = listView.getSelectedRows();
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow listRow : listSelectedRowCollection) {
            ids.add((Long) listRow.getPrimaryKeyValue());
        }
        return ids;
    }

    protected boolean checkBeforeAddLicenseApply() {
        // An application needs a real group. If the root node is current, the check stops here.
        String rootid = getTreeModel().getRoot().getId();
        String nodeId = getNodeId(getTreeModel());
        if (rootid.equals(nodeId)) {
            this.getView().showMessage(ResManager.loadKDString("请选择对应分组，才能授权。", "LicenseGroupListPlugin_0", "taxc-tctb-formplugin"));
            return false;
        }

        List<Long> ids = getSelectIds();
        DynamicObject[] coll = TaxcLicenseBusiness.queryTaxLicenseByIds(ids);
        // The selected licenses are grouped by licensestatus, and the checks below read this map.
        Map<String, List<DynamicObject>> groupMap =
                Stream.of(coll).collect(Collectors.groupingBy(obj -> obj.getString("licensestatus")));

        // 如果被授权任何一个组织是已经注销的，则申请授权不允许
        List<DynamicObject> canceledList = groupMap.getOrDefault("C", new ArrayList<>(1));
        // A single selected license with status "C" blocks the whole application.
        if (canceledList.size() > 0) {
            this.getView().showMessage(ResManager.loadKDString("所选择的数据中包含了状态是“已注销”的数据，不能对“已注销”的数据进行操作，请重新选择。",
                    "LicenseGroupListPlugin_1", "taxc-tctb-formplugin"));
            return false;
        }

        // 唯一社会信用代码检查
        Optional<String> checkUnifiedsocialcodeOpt = TaxcLicenseBusiness.checkUnifiedsocialcode(coll);
        // The checks run in order. The first one that returns a message shows it and stops, so
        // later checks are skipped.
        if (checkUnifiedsocialcodeOpt.isPresent()) {
            this.getView().showMessage(checkUnifiedsocialcodeOpt.get());
            return false;
        }

        // 在途申请检查
        Optional<String> checkOnTheWayOpt = TaxcLicenseBusiness.checkOnTheWay(ids);
        if (checkOnTheWayOpt.isPresent()) {
            this.getView().showMessage(checkOnTheWayOpt.get());
            return false;
        }

        // 是否有授权名额。
        List<DynamicObject> cancelList = groupMap.getOrDefault("B", new ArrayList<>(1));
        // Rows with status "B" are left out of the apply count. For example, 5 selected rows with
        // 2 in "B" give applyCount 3 and a cancel count of 2 for the group.
        int applyCount = ids.size() - cancelList.size();
        Optional<String> checkLicenseEnoughOpt =
                TaxcLicenseBusiness.checkLicenseEnough(Long.parseLong(nodeId), applyCount, cancelList.size());
        if (checkLicenseEnoughOpt.isPresent()) {
            this.getView().showMessage(checkLicenseEnoughOpt.get());
            return false;
        }
        return true;
    }

    private String getNodeId(ITreeModel tree) {
        // The current node id is assumed to be a String.
        String nodeId = (String) tree.getCurrentNodeId();
        if (nodeId.startsWith("380")) {
            nodeId = "38"; // 380开头的分组统一按38处理
        }
        return nodeId;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        super.treeNodeClick(treenodeevent);
        // The clicked node id is stored in the page cache as a string, where a null id becomes
        // "null".
        this.getPageCache().put("licTreeFocusNode", treenodeevent.getNodeId() + "");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The same field is hidden again after data binding.
        this.getView().setVisible(Boolean.FALSE, new String[] {"iscontainlower"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanel_treebtn"});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("orgid.number");
        // Only rows of the license version from LicenseGroupUtil.getVersion are listed.
        QFilter filter = new QFilter("ver", "=", LicenseGroupUtil.getVersion());
        e.getQFilters().add(filter);
        e.getQFilters().add(new QFilter("orgid", "!=", 0)); // 组织为空不显示
        // The filters are added before super.setFilter runs, so the base class receives them.
        super.setFilter(e);
    }

}
