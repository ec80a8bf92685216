/*
 * Backs the custom data source editor. The user picks a form, and optionally one of its entry
 * entities, then presses generate to fill the entryentity grid with one row per field. The user
 * then marks which rows hold the organization, the date, or the year and month values. The header
 * selectors orgfield, datefield, yearfield and monthfield mirror the row flags orgstate,
 * datastate, yearstate and monthstate through propertyChanged, setFieldProperties and
 * dealStateField. Generation runs createEntry, entry and setColumnValue recursively, expands some
 * base data fields into fields of the entity they refer to, and skips rows already present; the
 * page cache carries the last generated form, whether it has entry entities, and the names of
 * entities left unlinked, from generation to the save checks in beforeDoOperation.
 */
package kd.taxc.tctb.formplugin.datasource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.constant.EntityV3Constant;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can narrow the accessmap picker;
 * registerListener attaches it to that field.
 */
public class DataSourceEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ENTITY_NAME = "entityname";
    private static final String SUB_ENTITY_NAME = "subname";

    private static final String TOOL_TBMAIN = "tbmain";
    private static final String TAX_TYPE = "peekrule";
    /**
     * Page cache key: entry() stores "1" when the generated form has entry entities, and
     * beforeDoOperation reads it to decide whether to ask before saving without a sub entity.
     */
    private static final String HAS_SUBENTITY = "has_subentity";
    /**
     * Page cache key for the comma-joined display names of entities that got no rows;
     * showConfirmTips shows this text as the detail of the save confirmation.
     */
    private static final String HAS_SUBTIPS = "has_subtips";

    private static final String BAR_SAVE = "bar_save";
    /**
     * Operation option variable that marks a save reissued from the confirmation, so
     * beforeDoOperation does not show the sub entity prompt a second time.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String TCTB_CUSTOM_DATASOURCE = "tctb_custom_datasource";

    private static final String ACCESSMAP = "accessmap";


    /**
     * Maps an entity key to the field names that generation replaces with rows from the referenced
     * entity, e.g. account on gl_balance. For the entries key, needExpand applies its own rule and
     * does not read this map.
     */
    private static final Map<String, Set<String>> expandFields = new HashMap<String, Set<String>>() {
        {
            put("gl_balance", new HashSet<String>(Arrays.asList("account", "booktype", "period")));
            put("gl_voucher", new HashSet<String>(Arrays.asList("account", "booktype", "vouchertype", "period")));
            put("entries", new HashSet<String>(Collections.singletonList("account")));
        }
    };

    /**
     * Maps an expanded field name to the entity whose properties replace it. setColumnValue looks
     * a name up here right after needExpand accepts it, so every name accepted there needs an
     * entry here.
     */
    private static final Map<String, String> field2Entity = new HashMap<String, String>() {
        {
            put("booktype", "bd_accountbookstype");
            put("account", "bd_accountview");
            put("vouchertype", "gl_vouchertype");
            put("period", "bd_period");
        }
    };

    /**
     * Lists, for each expansion target, the only properties that become rows; e.g. bd_period
     * contributes just begindate, which gives a row named period.begindate.
     */
    private static final Map<String, Set<String>> entity2FieldsShow = new HashMap<String, Set<String>>() {
        {
            put("bd_accountbookstype", new HashSet<String>(Arrays.asList("number", "name")));
            put("bd_accountview", new HashSet<String>(Arrays.asList("number", "name")));
            put("gl_vouchertype", new HashSet<String>(Arrays.asList("number", "name")));
            put("bd_period", new HashSet<String>(Collections.singletonList("begindate")));
        }
    };

    /**
     * Forms whose amount field is only the one named column, instead of every decimal field;
     * setColumnValue reads only the keys.
     */
    private static final Map<String, String> ENTITY_V3 = new HashMap<String, String>() {
        {
            put("tpo_declare_main_tsc", "tpo_declare_detail_tsc");
            put("tpo_declare_main_tsd", "tpo_declare_detail_tsd");
        }
    };


    /**
     * In edit status the chosen form and sub entity are locked, because the generated rows depend
     * on them. Access logic and the mapping are shown only for group ds_nsqs. peekrule is
     * mandatory except in groups ds_yscj and ds_tjsjqs, the same exemption that
     * checkFieldIntegrity applies.
     */
    @Override
    public void afterBindData(EventObject e) {
        BaseView baseView = (BaseView) e.getSource();
        FormShowParameter formShowParameter = baseView.getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{ENTITY_NAME, SUB_ENTITY_NAME});
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("group");
        if (null != dynamicObject) {
            if (!StringUtil.equalsIgnoreCase(dynamicObject.getString("number"), "ds_nsqs")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"accesslogic", ACCESSMAP});
            }
            if (!"ds_yscj".equalsIgnoreCase(dynamicObject.getString("number")) && !"ds_tjsjqs".equalsIgnoreCase(dynamicObject.getString("number"))) {
                FieldEdit control = this.getControl(TAX_TYPE);
                if (null != control) {
                    control.setMustInput(true);
                }
            }
        }
        // Restores the header selectors from the flags stored on the rows.
        dealStateField();
    }

    /**
     * Only the save operation is checked, in this order: required header values, bizname unique
     * within the group for new records, rows generated, organization and time rows flagged, amount
     * rows with access logic, and then the sub entity confirmation. The first step that fails
     * cancels the save and returns.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtil.equals(operate.getOperateKey(), "save")) {
            String integrityInfo = checkFieldIntegrity();
            if (integrityInfo != null) {
                getView().showErrorNotification(integrityInfo);
                args.setCancel(true);
                return;
            }
            // Uniqueness is checked only when the form was opened to add a record, by querying
            // tctb_custom_datasource for any record with the same group id and bizname.
            if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                String bizname = this.getModel().getValue("bizname").toString();
                DynamicObject groupObject = (DynamicObject) this.getModel().getValue("group");
                // 唯一性判断
                QFilter groupFilter = new QFilter("group.id", QCP.equals, groupObject.getPkValue());
                QFilter bizNameFilter = new QFilter("bizname", QCP.equals, bizname);
                DynamicObject sameNameData = QueryServiceHelper.queryOne(TCTB_CUSTOM_DATASOURCE, "id", new QFilter[]{groupFilter, bizNameFilter});
                if (sameNameData != null) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("%1$s：%2$s下已存在相同的业务名称，请修改。",
                                    "DataSourceEditPlugin_0", "taxc-tctb-formplugin"), bizname, groupObject.getString("name")));
                    args.setCancel(true);
                    return;
                }
            }

            // An empty grid means generate has not produced any rows yet.
            DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
            if (ds == null || ds.size() <= 0) {
                getView().showErrorNotification(ResManager.loadKDString("请先点击生成按钮，生成实体字段", "DataSourceEditPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Only the first message is shown, even when both the organization and the time rows
            // are missing.
            List<String> validityInfo = checkFieldValidity();
            if (validityInfo.size() > 0) {
                getView().showTipNotification(validityInfo.get(0));
                args.setCancel(true);
                return;
            }

            // Can return one message per amount row; showResultMulti chooses between a tip and a
            // result list.
            List<String> hintInfo = checkAmountIsConfigAccesslogic();
            if (hintInfo.size() > 0) {
                showResultMulti(hintInfo);
                args.setCancel(true);
                return;
            }


            String subEntityNumber = (String) this.getModel().getValue(SUB_ENTITY_NAME);
            String hasSubEntity = this.getPageCache().get(HAS_SUBENTITY);
            // The question is asked only when the generated form has entry entities (page cache
            // value "1") and no sub entity was chosen.
            if (StringUtil.isBlank(subEntityNumber) && StringUtil.isNotBlank(hasSubEntity) && "1".equals(hasSubEntity)) {
                RefObject<String> afterConfirm = new RefObject<>();
                // A save reissued by confirmCallBack carries afterconfirm and passes this check; a
                // save the user starts lacks it, so the question is shown and that save is
                // cancelled.
                if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                    showConfirmTips();
                    args.setCancel(true);
                }
                // The option gets afterconfirm whether or not the prompt was shown.
                operate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            }
        }
    }

    /**
     * Click listeners on the header text fields open pickers in click. The item listeners on
     * tbmain and bar_save reach itemClick, which acts only on the generate item.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{ENTITY_NAME});
        this.addClickListeners(new String[]{SUB_ENTITY_NAME});
        this.addClickListeners(new String[]{"orgfield"});
        this.addClickListeners(new String[]{"datefield"});
        this.addClickListeners(new String[]{"yearfield"});
        this.addClickListeners(new String[]{"monthfield"});
        this.addItemClickListeners(new String[]{TOOL_TBMAIN});
        this.addItemClickListeners(new String[]{BAR_SAVE});
        // The cast requires accessmap to be a base data field on this form.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(ACCESSMAP);
        basedataEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (ENTITY_NAME.equalsIgnoreCase(key)) {
            // Opens a single-select list of form metadata limited to bill and base data models;
            // the choice comes back through closedCallBack under formCallBack.
            ListShowParameter listShowParameter = this.createAndSetListShowParameter("bos_formmeta", "bos_devp_formtreelistf7", ResManager.loadKDString("通用表单选择", "DataSourceEditPlugin_2", "taxc-tctb-formplugin", new Object[0]), false);
            if (listShowParameter != null) {
                listShowParameter.setCustomParam("onlyvisible", Boolean.FALSE);
                listShowParameter.setCustomParam("onlydeployed", Boolean.FALSE);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel")));
                listShowParameter.getListFilterParameter().setQFilters(qFilters);
                this.getView().showForm(listShowParameter);
            }
        } else if (SUB_ENTITY_NAME.equalsIgnoreCase(key)) {
            // The sub entity picker needs the main form number to list that form's entities.
            IDataModel model = this.getModel();
            String mainNumber = (String) model.getValue(ENTITY_NAME);
            if (StringUtils.isBlank(mainNumber)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择实体名称", "DataSourceEditPlugin_3", "taxc-tctb-formplugin"));
                return;
            }
            showSubEntityForm(mainNumber);

        } else if ("orgfield".equals(key) || "datefield".equals(key) || "yearfield".equals(key) || "monthfield".equals(key)) {
            IDataModel model = this.getModel();
            String mainNumber = (String) model.getValue(ENTITY_NAME);
            if (StringUtils.isBlank(mainNumber)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择实体名称", "DataSourceEditPlugin_3", "taxc-tctb-formplugin"));
                return;
            }
            // One picker form serves all four selectors. fieldtype tells it which header field to
            // fill, and fieldCallBack writes the returned value into the field that fieldtype
            // names.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("fieldtype", key);
            formShowParameter.setCustomParam("entitynumber", mainNumber);
            Object subEntity = getModel().getValue(SUB_ENTITY_NAME);
            if (ObjectUtils.isNotEmpty(subEntity)) {
                formShowParameter.setCustomParam("subentitynumber", subEntity);
            }

            formShowParameter.setCloseCallBack(new CloseCallBack(this, "fieldCallBack"));
            formShowParameter.setFormId("tctb_field_select");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * Opens the sub entity picker in view status, as a modal child of this page, with the main
     * form number; the chosen entity comes back as JSON under subFormCallBack.
     */
    private void showSubEntityForm(String mainNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId("tctb_datasource_subentity");
        showParameter.setCaption(ResManager.loadKDString("关联子实体", "DataSourceEditPlugin_4", "taxc-tctb-formplugin"));
        showParameter.setParentPageId(getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("mainEntity", mainNumber);
        CloseCallBack closeCallBack = new CloseCallBack(this, "subFormCallBack");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Handles the answer to showConfirmTips, whose callback id is bar_save. On Yes it reissues
     * save with afterconfirm set, so beforeDoOperation skips the prompt; any other answer leaves
     * the save cancelled.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (BAR_SAVE.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("save", operateOption);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Generation requires a form. When the form differs from the one generated last (page
        // cache main), the existing rows are deleted so fields of two forms never mix. With the
        // same form the rows stay, and createEntry adds only the missing ones.
        if ("generate".equalsIgnoreCase(key)) {
            String number = (String) this.getModel().getValue(ENTITY_NAME);
            String subNumber = (String) this.getModel().getValue(SUB_ENTITY_NAME);
            if (StringUtil.isBlank(number)) {
                getView().showErrorNotification(ResManager.loadKDString("请选择实体名称", "DataSourceEditPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            if (this.getView().getPageCache().get("main") != null && !number.equals(this.getView().getPageCache().get("main"))) {
                this.getModel().deleteEntryData(ENTRY_ENTITY);
            }
            // needExpand reads this key, so it must be written before createEntry runs.
            this.getView().getPageCache().put("main", number);
            this.createEntry(number, subNumber, null);
        }
    }

    /**
     * Dispatches picker results by action id; a null return changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            String callBackID = event.getActionId();
            IDataModel model = getModel();
            if ("formCallBack".equalsIgnoreCase(callBackID)) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
                // The list was single-select, so the first row is the choice; its number fills
                // both entityname and name.
                String itemNumber = selectedRows.get(0).getNumber();
                model.setValue(ENTITY_NAME, itemNumber);
                model.setValue("name", itemNumber);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(itemNumber);
                Map<String, EntityType> entityMap = mainEntityType.getAllEntities();
                // getAllEntities counts the main entity too, so a size above one means the form
                // has entry entities, and the sub entity picker opens at once.
                if (entityMap != null && entityMap.size() > 1) {
                    showSubEntityForm(itemNumber);
                }
            } else if ("subFormCallBack".equalsIgnoreCase(callBackID)) {
                JSONObject reObj = (JSONObject) event.getReturnData();
                // An empty JSON object leaves the sub entity unchanged.
                if (reObj != null && reObj.size() > 0) {
                    model.setValue(SUB_ENTITY_NAME, reObj.getString("number"));
                }
            } else if ("fieldCallBack".equalsIgnoreCase(callBackID)) {
                // A map is applied only when it has both keys. fieldtype names the header field
                // (orgfield, datefield, yearfield or monthfield), and the change to that field
                // then flags the matching row in propertyChanged.
                Map<String, Object> reObj = (Map<String, Object>) event.getReturnData();
                if (reObj != null && reObj.containsKey("fieldtype") && reObj.containsKey("fieldvalue")) {
                    model.setValue((String) reObj.get("fieldtype"), reObj.get("fieldvalue"));
                }

            }
        }
    }

    /**
     * Guards the accessmap picker on the focused row. A form must be chosen, the row's field must
     * be a base data property of the main form, and no other row may hold a mapping already, so at
     * most one row is mapped. The picker then lists only mappings whose mapobject equals that
     * property's base entity.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(property, ACCESSMAP)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObject focusRowObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY, focusRow);
            String fieldname = focusRowObject.getString("fieldname");
            String entityName = (String) getModel().getValue(ENTITY_NAME);
            if (StringUtil.isBlank(entityName)) {
                getView().showErrorNotification(ResManager.loadKDString("请选择实体名称", "DataSourceEditPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
            // The field is looked up on the main form type only, by the row's fieldname.
            IDataEntityProperty dynamicProperty = mainEntityType.findProperty(fieldname);
            if (dynamicProperty instanceof BasedataProp) {
                DynamicObjectCollection entityCol = getModel().getEntryEntity(ENTRY_ENTITY);
                // 判断只能有一个字段设置“取数映射”
                List<Long> list = Stream.iterate(0, i -> i + 1).limit(entityCol.size()).filter(x -> x != focusRow && entityCol.get(x).getLong("accessmap.id") > 0L).map(x -> entityCol.get(x).getLong("accessmap.id")).collect(Collectors.toList());
                if (ObjectUtils.isNotEmpty(list)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("实体名称%s中：只能有一个字段设置“取数映射”。", "DataSourceEditPlugin_6", "taxc-tctb-formplugin"), entityName));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                BasedataProp basedataProp = (BasedataProp) dynamicProperty;
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setCaption(ResManager.loadKDString("请选择映射关系", "DataSourceEditPlugin_7", "taxc-tctb-formplugin", new Object[0]));
                QFilter mapobjectQ = new QFilter("mapobject", "=", basedataProp.getBaseEntityId());
                listShowParameter.getListFilterParameter().setFilter(mapobjectQ);
            } else {
                getView().showTipNotification(String.format(ResManager.loadKDString("实体名称%s中：只有字段类型是“基础资料”的字段才可以设置取数映射。", "DataSourceEditPlugin_8", "taxc-tctb-formplugin"), entityName));
                beforeF7SelectEvent.setCancel(true);
            }


        }

    }

    /**
     * Reacts to changes of header and row fields; only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if (ENTITY_NAME.equals(propertyName)) {
            // A new form makes the sub entity, bblx and all four field selectors invalid, so they
            // are cleared before the new form's defaults are applied below.
            this.getModel().setValue(SUB_ENTITY_NAME, "");
            this.getModel().setValue(BBLX, null);
            this.getModel().setValue("orgfield", null);
            this.getModel().setValue("datefield", null);
            this.getModel().setValue("yearfield", null);
            this.getModel().setValue("monthfield", null);
            // Clearing the form also clears name, which formCallBack had set to the form number.
            if (StringUtil.isEmpty((String) changeData.getNewValue())) {
                this.getModel().setValue(ENTITY_NAME, "");
                this.getModel().setValue("name", "");
            }
            // bblx is required and enabled only for forms in EntityV3Constant.ENTITY_V3 within
            // groups ds_yscj, ds_tjsjqs and ds_nsqs. In those groups other forms get it optional
            // and disabled. In any other group it is only made optional, and its enabled state is
            // left as it is.
            String groupNumber = ((DynamicObject) getModel().getValue("group")).getString("number");
            BasedataEdit bblxEdit = this.getControl(BBLX);
            if (!"ds_yscj".equalsIgnoreCase(groupNumber) && !"ds_tjsjqs".equalsIgnoreCase(groupNumber) && !"ds_nsqs".equalsIgnoreCase(groupNumber)) {
                bblxEdit.setMustInput(false);
            } else if (EntityV3Constant.ENTITY_V3.containsKey(changeData.getNewValue())) {
                bblxEdit.setMustInput(true);
                getView().setEnable(true, BBLX);
            } else {
                bblxEdit.setMustInput(false);
                getView().setEnable(false, BBLX);
            }
            // These forms set the date selector to skssqz and the organization selector to org.
            // Rows generated later take their flags from these header values in setColumnValue.
            if (EntityV3Constant.ENTITY_V3.containsKey(changeData.getNewValue())) {
                getModel().setValue("datefield", "skssqz");
                getModel().setValue("orgfield", "org");
            }
        }
        // A cleared sub entity is stored as an empty string.
        if (SUB_ENTITY_NAME.equals(propertyName) && StringUtil.isEmpty((String) changeData.getNewValue())) {
            this.getModel().setValue(SUB_ENTITY_NAME, "");
        }

        // When the selector is cleared, the old value finds the row flagged before, and
        // setFieldProperties then clears the flag on every row. If no row has that old field name,
        // no flag is reset.
        if ("orgfield".equals(propertyName)) {
            boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
            String fieldName = (String) changeData.getNewValue();
            if (isClear) {
                fieldName = (String) changeData.getOldValue();
            }
            setFieldProperties("orgstate", fieldName, null, isClear);
        }

        // A date field and a year and month pair exclude each other: choosing a date clears the
        // year and month selectors and their flags on every row.
        if ("datefield".equals(propertyName)) {
            List<String> fieldList = new ArrayList<String>();
            fieldList.add("yearstate");
            fieldList.add("monthstate");
            if (EmptyCheckUtils.isNotEmpty(changeData.getNewValue())) {
                // These clears run before the datastate flag is written below, so whatever they
                // reset on the rows cannot undo the new date flag.
                this.getModel().setValue("yearfield", null);
                this.getModel().setValue("monthfield", null);
            }
            boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
            String fieldName = (String) changeData.getNewValue();
            if (isClear) {
                fieldName = (String) changeData.getOldValue();
            }

            setFieldProperties("datastate", fieldName, fieldList, isClear);
        }
        // Year and month can both be set. Choosing either clears the date selector and the
        // datastate flag of every row, and keeps the other half of the pair.
        if ("yearfield".equals(propertyName) || "monthfield".equals(propertyName)) {
            List<String> fieldList = new ArrayList<String>();
            fieldList.add("datastate");
            String property = "yearfield".equals(propertyName) ? "yearstate" : "monthstate";
            if (EmptyCheckUtils.isNotEmpty(changeData.getNewValue())) {
                this.getModel().setValue("datefield", null);
            }
            boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
            String fieldName = (String) changeData.getNewValue();
            if (isClear) {
                fieldName = (String) changeData.getOldValue();
            }
            setFieldProperties(property, fieldName, fieldList, isClear);
        }

        // A row that gets a mapping has its filter switch turned off.
        if (StringUtil.equalsIgnoreCase(propertyName, ACCESSMAP)) {
            Object newValue = changeData.getNewValue();
            if (ObjectUtils.isNotEmpty(newValue)) {
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
                int focusRow = entryGrid.getEntryState().getFocusRow();
                getModel().setValue("wherestate", "0", focusRow);
            }
        }

        // The converse rule: the filter switch cannot be turned on for a row that has a mapping,
        // so it is set back to "0" and a tip is shown.
        if (StringUtil.equalsIgnoreCase(propertyName, "wherestate")) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObject focusRowObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY, focusRow);
            Object newValue = changeData.getNewValue();

            if (newValue instanceof Boolean && (Boolean) newValue && ObjectUtils.isNotEmpty(focusRowObject.getString(ACCESSMAP))) {
                getView().showTipNotification(ResManager.loadKDString("该字段已设置取数映射，不能打开过滤条件开关。", "DataSourceEditPlugin_9", "taxc-tctb-formplugin"));
                getModel().setValue("wherestate", "0", focusRow);
            }
        }

    }

    /**
     * Sets propertyName to true on rowIndex and to false on every other row, so at most one row
     * carries each flag; with isclear every row becomes false. Each name in fieldList is forced to
     * false on all rows. E.g. with three rows, rowIndex 1 and no clearing, the flags become false,
     * true, false.
     */
    private void setFieldProperties(String propertyName, int rowIndex, List<String> fieldList, boolean isclear) {
        DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < ds.size(); i++) {
            if (i == rowIndex && !isclear) {
                this.getModel().setValue(propertyName, Boolean.TRUE, i);
            } else {
                this.getModel().setValue(propertyName, Boolean.FALSE, i);
            }
            if (fieldList != null) {
                for (String itemName : fieldList)
                    this.getModel().setValue(itemName, Boolean.FALSE, i);
            }
        }
    }

    /**
     * Finds the first row whose fieldname equals fieldName and turns its 1-based seq into a row
     * index, e.g. seq 4 gives index 3. With no rows or no match it does nothing, and no flag
     * changes.
     */
    private void setFieldProperties(String propertyName, String fieldName, List<String> fieldList, boolean isclear) {
        DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(ds)) {
            Optional<DynamicObject> fieldObj = ds.stream().filter(o -> StringUtil.equals(fieldName, o.getString("fieldname"))).findFirst();
            if (fieldObj.isPresent()) {
                int rowIndex = fieldObj.get().getInt("seq") - 1;
                setFieldProperties(propertyName, rowIndex, fieldList, isclear);
            }

        }

    }

    /**
     * Builds a list picker over billFormId, shown with the formId layout; click checks the result
     * for null before using it.
     */
    protected ListShowParameter createAndSetListShowParameter(String billFormId, String formId, String caption, boolean isMultiSelect) {
        ListShowParameter para = ShowFormHelper.createShowListForm(billFormId, isMultiSelect);
        para.setCaption(caption);
        para.setFormId(formId);
        return para;
    }

    /**
     * Applies only to group ds_nsqs; other groups get an empty list. Each row marked isamount
     * whose accesslogic is blank adds a message that starts with its 1-based row number followed
     * by bizsubname, e.g. index 2 is reported as row 3.
     */
    private List<String> checkAmountIsConfigAccesslogic() {
        List<String> hintList = new ArrayList<>();
        String groupNumber = ((DynamicObject) getModel().getValue("group")).getString("number");
        if (!StringUtil.equalsIgnoreCase(groupNumber, "ds_nsqs")) {
            return hintList;
        }
        DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < ds.size(); i++) {
            DynamicObject row = ds.get(i);
            if (row.getBoolean("isamount") && StringUtil.isBlank(row.getString("accesslogic"))) {
                hintList.add(String.format(ResManager.loadKDString("第%s行：", "DataSourceEditPlugin_10", "taxc-tctb-formplugin"), i + 1)
                        .concat(row.getString("bizsubname"))
                        .concat(ResManager.loadKDString("为金额字段必须设置取数逻辑", "DataSourceEditPlugin_11", "taxc-tctb-formplugin")));
            }

        }

        return hintList;

    }

    /**
     * A single message is shown as a tip. Several messages open the bos_operationresult modal,
     * which lists them all under errorMsg.
     */
    private void showResultMulti(List<String> hintList) {
        if (hintList.size() == 1)
            getView().showTipNotification(hintList.get(0));
        else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("operateName", "");
            parameters.setCustomParam("title", "");
            parameters.setCustomParam("errorMsg", hintList);
            getView().showForm(parameters);
        }
    }

    /**
     * Copies the fieldname of the first row carrying each flag back to the matching header
     * selector, so a reopened record shows its stored choices. With no rows nothing is set.
     */
    private void dealStateField() {
        DynamicObjectCollection entryObjs = getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(entryObjs)) {
            Optional<DynamicObject> orgfield = entryObjs.stream().filter(o -> o.getBoolean("orgstate")).findFirst();
            Optional<DynamicObject> datefield = entryObjs.stream().filter(o -> o.getBoolean("datastate")).findFirst();
            Optional<DynamicObject> yearfield = entryObjs.stream().filter(o -> o.getBoolean("yearstate")).findFirst();
            Optional<DynamicObject> monthfield = entryObjs.stream().filter(o -> o.getBoolean("monthstate")).findFirst();
            if (orgfield.isPresent()) {
                this.getModel().setValue("orgfield", orgfield.get().get("fieldname"), orgfield.get().getInt("seq") - 1);
            }
            if (datefield.isPresent()) {
                this.getModel().setValue("datefield", datefield.get().get("fieldname"), datefield.get().getInt("seq") - 1);
            }
            if (yearfield.isPresent()) {
                this.getModel().setValue("yearfield", yearfield.get().get("fieldname"), yearfield.get().getInt("seq") - 1);
            }
            if (monthfield.isPresent()) {
                this.getModel().setValue("monthfield", monthfield.get().get("fieldname"), monthfield.get().getInt("seq") - 1);
            }

        }
    }


    /**
     * First tries main, with sub looked for among main's own entities. When sub is not one of
     * them, sub is generated as a form in its own right. An empty main does nothing, and an empty
     * sub makes the second call return at once.
     */
    private void createEntry(String main, String sub, String parentFieldName) {
        if (StringUtils.isNotEmpty(main)) {
            boolean flag = this.entry(main, sub, parentFieldName);
            if (!flag) {
                this.entry(sub, "", parentFieldName);
            }
        }
    }

    /**
     * Adds rows for the properties of entryId's main entity and of the entity keyed sub, and
     * returns whether sub was found among entryId's entities. The display name of every other
     * entity is collected for HAS_SUBTIPS. Existing rows are read once at the start so that
     * setColumnValue can skip fields already listed.
     */
    private boolean entry(String entryId, String sub, String parentFieldName) {
        if (StringUtils.isEmpty(entryId)) {
            return false;
        } else {
            Map<String, DynamicObject> map = this.getEntryList();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryId);
            boolean flag = false;
            Map<String, EntityType> entityMap = mainEntityType.getAllEntities();
            // getAllEntities includes the main entity itself, so a size above 1 means the form
            // also has entry entities. The entity of an expanded field (parentFieldName set) leaves
            // the flag of the form being generated as it is.
            if (entityMap.size() > 1) {
                this.getPageCache().put(HAS_SUBENTITY, "1");
            } else if (null == parentFieldName) {
                this.getPageCache().put(HAS_SUBENTITY, "0");
            }

            List<String> subEntityName = new ArrayList<>();
            for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {
                String key = entry.getKey();
                // flag turns true once sub is found among this form's entity keys.
                if (!flag && key.equals(sub)) {
                    flag = true;
                }
                EntityType entityType = entry.getValue();

                // Entities other than the form itself and the chosen sub entity get no rows; their
                // names end up in the detail of the save confirmation.
                if (!key.equals(entryId) && !key.equals(sub)) {
                    subEntityName.add(entityType.getDisplayName().toString());
                } else {
                    DataEntityPropertyCollection pros = entityType.getProperties();
                    for (IDataEntityProperty property : pros) {
                        // Entities listed in entity2FieldsShow contribute only their listed
                        // properties. Any other entity contributes all of its properties.
                        Set<String> fieldsShow = entity2FieldsShow.get(key);
                        if (null != fieldsShow && !fieldsShow.contains(property.getName())) {
                            continue;
                        }
                        this.setColumnValue(property, map, key, parentFieldName);
                    }
                }
            }
            // Expanded fields call entry recursively inside the loop above. Their HAS_SUBTIPS
            // writes are therefore replaced by this one when the outer call finishes.
            if (subEntityName.size() > 0) {
                StringBuilder subBuilder = new StringBuilder();
                subBuilder.append(ResManager.loadKDString("未关联表单：", "DataSourceEditPlugin_12", "taxc-tctb-formplugin"));
                subBuilder.append(StringUtil.join(subEntityName, ","));
                this.getPageCache().put(HAS_SUBTIPS, subBuilder.toString());
            } else {
                this.getPageCache().put(HAS_SUBTIPS, "");
            }
            return flag;
        }
    }

    /**
     * Turns one property into a row, unless it is an entry collection or has no display name. An
     * expanded field recurses instead of making a row. Other fields take their row flags from the
     * header selectors, so a regenerated grid keeps the current choices.
     */
    private void setColumnValue(IDataEntityProperty property, Map<String, DynamicObject> map, String key, String parentFieldName) {
        if (!(property instanceof EntryProp) && null != property.getDisplayName()) {
            // Properties of an expanded field get the parent field as prefix, e.g. number under
            // account becomes account.number.
            String fieldname = null == parentFieldName ? property.getName() : parentFieldName + "." + property.getName();
            boolean isamount = false;
            boolean orgstate = false;
            boolean datestate = false;
            boolean yearstate = false;
            boolean monthstate = false;
            if (this.needExpand(key, fieldname)) {
                // The referenced entity is generated with this field as parent and no sub entity;
                // e.g. account on gl_balance yields rows account.number and account.name, both
                // with fieldsubname bd_accountview.
                this.createEntry(field2Entity.get(fieldname), "", fieldname);
            } else {
                Class<?> propertyType = property.getPropertyType();
                String descrice;
                String bizsubname;
                if (null != property.getDisplayName()) {
                    descrice = property.getDisplayName().getLocaleValue();
                    bizsubname = property.getDisplayName().getLocaleValue();
                } else {
                    descrice = fieldname;
                    bizsubname = fieldname;
                }

                String entityName = (String) getModel().getValue(ENTITY_NAME);
                // For forms in the local ENTITY_V3 map only the field named column counts as an
                // amount. Elsewhere a property counts when BigDecimal is assignable to its type.
                if (ENTITY_V3.containsKey(entityName)) {
                    if (StringUtil.equals(fieldname, "column")) {
                        isamount = true;
                    }
                } else {
                    if (propertyType.isAssignableFrom(BigDecimal.class)) {
                        isamount = true;
                    }
                }

                // A row is flagged in advance when its fieldname equals the current value of a
                // header selector; the comparison uses the full dotted name.
                if (getModel().getValue("orgfield") != null && StringUtil.equals((String) getModel().getValue("orgfield"), fieldname))
                    orgstate = true;
                if (getModel().getValue("datefield") != null && StringUtil.equals((String) getModel().getValue("datefield"), fieldname))
                    datestate = true;
                if (getModel().getValue("yearfield") != null && StringUtil.equals((String) getModel().getValue("yearfield"), fieldname))
                    yearstate = true;
                if (getModel().getValue("monthfield") != null && StringUtil.equals((String) getModel().getValue("monthfield"), fieldname))
                    monthstate = true;

                Map<String, Boolean> booleanMap = new HashMap<>();
                booleanMap.put("isamount", isamount);
                booleanMap.put("orgstate", orgstate);
                booleanMap.put("datestate", datestate);
                booleanMap.put("yearstate", yearstate);
                booleanMap.put("monthstate", monthstate);

                // A field already present under the same entity and name (key
                // fieldsubname_fieldname) is not added again.
                if (null == map.get(this.getkey(key, fieldname))) {
                    this.setValue(key, fieldname, descrice, bizsubname, booleanMap);
                }

            }
        } else {
            return;
        }
    }

    /**
     * Decides whether a field is replaced by the fields of the entity it refers to. Under entries,
     * only account expands, and only when the last generated form (page cache main, set by
     * itemClick) is gl_voucher; for other entities expandFields decides. Dotted names from an
     * expansion match no entry in expandFields, so expansion goes only one level deep.
     */
    private boolean needExpand(String key, String fieldname) {
        if ("entries".equals(key)) {
            return "gl_voucher".equals(this.getPageCache().get("main")) && "account".equals(fieldname);
        } else {
            Set<String> fields = expandFields.get(key);
            return null != fields && fields.contains(fieldname);
        }
    }

    /**
     * Appends one row and fills it. fieldsubname holds the entity the field came from, state is
     * "1", the filter switch starts off, and amount rows get accesslogic "bqhj".
     */
    private void setValue(String entityname, String fieldname, String descrice, String subname, Map<String, Boolean> booleanMap) {

        boolean isamount = booleanMap.get("isamount");
        boolean orgstate = booleanMap.get("orgstate");
        boolean datestate = booleanMap.get("datestate");
        boolean yearstate = booleanMap.get("yearstate");
        boolean monthstate = booleanMap.get("monthstate");

        int index = this.getModel().createNewEntryRow(ENTRY_ENTITY);
        this.getModel().setValue("fieldsubname", entityname, index);
        this.getModel().setValue("fieldname", fieldname, index);
        this.getModel().setValue("descrice", descrice, index);
        this.getModel().setValue("bizsubname", subname, index);
        this.getModel().setValue("state", "1", index);
        this.getModel().setValue("isamount", isamount, index);
        this.getModel().setValue("orgstate", orgstate, index);
        this.getModel().setValue("datastate", datestate, index);
        this.getModel().setValue("yearstate", yearstate, index);
        this.getModel().setValue("monthstate", monthstate, index);
        if (isamount) {
            this.getModel().setValue("accesslogic", "bqhj", index);
        }
        this.getModel().setValue("wherestate", "0", index);
    }

    /**
     * Uses the same row layout as the overload above, but does not set the organization and time
     * flags.
     */
    private void setValue(String entityname, String fieldname, String descrice, String subname, Boolean amountfield) {

        int index = this.getModel().createNewEntryRow(ENTRY_ENTITY);
        this.getModel().setValue("fieldsubname", entityname, index);
        this.getModel().setValue("fieldname", fieldname, index);
        this.getModel().setValue("descrice", descrice, index);
        this.getModel().setValue("bizsubname", subname, index);
        this.getModel().setValue("state", "1", index);
        this.getModel().setValue("isamount", amountfield, index);
        if (amountfield) {
            this.getModel().setValue("accesslogic", "bqhj", index);
        }

        this.getModel().setValue("wherestate", "0", index);
    }

    /**
     * Indexes the current rows by fieldsubname_fieldname for the duplicate check; a later row with
     * the same key replaces an earlier one in the map.
     */
    private Map<String, DynamicObject> getEntryList() {
        DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : ds) {
            map.put(this.getkey(row.getString("fieldsubname"), row.getString("fieldname")), row);
        }
        return map;
    }

    /**
     * E.g. bd_accountview and account.number give bd_accountview_account.number.
     */
    private String getkey(String fieldsubname, String fieldname) {
        return fieldsubname + "_" + fieldname;
    }

    /**
     * Asks whether to save without linking a sub entity, with the unlinked entity names from
     * HAS_SUBTIPS as detail; the answer arrives in confirmCallBack under the id bar_save.
     */
    private void showConfirmTips() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BAR_SAVE, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "DataSourceEditPlugin_13", "taxc-tctb-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "DataSourceEditPlugin_14", "taxc-tctb-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String tipInfo = this.getPageCache().get(HAS_SUBTIPS);
        String msg = ResManager.loadKDString("存在关联表单未选择，确定不关联吗？", "DataSourceEditPlugin_15", "taxc-tctb-formplugin", new Object[0]);
        this.getView().showConfirm(msg, tipInfo, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * A row must carry orgstate, and time must come either from a datastate row or from both a
     * yearstate and a monthstate row. With no time flag at all, one combined message is added;
     * with only month, the year message; with only year, the month message. The organization
     * message comes first, so it wins when beforeDoOperation shows the first entry.
     */
    private List<String> checkFieldValidity() {
        List<String> infoList = new ArrayList<>();
        DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
        boolean orgStatus = false;
        boolean timeStatus = false;
        boolean yearStatus = false;
        boolean monthStatus = false;
        for (DynamicObject row : ds) {
            if (row.getBoolean("orgstate"))
                orgStatus = true;
            if (row.getBoolean("datastate"))
                timeStatus = true;
            if (row.getBoolean("yearstate"))
                yearStatus = true;
            if (row.getBoolean("monthstate"))
                monthStatus = true;
        }

        if (!orgStatus) {
            infoList.add(ResManager.loadKDString("请先录入“组织字段”", "DataSourceEditPlugin_16", "taxc-tctb-formplugin", new Object[0]));
        }
        if (!timeStatus && !yearStatus && !monthStatus) {
            infoList.add(ResManager.loadKDString("请先录入“时间字段”或“年份、月份”字段", "DataSourceEditPlugin_17", "taxc-tctb-formplugin", new Object[0]));
        } else if (!timeStatus && !yearStatus) {
            infoList.add(ResManager.loadKDString("请先录入“年份字段”", "DataSourceEditPlugin_18", "taxc-tctb-formplugin", new Object[0]));
        } else if (!timeStatus && !monthStatus) {
            infoList.add(ResManager.loadKDString("请先录入“月份字段”", "DataSourceEditPlugin_19", "taxc-tctb-formplugin", new Object[0]));
        }

        return infoList;
    }

    /**
     * Collects the labels of missing required header values, each followed by a separator, and
     * returns null when none is missing. peekrule is required outside groups ds_yscj and
     * ds_tjsjqs.
     */
    private String checkFieldIntegrity() {
        StringBuilder tipInfo = new StringBuilder();

        String name = this.getModel().getValue("bizname").toString();
        if (StringUtils.isEmpty(name)) {
            tipInfo.append(ResManager.loadKDString("业务名称", "DataSourceEditPlugin_20", "taxc-tctb-formplugin", new Object[0]));
            tipInfo.append('、');
        }
        String entityName = (String) this.getModel().getValue(ENTITY_NAME);
        if (StringUtils.isEmpty(entityName)) {
            tipInfo.append(ResManager.loadKDString("表单", "DataSourceEditPlugin_21", "taxc-tctb-formplugin", new Object[0]));
            tipInfo.append('、');
        }

        String groupNumber = ((DynamicObject) getModel().getValue("group")).getString("number");
        if (!"ds_yscj".equalsIgnoreCase(groupNumber) && !"ds_tjsjqs".equalsIgnoreCase(groupNumber)) {
            DynamicObjectCollection taxTypes = (DynamicObjectCollection) this.getModel().getValue(TAX_TYPE);
            if (EmptyCheckUtils.isEmpty(taxTypes)) {
                tipInfo.append(ResManager.loadKDString("适用取数规则", "DataSourceEditPlugin_22", "taxc-tctb-formplugin", new Object[0]));
                tipInfo.append('、');
            }
        }

        if (tipInfo.length() > 0) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("有内容未按要求填写：", "DataSourceEditPlugin_23", "taxc-tctb-formplugin", new Object[0]));
            // Drops the trailing separator, so two missing labels A and B read A、B after the
            // prefix.
            errorMsg.append(tipInfo.substring(0, tipInfo.length() - 1));
            return errorMsg.toString();
        }
        return null;
    }


    /**
     * Header field key for bblx, a base data field whose required and enabled state
     * propertyChanged sets from the group and the chosen form.
     */
    public static final String BBLX = "bblx";

}
