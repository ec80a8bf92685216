// Stand-in for the platform (kd.bos): the data of a view. setValue converts to the field's type, marks
// the data changed and fires propertyChanged on every plug-in when the value differs; a new entry row
// becomes the entry's current row. A list's model has no entity type and holds plain values.
package kd.bos.mvc;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.Store;

public class FormDataModel implements IDataModel {
    private final BaseView view;
    private final MainEntityType type;
    private final Map<String, Integer> focus = new HashMap<>();
    private DynamicObject data;
    private boolean dataChanged;

    public FormDataModel(BaseView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    public void createNewData() {
        data = new DynamicObject(type);
        focus.clear();
        dataChanged = false;
        view.fire(p -> p.afterCreateNewData(new EventObject(view)));
    }

    /** Loads the stored row with that pk. */
    public void load(Object pk) {
        data = Store.load(type.getName(), pk);
        view.fire(p -> p.afterLoadData(new EventObject(view)));
    }

    public Object getValue(String name) {
        return getValue(name, -1);
    }

    public Object getValue(String name, int row) {
        DynamicObject target = target(name, row);
        return target == null ? null : target.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    public void setValue(String name, Object value, int row) {
        DynamicObject target = target(name, row);
        if (target == null) {
            return;
        }
        FieldProp prop = type == null ? null : (FieldProp) type.findProperty(name);
        Object newValue = prop == null ? value : prop.convert(value);
        Object oldValue = target.get(name);
        target.set(name, newValue);
        dataChanged = true;
        if (prop != null && !Objects.equals(key(oldValue), key(newValue))) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(oldValue, newValue)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    private DynamicObject target(String name, int row) {
        String entry = type == null ? null : type.findEntry(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index < rows.size() ? rows.get(index) : null;
    }

    private static Object key(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(FormDataModel::key).collect(Collectors.toList());
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        int row = getEntryEntity(entry).size() - 1;
        focus.put(entry, row);
        dataChanged = true;
        return row;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        focus.remove(entry);
        dataChanged = true;
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    public int getEntryCurrentRowIndex(String entry) {
        return focus.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        focus.put(entry, row);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }
}
