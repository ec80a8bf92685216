/*
 * Validates and applies a parameter plan, which pairs a list of parameters (paramentry) with a
 * list of organizations (orgentry). A validator first rejects any plan that holds a
 * group-controlled parameter while naming an organization other than the root org. Because that
 * error is fatal, such a plan never reaches the transaction. Before the transaction, injectData
 * writes each parameter's value as an application parameter for every organization in the plan.
 */
package kd.taxc.tctb.opplugin.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.param.ParamUtil;

public class ParamPlanOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 参数是否为集团管控参数校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Parameters form the outer loop, so each group-controlled parameter adds one
                    // error per non-root org. Two such parameters therefore repeat the same
                    // message.
                    for (DynamicObject param : (DynamicObjectCollection) dataEntity.getValue("paramentry")) {
                        String pageKey = param.getString("paramname.pagekey");
                        String paramKey = param.getString("paramname.paramkey");
                        if (ParamUtil.isGroupControl(pageKey, paramKey)) {
                            for (DynamicObject org : (DynamicObjectCollection) dataEntity.getValue("orgentry")) {
                                // Only an org entry equal to the root org id passes this check.
                                if (OrgUnitServiceHelper.getRootOrgId() != org.getLong("org.id")) {
                                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("参数中有为集团管控参数，非根组织无法更改", "ParamPlanOp_0", "taxc-tctb-formplugin", new Object[0]));
                                }
                            }

                        }
                    }
                }
            }
        });
    }



    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            injectData(dataEntity);
        }
    }


    /**
     * For a plan with 2 orgs and 3 parameters, saveAppParameter is called 6 times, once for each
     * org and parameter pair. Each call gets a map with at most one key.
     */
    public void injectData(final DynamicObject dataEntity) {
        // 获取参数方案中的组织id和参数名称pagekey、参数key paramkey、参数值
        DynamicObjectCollection orgEntrys = dataEntity.getDynamicObjectCollection("orgentry");
        DynamicObjectCollection paramEntrys = dataEntity.getDynamicObjectCollection("paramentry");
        for (DynamicObject orgEntry : orgEntrys) {
            Long orgid = orgEntry.getLong("org.id");
            for (DynamicObject paramEntry : paramEntrys) {
                String appid = paramEntry.getString("paramname.group.id");
                String paramKey = paramEntry.getString("paramname.paramkey");
                Map<String, Object> paramKeyAndValues = new HashMap<>();
                // When paramkey is null the map stays empty, but saveAppParameter is still called
                // for that app and org.
                if (paramKey != null) {
                    paramKeyAndValues.put(paramKey, ParamUtil.getParamValue(paramEntry));
                }
                // The view type is derived from the app id of the parameter's group, and the same
                // 0L is passed on every call.
                SystemParamServiceHelper.saveAppParameter(appid, ParamUtil.getViewType(appid), orgid, 0L, paramKeyAndValues);
            }
        }
    }


}
