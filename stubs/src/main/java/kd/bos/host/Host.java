// Stand-in for the platform (kd.bos): the host's own entry points for the tests and the example:
// reset the store, database and app parameters, seed rows through the save, open forms and lists.
package kd.bos.host;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.entity.property.FieldProp;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class Host {
    public static void reset() {
        Store.clear();
        DB.reset();
        SystemParamServiceHelper.clear();
        RequestContext.get().setOrgId(OrgUnitServiceHelper.getRootOrgId());
    }

    /** A new row of the entity, with the given name, value pairs converted to the fields' types. */
    public static DynamicObject row(String entity, Object... nameValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
    }

    /** Saves a new row as the save operation stores it. */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject row = row(entity, nameValues);
        Store.save(row);
        return row;
    }

    /** Adds an entry row to an unsaved row. */
    public static DynamicObject addRow(DynamicObject obj, String entry, Object... nameValues) {
        return set(obj.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    private static DynamicObject set(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            String name = (String) nameValues[i];
            Object value = nameValues[i + 1];
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p.getName().equals(name)) {
                    value = ((FieldProp) p).convert(value);
                }
            }
            obj.set(name, value);
        }
        return obj;
    }

    public static BaseView open(FormShowParameter parameter) {
        return BaseView.show(parameter, null);
    }

    /** Opens a form by id: new data, or the stored row pk in edit status. */
    public static BaseView open(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        return open(parameter);
    }

    public static ListView openList(String entity) {
        return (ListView) open(ShowFormHelper.createShowListForm(entity, true));
    }
}
