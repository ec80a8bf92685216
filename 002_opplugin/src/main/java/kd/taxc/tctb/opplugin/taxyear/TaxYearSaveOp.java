/*
 * Checks a tax-year record on save, but only when its enable field is "1". It compares the record
 * with other enabled records of the same taxation system stored in tctb_taxyear. A global record
 * (scope "1") fails when another enabled global record exists. A partial record (scope "2") fails
 * when another enabled partial record lists one of its orgs. Both lookups exclude the record's own
 * id, so saving an already enabled record again does not clash with its stored copy. Records that
 * are not enabled pass without any query.
 */
package kd.taxc.tctb.opplugin.taxyear;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能描述：税制适用年保存校验
 */
public class TaxYearSaveOp extends AbstractOperationServicePlugIn {

    private static final String TCTB_TAXYEAR = "tctb_taxyear";
    private static final String TAXATIONSYS = "group";
    private static final String APPLICATIONSCOPE = "applicationscope";
    private static final String ENABLE = "enable";
    private static final String ORGENTRYENTITY = "orgentryentity";
    private static final String ORG = "org";
    private static final String ORGNAME = "name";
    private static final String NUMBER = "number";

    /**
     * 参数校验，
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject data = entity.getDataEntity();
                    //启用
                    String enable = data.getString(ENABLE);
                    if (!ObjectUtils.isEmpty(enable) && "1".equalsIgnoreCase(enable)) {
                        //当同一税收制度下存在一条已启用击毁“全局适用”时，无法再启用一条“全局适用”数据
                        //税制
                        Long taxationsysId = ((DynamicObject) data.get(TAXATIONSYS)).getLong("id");
                        //适用范围
                        String applicationscope = data.getString(APPLICATIONSCOPE);
                        // The global check and the partial check below are independent; the scope
                        // value decides which of them runs.
                        if (!ObjectUtils.isEmpty(taxationsysId) && !ObjectUtils.isEmpty(applicationscope) && "1".equalsIgnoreCase(applicationscope)) {
                            // At most one clashing record is read, so the message names a single
                            // number even when several exist.
                            DynamicObject dyo = queryEnableAndGlobalSharingTaxYear(taxationsysId, data.getLong("id"));
                            String number = dyo == null ? null : dyo.getString(NUMBER);
                            // A match without a number raises no error.
                            if (!ObjectUtils.isEmpty(dyo) && !ObjectUtils.isEmpty(number)) {
                                //同一税收制度下存在已启用的“全局适用”数据：x。”
                                String errorMessage = String.format(ResManager.loadKDString("同一税收制度下存在已启用的“全局适用”数据：%s。", "TaxYearSaveOp_0", "taxc-tctb-opplugin", new Object[0]), number);
                                this.addFatalErrorMessage(entity, errorMessage);
                            }
                        }
                        //当适用范围为“部分适用”时，同一税收制度下存在已启用的部分适用数据(x)，x的适用组织范围存在交集--组织
                        String orgError = "";
                        if (!ObjectUtils.isEmpty(taxationsysId) && !ObjectUtils.isEmpty(applicationscope) && "2".equalsIgnoreCase(applicationscope)) {
                            // One row comes back for each org entry of every other enabled partial
                            // record, with the entry's org id under the alias "org".
                            DynamicObjectCollection dyoCollection = queryEnableAndPartSharingOrg(taxationsysId, data.getLong("id"));
                            DynamicObjectCollection orgentryentity = (DynamicObjectCollection) data.get(ORGENTRYENTITY);
                            if (!ObjectUtils.isEmpty(dyoCollection)) {
                                // The loop stops at the first stored org that also appears in this
                                // record's org entries, so only one overlap is reported per
                                // record. Example: stored rows (TY01, org 3) and (TY01, org 5)
                                // against entries [5, 8]. The first row matches nothing; the
                                // second matches org 5, and the message names TY01, 5 and that
                                // org's name.
                                for (DynamicObject dyo : dyoCollection) {
                                    Long org = dyo.getLong(ORG);
                                    for (DynamicObject dyoOrg : orgentryentity) {
                                        Long orgId = dyoOrg.getLong(ORG);
                                        if (org.equals(orgId)) {
                                            String number = dyo.getString(NUMBER);
                                            String orgName = dyoOrg.getString(ORG + "." + ORGNAME);
                                            //同一税收制度下已存在适用范围为“部分适用”的数据且适用范围的组织存在交集: taxyearnumber:orgId-orgName。"
                                            orgError = String.format(ResManager.loadKDString("同一税收制度下已存在适用范围为“部分适用”的数据且适用范围的组织存在交集：%1$s：%2$s-%3$s。", "TaxYearSaveOp_1", "taxc-tctb-opplugin", new Object[0]), number, orgId, orgName);
                                            // This break leaves only the inner loop; the check
                                            // after it ends the outer loop.
                                            break;
                                        }
                                    }
                                    if (!ObjectUtils.isEmpty(orgError)) {
                                        break;
                                    }
                                }
                                if (!ObjectUtils.isEmpty(orgError)) {
                                    this.addFatalErrorMessage(entity, orgError);
                                }
                            }

                        }
                    }


                }
            }
        });


    }

    /**
     * 查询同一税制下已启用的适用范围为“全局适用”的数据
     *
     * @param taxationsysId 税制id
     * @param id 当前税年id，不查其自身
     * @return 税年数据，不存在时为null
     */
    private DynamicObject queryEnableAndGlobalSharingTaxYear(final Long taxationsysId, final Long id) {
        // The filters are combined with AND: the same system, a different id, enable "1" and scope
        // "1".
        QFilter taxationsysFilter = new QFilter(TAXATIONSYS, "=", taxationsysId).and(new QFilter("id", "!=", id));
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        QFilter applicationscope = new QFilter(APPLICATIONSCOPE, "=", "1");
        return QueryServiceHelper.queryOne(TCTB_TAXYEAR, "id,number", new QFilter[]{taxationsysFilter, enableFilter, applicationscope});
    }

    /**
     * 查询同一税制下已启用的适用范围为“部分适用”的数据及其适用组织
     *
     * @param taxationsysId 税制id
     * @param id 当前税年id，不查其自身
     * @return 税年数据及适用组织
     */
    private DynamicObjectCollection queryEnableAndPartSharingOrg(final Long taxationsysId, final Long id) {
        // Built the same way as the global lookup, except that the scope is "2".
        QFilter taxationsysFilter = new QFilter(TAXATIONSYS, "=", taxationsysId).and(new QFilter("id", "!=", id));
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        QFilter applicationscope = new QFilter(APPLICATIONSCOPE, "=", "2");
        // Selecting each entry's org makes a record with several orgs return several rows, all
        // with the same id and number.
        return QueryServiceHelper.query(TCTB_TAXYEAR, "id,number,orgentryentity.org as org", new QFilter[]{taxationsysFilter, enableFilter, applicationscope});
    }

}
