// Stand-in for the platform (kd.bos): the view of a list (or a tree list when the metadata names a tree
// group entity). It loads the entity's rows from the store under its filters and the plug-ins'
// setFilter; a tree node click makes the node current and reloads with buildTreeListFilter. Opened
// as an F7, a pick sets the parent's field; otherwise it returns the picked rows to the parent.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends BaseView implements TreeNodeClickListener {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private TreeListModel treeModel;
    private AbstractTreeListView treeListView;
    private BasedataEdit f7Edit;
    private int f7Row;

    public ListView(ListShowParameter parameter, BaseView parent) {
        super(parameter, parent, EntityMetadataCache.getDataEntityType(parameter.getBillFormId()));
        String group = getEntityType().getMeta().getString("tree");
        if (group != null) {
            treeModel = new TreeListModel(this, group);
            treeListView = new AbstractTreeListView() {
            };
            treeListView.setListView(this);
        }
    }

    public void setF7Target(BasedataEdit edit, int row) {
        f7Edit = edit;
        f7Row = row;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public AbstractTreeListView getTreeListView() {
        return treeListView;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        return "treeview".equals(key) && treeModel != null ? new TreeView() : super.createControl(key);
    }

    private void fireTree(Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    @Override
    protected void beforeData() {
        if (getEntityType().getMeta().getJSONObject("controls") != null) {
            for (String key : getEntityType().getMeta().getJSONObject("controls").keySet()) {
                if (getControl(key) instanceof Toolbar) {
                    getPlugins().forEach(((Toolbar) getControl(key))::addItemClickListener);
                }
            }
        }
        if (treeModel != null) {
            EventObject e = new EventObject(this);
            CreateTreeListViewEvent create = new CreateTreeListViewEvent(this);
            fireTree(p -> p.createTreeListView(create));
            if (create.getView() != null) {
                treeListView = create.getView();
                treeListView.setListView(this);
            }
            TreeView tree = getControl("treeview");
            tree.addTreeNodeClickListener(this);
            fireTree(p -> p.initializeTree(e));
            fireTree(p -> p.initTreeToolbar(e));
            tree.updateNode(treeListView.getRoot());
        }
    }

    @Override
    protected void afterBind() {
        reload();
    }

    @Override
    public void updateView() {
        reload();
    }

    /** Loads the rows under the list's filters, the tree node's filter and the plug-ins' setFilter. */
    public void reload() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        if (treeModel != null && treeModel.getCurrentNodeId() != null) {
            Object nodeId = treeModel.getCurrentNodeId();
            BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(this, nodeId);
            fireTree(p -> p.buildTreeListFilter(build));
            if (!build.isCancel() && !TreeListModel.ROOT_ID.equals(nodeId)) {
                filters.add(new QFilter("group", "=", nodeId));
            }
            filters.addAll(build.getQFilters());
        }
        SetFilterEvent set = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(set);
            }
        });
        rows = Arrays.asList(BusinessDataServiceHelper.load(getEntityType().getName(), "id", filters.toArray(new QFilter[0]), set.getOrderBy()));
    }

    /** A tree node click makes it current, goes to the plug-ins, then reloads the list. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        fireTree(p -> p.treeNodeClick(e));
        reload();
    }

    /** The user selects rows of the list by primary key. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            rows.stream().filter(r -> Store.id(r.getPkValue()).equals(Store.id(pk))).findFirst()
                    .ifPresent(r -> selectedRows.add(new ListSelectedRow(r.getPkValue(), r.getString("number"))));
        }
    }

    /** The user picks rows and confirms: an F7 sets its field, another list returns the rows and closes. */
    public void pick(Object... pks) {
        select(pks);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selectedRows);
        if (f7Edit != null) {
            getParentView().f7Picked(f7Edit, f7Row, picked);
        } else {
            returnDataToParent(picked);
        }
        close();
    }

    @Override
    protected DynamicObject[] operationData() {
        return selectedRows.stream().map(r -> Store.load(getEntityType().getName(), r.getPrimaryKeyValue())).toArray(DynamicObject[]::new);
    }

    /** refresh reloads (from the root unless the tree keeps its node), export hands the rows to
     * afterQueryOfExport and returns them, new opens a new bill; the list reloads after each. */
    @Override
    protected void afterOperation(String type, OperationResult result) {
        if ("export".equals(type)) {
            DynamicObject[] export = rows.stream().map(r -> Store.load(getEntityType().getName(), r.getPkValue())).toArray(DynamicObject[]::new);
            AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, export);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).afterQueryOfExport(e);
                }
            });
            result.setExportRows(export);
        } else if ("new".equals(type)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getEntityType().getName());
            showForm(bill);
        } else if ("refresh".equals(type) && treeModel != null && treeModel.isGobackToRoot() && treeModel.getRoot() != null) {
            treeModel.setCurrentNodeId(treeModel.getRoot().getId());
        }
        reload();
    }
}
