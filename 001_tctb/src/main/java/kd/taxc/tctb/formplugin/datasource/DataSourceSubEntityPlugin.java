/*
 * Drives a picker dialog opened with a mainEntity custom parameter. After new data is created, it
 * fills one entry row for each sub-entity in that entity's metadata and preselects the first. OK
 * sends the current row's number and name back to the parent view as JSON. Both buttons then close
 * the dialog; cancel returns nothing.
 */
package kd.taxc.tctb.formplugin.datasource;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 关联子实体选择：列出 mainEntity 的分录实体，确定时把所选的 {number, name} 返回给父页面
 */
public class DataSourceSubEntityPlugin extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String mainEntity = (String) this.getView().getFormShowParameter().getCustomParam("mainEntity");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
        for (EntityType entity : mainType.getAllEntities().values()) {
            if (entity != mainType) {
                int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getModel().setValue("number", entity.getName(), row);
                // A sub-entity without a display name shows its key in the name column.
                this.getModel().setValue("name", entity.getDisplayName() == null ? entity.getName() : entity.getDisplayName().getLocaleValue(), row);
            }
        }
        // Preselects the first sub-entity, so pressing OK straight away returns it.
        this.getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, 0);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        // The bounds check covers an empty list: there OK just closes the dialog and returns no
        // data.
        if ("btnok".equals(key) && row < rows.size()) {
            DynamicObject chosen = rows.get(row);
            JSONObject returnData = new JSONObject();
            returnData.put("number", chosen.getString("number"));
            returnData.put("name", chosen.getString("name"));
            this.getView().returnDataToParent(returnData);
        }
        this.getView().close();
    }
}
