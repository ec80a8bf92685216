// Stand-in for the platform (kd.bos): a form's view. Opening builds the model from metadata, creates
// the plug-ins the metadata names and fires initialize, registerListener, afterCreateNewData (or
// afterLoadData for a pk), beforeBindData and afterBindData. The view records what it showed
// (messages, notifications, confirms, forms, visibility, enabled state, closing) for the tests and
// the example, and takes a user's acts: click, clickItem, f7, answerConfirm, invokeOperation. A
// save from the form is refused while a must-input field is empty; an operation's errors show as
// error notifications; a saved new record leaves the form in edit status.
package kd.bos.mvc.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BaseView {
    private final FormShowParameter formShowParameter;
    private final BaseView parentView;
    private final MainEntityType entityType;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final String pageId = UUID.randomUUID().toString();
    private final List<String> messages = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<BaseView> childViews = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private Object returnData;
    private boolean closed;

    /** A confirmation the view showed. */
    public static class Confirm {
        public final String message;
        public final String detail;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> buttonNames;
        public final String customValue;

        Confirm(String message, String detail, ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
            this.message = message;
            this.detail = detail;
            this.listener = listener;
            this.buttonNames = buttonNames;
            this.customValue = customValue;
        }
    }

    protected BaseView(FormShowParameter formShowParameter, BaseView parentView, MainEntityType entityType) {
        this.formShowParameter = formShowParameter;
        this.parentView = parentView;
        this.entityType = entityType;
        this.model = new FormDataModel(this, this instanceof ListView ? null : entityType);
    }

    /** Opens the form (or the list, for a ListShowParameter) with the metadata of its id. */
    public static BaseView show(FormShowParameter parameter, BaseView parent) {
        BaseView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : new BaseView(parameter, parent, EntityMetadataCache.getDataEntityType(parameter.getFormId()));
        view.open();
        return view;
    }

    protected void open() {
        JSONArray names = entityType.getMeta().getJSONArray(this instanceof ListView ? "listPlugins" : "plugins");
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        beforeData();
        if (formShowParameter.getPkId() == null || this instanceof ListView) {
            model.createNewData();
        } else {
            model.load(formShowParameter.getPkId());
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        afterBind();
    }

    protected void beforeData() {
    }

    protected void afterBind() {
    }

    /** Calls every plug-in of the view. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FormDataModel getModel() {
        return model;
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    public String getPageId() {
        return pageId;
    }

    public BaseView getParentView() {
        return parentView;
    }

    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            Control control = createControl(key);
            if (control != null) {
                control.bind(key, this);
            }
            controls.put(key, control);
        }
        return (T) controls.get(key);
    }

    /** Non-field controls come from the metadata's controls; fields get the edit of their type. */
    protected Control createControl(String key) {
        JSONObject specs = entityType.getMeta().getJSONObject("controls");
        Object spec = specs == null ? null : specs.get(key);
        String kind = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
        if (kind != null) {
            return "toolbar".equals(kind) ? new Toolbar() : "treeview".equals(kind) ? new TreeView()
                    : "search".equals(kind) ? new Search() : new Control();
        }
        IDataEntityProperty prop = entityType.findProperty(key);
        if (prop instanceof EntryProp) {
            return new EntryGrid();
        }
        if (prop instanceof BasedataProp) {
            return prop instanceof MulBasedataProp ? new MulBasedataEdit() : new BasedataEdit();
        }
        return prop instanceof ComboProp ? new ComboEdit() : prop == null ? null : new FieldEdit();
    }

    /**
     * In this stub visibility and enabled state are only recorded in maps that isVisible and
     * isEnabled read back, defaulting to true for a key never set, while the platform's view
     * hides, shows, locks or unlocks the controls on the page.
     */
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /**
     * In this stub the message is only added to the list getMessages returns, unlike the platform,
     * whose view shows it to the user in a message box.
     */
    public void showMessage(String message) {
        messages.add(message);
    }

    /**
     * In this stub error and tip notifications are only recorded, while the platform's view shows
     * them on the page.
     */
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    public void showTipNotification(String message) {
        tips.add(message);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                            Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, types, listener, btnNameMaps, null);
    }

    /**
     * This stub ignores the options and types arguments and shows nothing; it keeps only the
     * texts, listener, button names and custom value, so answerConfirm can call back the plug-in.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                            Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new Confirm(msg, detail, listener, btnNameMaps, customValue));
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<BaseView> getChildViews() {
        return childViews;
    }

    /** Forms that have metadata open as child views; others are only recorded. */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (EntityMetadataCache.getDataEntityType(formId) != null) {
            childViews.add(show(parameter, this));
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the view; its close callback reaches the parent's plug-ins with what it returned. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (parentView != null && formShowParameter.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parentView, formShowParameter.getCloseCallBack().getActionId(), returnData);
            parentView.fire(p -> p.closedCallBack(e));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Does nothing in this stub, unlike the platform, where it refreshes the page with the model's
     * current values.
     */
    public void updateView() {
    }

    public void sendFormAction(BaseView view) {
    }

    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    /** Fires beforeDoOperation; unless cancelled runs the operation service, then afterDoOperation. */
    public OperationResult invokeOperation(String key, OperateOption option) {
        JSONObject op = entityType.getOperation(key);
        String type = op == null ? "" : op.getString("type");
        FormOperate operate = type.startsWith("save") ? new Save(key, option) : new FormOperate(key, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        if (type.startsWith("save")) {
            result.getMessages().addAll(mustInputErrors());
        }
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate(key, entityType.getName(), operationData(), option);
        }
        errors.addAll(result.getMessages());
        afterOperation(type, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        fire(p -> p.afterDoOperation(after));
        if ("saveandnew".equals(type) && result.isSuccess()) {
            formShowParameter.setPkId(null);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            model.createNewData();
        }
        return result;
    }

    /** Fields a plug-in made must-input that are empty: an error naming each. */
    private List<String> mustInputErrors() {
        List<String> out = new ArrayList<>();
        controls.forEach((key, control) -> {
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                Object v = model.getValue(key);
                if (v == null || v.toString().trim().isEmpty() || v instanceof Collection && ((Collection<?>) v).isEmpty()) {
                    IDataEntityProperty prop = entityType.findProperty(key);
                    out.add(String.format("“%s”是必录项，请填写。", prop.getDisplayName() == null ? key : prop.getDisplayName().toString()));
                }
            }
        });
        return out;
    }

    protected DynamicObject[] operationData() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    protected void afterOperation(String type, OperationResult result) {
        if (result.isSuccess() && (type.startsWith("save") || "submit".equals(type) || "audit".equals(type))) {
            model.setDataChanged(false);
        }
        // 保存成功后表单持有已存的记录，状态为修改
        if (result.isSuccess() && type.startsWith("save")) {
            formShowParameter.setPkId(model.getDataEntity().getPkValue());
            formShowParameter.setStatus(OperationStatus.EDIT);
        }
    }

    /** The user clicks a control. */
    public void click(String key) {
        getControl(key).click();
    }

    /** The user clicks a toolbar item. */
    public void clickItem(String itemKey) {
        JSONObject specs = entityType.getMeta().getJSONObject("controls");
        for (String key : specs.keySet()) {
            Object spec = specs.get(key);
            if (spec instanceof JSONObject && ((JSONObject) spec).getJSONObject("items") != null
                    && ((JSONObject) spec).getJSONObject("items").containsKey(itemKey)) {
                ((Toolbar) getControl(key)).clickItem(itemKey);
                return;
            }
        }
        throw new IllegalArgumentException(itemKey);
    }

    /** The user answers the last confirmation. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.get(confirms.size() - 1);
        confirm.listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, confirm.listener.getCallBackId(), result, confirm.customValue));
    }

    /** The user opens the F7 list of a basedata field at a row; null when a plug-in cancelled it. */
    public ListView f7(String field, int row) {
        BasedataProp prop = (BasedataProp) entityType.findProperty(field);
        String entry = entityType.findEntry(field);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BasedataEdit edit = getControl(field);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(prop.getBaseEntityId(), prop instanceof MulBasedataProp);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, prop, row, parameter);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(before));
        if (before.isCancel()) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(before.getCustomQFilters());
        ListView list = new ListView(parameter, this);
        list.setF7Target(edit, row);
        list.open();
        shownForms.add(parameter);
        childViews.add(list);
        return list;
    }

    /** Rows picked in the F7 list of a field: the value is set, then afterF7Select fires. */
    public void f7Picked(BasedataEdit edit, int row, ListSelectedRowCollection rows) {
        List<Object> ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        model.setValue(edit.getKey(), edit instanceof MulBasedataEdit ? ids : ids.isEmpty() ? null : ids.get(0), row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, rows);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(after));
    }
}
