/*
 * Drives the tax parameter plan form, which pairs a table of parameter rows with a table of
 * organization rows. Lookups for parameter names are limited to the user's current organization.
 * Lookups for values are limited to the keys in the chosen parameter's avalibleval JSON. Before a
 * save or save-copy, duplicate() rejects a plan whose organization and parameter are already set
 * in another plan. Save-copy is carried across calls through the page cache: beforeItemClick sets
 * savecopy, afterDoOperation turns a successful save into savecopyid, and afterCreateNewData
 * copies that saved plan's rows into the new form and clears the key.
 */
package kd.taxc.tctb.formplugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.formula.utils.JsonUtils;
import kd.taxc.common.util.StringUtil;

public class TaxParamPlanPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final String PARAM_NAME = "paramname";
    private static final String PARAM_VALUE = "paramvalue";
    private static final String ORG = "org";
    private static final String PARAM_ENTRY = "paramentry";
    private static final String ORG_ENTRY = "orgentry";
    private static final String TCTB_TAXPARAM_PLAN = "tctb_taxparam_plan";
    /**
     * Page cache keys for the save-copy handoff: savecopy marks a pending copy, and savecopyid
     * carries the saved plan's primary key on to afterCreateNewData.
     */
    private static final String SAVECOPY = "savecopy";
    private static final String SAVECOPYID = "savecopyid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener instance handles both lookups, and beforeF7Select and afterF7Select tell
        // them apart by property name or control key.
        BasedataEdit paramEdit = this.getControl(PARAM_NAME);
        paramEdit.addBeforeF7SelectListener(this);
        paramEdit.addAfterF7SelectListener(this);
        BasedataEdit paramValEdit = this.getControl(PARAM_VALUE);
        paramValEdit.addBeforeF7SelectListener(this);
        paramValEdit.addAfterF7SelectListener(this);
        // The org field gets only a before-lookup listener, and beforeF7Select has no branch for
        // it, so its lookup opens without an added filter.
        BasedataEdit orgEdit = this.getControl(ORG);
        orgEdit.addBeforeF7SelectListener(this);
        // Toolbar clicks reach beforeItemClick, where save and save-copy are checked for
        // duplicates before they start.
        Toolbar toolbarMain = this.getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Set only by afterDoOperation after a successful save-copy; when it is blank, the new
        // record keeps its defaults.
        String id = this.getPageCache().get(SAVECOPYID);
        if (StringUtil.isNotBlank(id)) {
            // Loads the just-saved plan by primary key, using this form's own entity type.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), this.getModel().getDataEntityType());
            DynamicObjectCollection params = dynamicObject.getDynamicObjectCollection(PARAM_ENTRY);
            // Default rows are cleared first, so the copy holds only the saved plan's rows.
            this.getModel().deleteEntryData(PARAM_ENTRY);
            params.stream().forEach(o -> {
                // Each source row becomes a fresh row and only the name and value are copied, so
                // the copy does not share row entities with the saved plan.
                int rowIndex = this.getModel().createNewEntryRow(PARAM_ENTRY);
                this.getModel().setValue(PARAM_NAME, o.get(PARAM_NAME), rowIndex);
                this.getModel().setValue(PARAM_VALUE, o.get(PARAM_VALUE), rowIndex);
            });
            DynamicObjectCollection orgs = dynamicObject.getDynamicObjectCollection(ORG_ENTRY);
            this.getModel().deleteEntryData(ORG_ENTRY);
            orgs.stream().forEach(o -> {
                int rowIndex = this.getModel().createNewEntryRow(ORG_ENTRY);
                this.getModel().setValue(ORG, o.get(ORG), rowIndex);
            });
            // Removing the key keeps later new records from copying the same plan again.
            this.getPageCache().remove(SAVECOPYID);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), PARAM_NAME)) {
            //设置当前组织作为默认条件
            Long userDefaultOrgID = RequestContext.get().getOrgId();
            TaxParamListPlugin plugin = new TaxParamListPlugin();
            List<Long> id = new ArrayList<>();
            id.add(userDefaultOrgID);
            plugin.drainData(id);
            // Only parameters whose org matches the request's current organization are offered,
            // and the hide custom parameter is passed to the lookup form.
            QFilter paramFilter = new QFilter("org.id", "=", userDefaultOrgID);
            beforeF7SelectEvent.getCustomQFilters().add(paramFilter);
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("hide", "1");
        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), PARAM_VALUE)) {
            // The value lookup depends on the parameter chosen on the same row, whose avalibleval
            // JSON keys become the allowed keys; for example, {a:X, b:Y} allows keys a and b.
            int curIndex = beforeF7SelectEvent.getRow();
            DynamicObject param = (DynamicObject) this.getModel().getValue(PARAM_NAME, curIndex);
            if (null != param) {
                Map<String, String> avalible = JsonUtils.strToMap(param.getString("avalibleval"));
                QFilter paramFilter = new QFilter("key", "in", avalible.keySet());
                beforeF7SelectEvent.getCustomQFilters().add(paramFilter);
            } else {
                // Without a parameter name there are no allowed keys, so the lookup is cancelled
                // and an error is shown.
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择参数名称", "TaxParamPlanPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String op = evt.getItemKey();
        // Both save buttons run duplicate(). A conflict cancels the click, so no save starts and
        // the save-copy flag is never set.
        if (StringUtil.equalsIgnoreCase(op, "bar_save")) {
            if (duplicate()) {
                evt.setCancel(true);
            }
        } else if (StringUtil.equalsIgnoreCase(op, SAVECOPY)) {
            if (duplicate()) {
                evt.setCancel(true);
            } else {
                // afterDoOperation reads this flag to tell a save-copy from a plain save.
                this.getPageCache().put(SAVECOPY, "1");
            }
        }

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Uses the parameter entry's current row index rather than a row from the event, and reads
        // that row's parameter key.
        int index = this.getModel().getEntryCurrentRowIndex(PARAM_ENTRY);
        String paramKey = this.getModel().getEntryRowEntity(PARAM_ENTRY, index).getString("paramname.paramkey");
        // Checks run only for multi-select paramvalue lookups that returned more than one row.
        if (afterF7SelectEvent.getSource() instanceof MulBasedataEdit) {
            int selectNum = afterF7SelectEvent.getListSelectedRowCollection().size();
            if (StringUtil.equalsIgnoreCase(PARAM_VALUE, ((MulBasedataEdit) afterF7SelectEvent.getSource()).getKey())
                    && selectNum > 1) {
                String isMul = this.getModel().getEntryRowEntity(PARAM_ENTRY, index).getDynamicObject(PARAM_NAME).getString("ismultiple");

                // A parameter whose ismultiple is 0 takes a single value, so a multi-row pick is
                // cleared.
                if (StringUtil.equalsIgnoreCase(isMul, "0")) {
                    this.getModel().setValue(PARAM_VALUE, null, index);
                    this.getView().showErrorNotification(ResManager.loadKDString("该参数不是多选参数", "TaxParamPlanPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                }
                // For these two keys, the two rows of a pair may not be chosen together. For
                // example, jtzt_bn with jtzt_sn clears the value, while jtzt_bn with bdzt_sn is
                // kept. TaxParamPlugin.haveConflict applies the same pair rule on save.
                if (StringUtil.equalsIgnoreCase(paramKey, "hjtzrznd") || StringUtil.equalsIgnoreCase(paramKey, "sjtzrznd")) {
                    List<ListSelectedRow> selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
                    List<String> keys = new ArrayList<>();
                    for (ListSelectedRow selectedRow : selectedRows) {
                        // Selected rows are compared by number, not by primary key.
                        keys.add(selectedRow.getNumber());
                    }
                    if ((keys.contains("jtzt_bn") && keys.contains("jtzt_sn")) || (keys.contains("bdzt_bn") && keys.contains("bdzt_sn"))) {
                        this.getModel().setValue(PARAM_VALUE, null, index);
                        this.getView().showErrorNotification(ResManager.loadKDString("不能同时选择同一账簿的本年选项与上年选项，请修改", "TaxParamPlanPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A new parameter name makes the old value invalid, since allowed values come from the
        // parameter's avalibleval.
        if (StringUtil.equalsIgnoreCase(e.getProperty().getName(), PARAM_NAME)) {
            int index = this.getModel().getEntryCurrentRowIndex(PARAM_ENTRY);
            this.getModel().setValue(PARAM_VALUE, null, index);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // Only a successful save that was started by save-copy records the new id, and the
            // first success primary key is taken as the saved plan.
            if (result.isSuccess() && (StringUtil.equalsIgnoreCase(this.getPageCache().get(SAVECOPY), "1"))) {
                List<Object> ids = result.getSuccessPkIds();
                this.getPageCache().put(SAVECOPYID, ids.get(0).toString());
                this.getPageCache().put("isSuccess", "1");
            }
            // The flag is cleared after every save, successful or not, so a failed save-copy does
            // not carry over into the next plain save.
            this.getPageCache().remove(SAVECOPY);
        }

    }

    /**
     * Checks each organization row against each parameter row by querying for another plan that
     * holds the same organization, parameter key and parameter group. For example, 2 organizations
     * and 3 parameters make up to 6 queries. It stops at the first hit, shows one error that names
     * the organization, group, parameter and other plan, and returns true. If either entry is
     * empty, no query runs and it returns false.
     */
    public Boolean duplicate() {
        DynamicObjectCollection orgEntrys = this.getModel().getEntryEntity(ORG_ENTRY);
        DynamicObjectCollection paramEntrys = this.getModel().getEntryEntity(PARAM_ENTRY);
        for (DynamicObject orgEntry : orgEntrys) {
            Long orgid = orgEntry.getLong("org.id");
            for (DynamicObject paramEntry : paramEntrys) {
                String paramKey = paramEntry.getString("paramname.paramkey");
                String groupid = paramEntry.getString("paramname.group.id");
                QFilter f1 = new QFilter("orgentry.org.id", "=", orgid);
                QFilter f2 = new QFilter("paramentry.paramname.paramkey", "=", paramKey);
                // Excluding the current id lets an existing plan be saved again without matching
                // itself.
                QFilter f3 = new QFilter("id", "!=", this.getModel().getValue("id"));
                QFilter f4 = new QFilter("paramentry.paramname.group.id", "=", groupid);
                DynamicObject exist = BusinessDataServiceHelper.loadSingle(TCTB_TAXPARAM_PLAN, "name,paramentry.paramname", new QFilter[]{f1, f2, f3, f4});
                if (null != exist) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(orgEntry.getString("org.name"));
                    buffer.append(ResManager.loadKDString("组织的", "TaxParamPlanPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                    buffer.append(paramEntry.getString("paramname.group.name"));
                    buffer.append(ResManager.loadKDString("应用", "TaxParamPlanPlugin_4", "taxc-tctb-formplugin", new Object[0]));
                    buffer.append(paramEntry.getString("paramname.paramname"));
                    buffer.append(ResManager.loadKDString("参数已在", "TaxParamPlanPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                    buffer.append(exist.getString("name"));
                    buffer.append(ResManager.loadKDString("方案中设置,请在", "TaxParamPlanPlugin_6", "taxc-tctb-formplugin", new Object[0]));
                    buffer.append(exist.getString("name"));
                    buffer.append(ResManager.loadKDString("方案中修改", "TaxParamPlanPlugin_7", "taxc-tctb-formplugin", new Object[0]));
                    this.getView().showErrorNotification(buffer.toString());
                    return true;
                }
            }
        }
        return false;
    }
}
