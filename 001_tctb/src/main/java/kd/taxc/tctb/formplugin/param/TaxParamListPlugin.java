/*
 * Copies taxc app parameters into tctb_taxparam rows, one per org, parameter form and combo
 * property. drainData reads the app id and form id lists from TaxParamPlugin and pairs them by
 * index. For each org it loads that org's current parameter values, then loads or creates the
 * matching row for each combo property, fills it with the keys, display name, available items and
 * caption of the current value, and saves it. caption maps stored keys to item captions.
 */
package kd.taxc.tctb.formplugin.param;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.param.ParamUtil;

/**
 * 税务参数列表插件
 */
public class TaxParamListPlugin extends AbstractListPlugin {
    private static final String TCTB_TAXPARAM = "tctb_taxparam";

    /**
     * For each enabled taxc parameter form and each org, makes or updates one tctb_taxparam row per
     * combo parameter of the form, with the caption(s) of the app parameter's current value.
     */
    public void drainData(List<Long> orgIds) {
        Map<String, List<String>> taxcParams = new TaxParamPlugin().getTaxcParamAppIDs();
        // The two lists are read in step by position, so they must have the same length and order;
        // a shorter form list throws IndexOutOfBoundsException.
        List<String> appIds = taxcParams.get("taxcParamAppIDs");
        List<String> formIds = taxcParams.get("taxcParamFormIDs");
        MainEntityType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        MainEntityType appType = EntityMetadataCache.getDataEntityType("bos_devportal_bizapp");
        for (int i = 0; i < appIds.size(); i++) {
            MainEntityType form = EntityMetadataCache.getDataEntityType(formIds.get(i));
            String viewType = ParamUtil.getViewType(appIds.get(i));
            for (Long orgId : orgIds) {
                Map<String, Object> current = SystemParamServiceHelper.loadAppParameter(appIds.get(i), viewType, orgId, 0L);
                for (IDataEntityProperty prop : form.getProperties()) {
                    // Properties of any other kind get no tctb_taxparam row.
                    if (!(prop instanceof ComboProp)) {
                        continue;
                    }
                    Map<String, String> items = ((ComboProp) prop).getComboItems();
                    QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("pagekey", "=", formIds.get(i)))
                            .and(new QFilter("paramkey", "=", prop.getName()));
                    DynamicObject param = BusinessDataServiceHelper.loadSingle(TCTB_TAXPARAM, "id", filter.toArray());
                    // Org, page key and param key identify a row, so rerunning updates the
                    // existing row instead of adding a duplicate.
                    param = param == null ? BusinessDataServiceHelper.newDynamicObject(TCTB_TAXPARAM) : param;
                    param.set("org", BusinessDataServiceHelper.loadSingle(orgId, orgType));
                    param.set("group", BusinessDataServiceHelper.loadSingle(appIds.get(i), appType));
                    param.set("pagekey", formIds.get(i));
                    param.set("paramkey", prop.getName());
                    param.set("paramname", prop.getDisplayName().getLocaleValue());
                    // The available items are stored as a JSON object mapping each value to its
                    // caption.
                    param.set("avalibleval", JSON.toJSONString(items));
                    param.set("ismultiple", prop instanceof MulComboProp ? "1" : "0");
                    param.set("paramvalue", caption(current.get(prop.getName()), items, prop instanceof MulComboProp));
                    // Rows are saved one at a time, so there is one save call for each org, form
                    // and property.
                    SaveServiceHelper.save(new DynamicObject[]{param});
                }
            }
        }
    }

    /** The caption of a value ("" when none); a multiple value ",a,b," gives each caption followed by '；'. */
    private String caption(Object value, Map<String, String> items, boolean multiple) {
        if (value == null || !multiple) {
            // A non-multiple value is looked up whole; a value with no matching item yields null
            // rather than "".
            return value == null ? "" : items.get(value.toString());
        }
        StringBuilder captions = new StringBuilder();
        // For ",a,b," split gives "", "a" and "b", since trailing empties are dropped; the leading
        // empty piece is skipped, so the result is the caption of a, '；', the caption of b, '；'.
        for (String key : value.toString().split(",")) {
            if (!key.isEmpty()) {
                captions.append(items.get(key)).append('；');
            }
        }
        return captions.toString();
    }
}
