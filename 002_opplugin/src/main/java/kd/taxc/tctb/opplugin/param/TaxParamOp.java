/*
 * Validates a single tax parameter record, saves its value as an application parameter, then swaps
 * the stored value for its display labels. The validator rejects changes to a group-controlled
 * parameter by any org other than the root org. Before the transaction, injectData saves the raw
 * key value, or the comma list from mulvalue when ismultiple is "1". It then overwrites the
 * record's paramvalue with labels looked up from the JSON in avalibleval. Unless the batchimport
 * option variable is present, the record carries labels rather than keys into the transaction.
 */
package kd.taxc.tctb.opplugin.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.formula.utils.JsonUtils;
import kd.taxc.common.param.ParamUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

public class TaxParamOp extends AbstractOperationServicePlugIn {

    /**
     * Field names of the parameter record that injectData reads and writes.
     */
    private static String PARAM_VALUE = "paramvalue";
    private static String AVALIBLE_VAL = "avalibleval";
    private static String PARAM_KEY = "paramkey";
    private static String MUL_VALUE = "mulvalue";
    private static String IS_MULTIPLE = "ismultiple";

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 参数是否为集团管控参数校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    String formID = data.getString("pagekey");
                    String paramKey = data.getString(PARAM_KEY);
                    if (ParamUtil.isGroupControl(formID, paramKey) && OrgUnitServiceHelper.getRootOrgId() != data.getLong("org.id")) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("此参数为集团管控参数，非根组织无法更改", "TaxParamOp_0", "taxc-tctb-formplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Batch imports skip injectData entirely, so no app parameter is saved and paramvalue
            // keeps its imported value.
            if (!getOption().containsVariable("batchimport")) {
                injectData(dataEntity);
            }
        }
    }

    public void injectData(final DynamicObject dataEntity) {
        // 获取参数的组织id、应用id、参数key及参数值
        Long orgid = dataEntity.getDynamicObject("org").getLong("id");
        String appid = dataEntity.getDynamicObject("group").getString("id");
        String paramKey = dataEntity.getString(PARAM_KEY);
        String paramValue = dataEntity.getString(PARAM_VALUE);
        String mulVal = dataEntity.getString(MUL_VALUE);
        String isMultiple = dataEntity.getString(IS_MULTIPLE);
        String avalibleVal = dataEntity.getString(AVALIBLE_VAL);
        // When ismultiple is "1" (case ignored), mulvalue replaces the single value, both in what
        // is saved and in the label lookup.
        if (StringUtil.equalsIgnoreCase(isMultiple, "1")) {
            paramValue = mulVal;
        }
        Map<String, Object> paramKeyAndValues = new HashMap<>();
        paramKeyAndValues.put(paramKey, paramValue);
        String paramChineseValue = null;
        // avalibleval is parsed as a map from value key to label. Example: mulvalue "a,,b" with
        // the map {a: X, b: Y} splits, with limit -1 keeping empty parts, into ["a", "", "b"], and
        // convert returns "X；Y；".
        if (StringUtil.equalsIgnoreCase(isMultiple, "1") && EmptyCheckUtils.isNotEmpty(mulVal)) {
            String[] splitedVal = mulVal.split(",", -1);
            paramChineseValue = this.convert(splitedVal, JsonUtils.strToMap(avalibleVal));
        } else {
            // This branch also runs when ismultiple is "1" but mulvalue is empty; the empty multi
            // value is then both saved and looked up. A key with no label leaves paramvalue null.
            paramChineseValue = JsonUtils.strToMap(avalibleVal).get(paramValue);
        }

        // The app parameter is saved with the raw key before paramvalue is replaced by its label,
        // so the stored parameter keeps keys.
        SystemParamServiceHelper.saveAppParameter(appid, ParamUtil.getViewType(appid), orgid, 0L, paramKeyAndValues);
        dataEntity.set(PARAM_VALUE, paramChineseValue);
    }

    /**
     * Each non-empty key is translated and followed by a full-width semicolon, including the last
     * one. A key missing from the map appends the text "null", because StringBuilder writes a null
     * String that way.
     */
    public String convert(final String[] splitedVal, final Map<String, String> avalibleVal) {
        StringBuilder vals = new StringBuilder();
        for (String val : splitedVal) {
            if (EmptyCheckUtils.isNotEmpty(val)) {
                vals.append(avalibleVal.get(val));
                vals.append('；');
            }
        }
        return vals.toString();
    }

}
