/*
 * Backs the form for a single tax parameter whose allowed values are stored as a JSON object of
 * key to caption. beforeBindData fills both the single-value and multi-value combos from that JSON
 * and converts the stored caption text into combo keys. beforeDoOperation blocks a save when
 * haveConflict finds a forbidden pair among the multi-value keys. queryImportBasedata narrows
 * imported app references to apps listed in the enabled system parameter console, which
 * getTaxcParamAppIDs reads.
 */
package kd.taxc.tctb.formplugin.param;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

public class TaxParamPlugin extends AbstractFormPlugin {
    private static String PARAM_VALUE = "paramvalue";
    private static String AVALIBLE_VAL = "avalibleval";
    private static String PARAM_KEY = "paramkey";
    private static String MUL_VALUE = "mulvalue";
    private static String IS_MULTIPLE = "ismultiple";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ComboEdit combo = this.getControl(PARAM_VALUE);
        ComboEdit combo2 = this.getControl(MUL_VALUE);
        // Both combos share one item list, and each JSON entry becomes an item with the key as its
        // value and the entry value as its caption.
        List<ComboItem> items = new ArrayList<>(12);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String avalibleVal = dataEntity.getString(AVALIBLE_VAL);
        String paramValue = dataEntity.getString(PARAM_VALUE);
        JSONObject avalibleValJSON = (JSONObject) JSONObject.parse(avalibleVal);
        for (Map.Entry entry : avalibleValJSON.entrySet()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.valueOf(entry.getValue())));
            item.setValue(String.valueOf(entry.getKey()));
            items.add(item);
        }
        combo.setComboItems(items);
        combo2.setComboItems(items);
        // Any ismultiple other than 1 means single-value. In that case paramvalue holds a caption,
        // and the first entry whose caption equals it supplies the key; with no match the combo
        // stays unset.
        if (!StringUtil.equalsIgnoreCase(dataEntity.getString(IS_MULTIPLE), "1")) {
            for (Map.Entry entry : avalibleValJSON.entrySet()) {
                if (entry.getValue().equals(paramValue)) {
                    this.getModel().setValue(PARAM_VALUE, entry.getKey());
                    break;
                }
            }
        } else {
            // Multi-value captions are joined with a full-width semicolon. The -1 limit keeps
            // trailing empty pieces, and the filter then drops them.
            String[] split = paramValue.split("；", -1);
            List<String> splitedVal = Stream.of(split)
                    .filter(val -> EmptyCheckUtils.isNotEmpty(val)).collect(Collectors.toList());
            // Builds the multi-select combo format with commas on both sides. For example, JSON
            // {a:X, b:Y} and paramvalue X；Y give ,a,b, with keys in JSON entry order rather than
            // stored order.
            StringBuffer mulVal = new StringBuffer();
            mulVal.append(',');
            for (Map.Entry entry : avalibleValJSON.entrySet()) {
                if (splitedVal.contains(entry.getValue())) {
                    mulVal.append(entry.getKey());
                    mulVal.append(',');
                }
            }
            this.getModel().setValue(MUL_VALUE, mulVal);
        }
        // The caption-to-key conversion is not a user edit, so the model is marked unchanged after
        // it.
        this.getModel().setDataChanged(false);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            if (haveConflict()) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("不能同时选择同一账簿的本年选项与上年选项，请修改", "TaxParamPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        // Each basedata item's candidate list is cut down to app ids found in the parameter
        // console, and empty lists are skipped. Entries are cast to String, and the console lookup
        // runs again for every entry.
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();
            if (baseData.isEmpty()) {
                continue;
            }
            Iterator it = baseData.iterator();
            while (it.hasNext()) {
                String appid = (String) it.next();
                List<String> taxcParamApps = getTaxcParamAppIDs().get("taxcParamAppIDs");
                if (!taxcParamApps.contains(appid)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns three parallel lists built from the same rows in query order, keyed taxcParamAppIDs,
     * taxcParamFormIDs and taxcParamIDs. Apps of the TAXC business cloud are loaded first, and
     * their ids are quoted into an IN list; for example, ids 10 and 20 give ('10','20').
     */
    public Map<String, List<String>> getTaxcParamAppIDs() {
        QFilter taxcFilter = new QFilter("bizcloud.number", "=", "TAXC");
        DynamicObject[] taxcApps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", taxcFilter.toArray());
        List<String> appIDs = Stream.of(taxcApps).map(item -> item.getString("id")).collect(Collectors.toList());
        StringBuffer taxcParamFilter = new StringBuffer();
        taxcParamFilter.append('(');
        for (int i = 0; i < appIDs.size(); i++) {
            taxcParamFilter.append('\'');
            taxcParamFilter.append(appIDs.get(i));
            taxcParamFilter.append('\'');
            if (i != appIDs.size() - 1) {
                taxcParamFilter.append(',');
            }
        }
        taxcParamFilter.append(')');
        String sql = "select FID,FAPPID,FFORMID from t_bas_sysparaconsole where FENABLED ='1' and FAPPID in " + taxcParamFilter;
        DynamicObjectCollection taxcParamApps = SingleORM.query(null, sql, null);
        List<String> taxcParamAppIDs = new ArrayList<>();
        List<String> taxcParamFormIDs = new ArrayList<>();
        List<String> taxcParamIDs = new ArrayList<>();

        for (DynamicObject i : taxcParamApps) {
            String fappid = i.getString("FAPPID");
            String fformid = i.getString("FFORMID");
            String fid = i.getString("FID");
            taxcParamAppIDs.add(fappid);
            taxcParamFormIDs.add(fformid);
            taxcParamIDs.add(fid);
        }
        Map<String, List<String>> map = new HashMap<>();
        map.put("taxcParamAppIDs", taxcParamAppIDs);
        map.put("taxcParamFormIDs", taxcParamFormIDs);
        map.put("taxcParamIDs", taxcParamIDs);
        return map;
    }

    /**
     * Splits mulvalue on commas, and the empty strings from its leading and trailing commas never
     * match a key. For the two listed parameter keys, choosing both jtzt_bn and jtzt_sn, or both
     * bdzt_bn and bdzt_sn, is a conflict; for example, ,jtzt_bn,jtzt_sn, returns true.
     */
    public Boolean haveConflict() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String paramKey = dataEntity.getString(PARAM_KEY);
        String mulVal = dataEntity.getString(MUL_VALUE);
        String[] splitedVal = mulVal.split(",", -1);
        List<String> list = Stream.of(splitedVal).collect(Collectors.toList());
        if (StringUtil.equalsIgnoreCase(paramKey, "hjtzrznd") || StringUtil.equalsIgnoreCase(paramKey, "sjtzrznd")) {
            if ((list.contains("jtzt_bn") && list.contains("jtzt_sn")) || (list.contains("bdzt_bn")
                    && list.contains("bdzt_sn"))) {
                return true;
            }
        }
        return false;
    }


}
