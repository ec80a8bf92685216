/*
 * Validates enabling tax-year applicability records, where applicability scope "1" means global
 * and "2" means partial, limited to listed orgs. The validator tallies the batch's records by
 * taxation system, scope and enable state. It maps each partial record to its orgs, and each
 * system-org-enable key to tax-year numbers. It also loads the enabled global records per system.
 * Each record is then checked against these maps: duplicate global records in a batch fail, a
 * record facing an already enabled global record fails, and partial records sharing an org with
 * another partial record fail. All of this state lives in collections created in onAddValidators
 * and filled inside validate.
 */
package kd.taxc.tctb.opplugin.taxyear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tctb.business.taxyear.TaxYearBusiness;

/**
 * 功能描述：税制适用年启用校验
 */
public class TaxYearEnableOp extends AbstractOperationServicePlugIn {

    private static final String TCTB_TAXYEAR = "tctb_taxyear";
    private static final String TAXATIONSYS = "group";
    private static final String APPLICATIONSCOPE = "applicationscope";
    private static final String ENABLE = "enable";
    private static final String NUMBER = "number";

    /**
     * 参数校验
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        //需要判断的id
        List<Long> taxYearIds = new ArrayList<>();
        //同一税制下，同一启用状态，同一适用范围的数据集合，key：税制id-适用范围id-启用状态,value:数据条数
        HashMap<String, Long> taxYearValidatorMap = new HashMap<>();
        //税年id和key:税制id的映射关系，value ：税制id
        HashMap<String, String> taxYearToTaxationsysMap = new HashMap<>();
        //税年id和key:适用范围，value ：适用范围
        HashMap<String, String> taxYearToApplicationScopeMap = new HashMap<>();
        //税制:全局适用税年
        HashMap<String, String> taxationsysToNumberTaxYearMap = new HashMap<>();
        //key:税制id-组织id-启用状态，存放数据中的税年编码
        HashMap<String, List<String>> orgAndTaxationsysToTaxYearMap = new HashMap<>();
        //key:税年id-启用状态，存放数据中的所选择的组织id集合
        HashMap<String, List<String>> orgToTaxYearMap = new HashMap<>();
        //组织id和组织名称的映射关系，key:组织id，value:组织名称
        HashMap<String, String> orgIdToNameMap = new HashMap<>();
        //适用范围为部分适用的数据中的组织id
        List<Long> partialScopeOrgIds = new ArrayList<>();
        // The collections above are created once per onAddValidators call and captured by this
        // validator. validate adds to them and never clears them.
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                //获取数据条数
                Arrays.stream(dataEntities).forEach(entity -> taxYearIds.add(entity.getDataEntity().getLong("id")));
                //验证1：同一税制下，同一启用状态下，同一适用范围下：2条及以上适用范围为：“全局适用”。
                //查询符合条件的数据集合，并统计符合条件的数据
                DynamicObjectCollection taxYears = TaxYearBusiness.QueryTaxYearByIdsAndEnable(taxYearIds, "0");
                // Records returned for these ids with enable "0" are counted by the key
                // system-scope-enable. Records with any other scope are skipped and get no entry
                // in the id maps, so the final loop ignores them. Example: two returned global
                // records of system 7 with enable "0" give the key "7-1-0" a count of 2.
                for (DynamicObject taxYear : taxYears) {
                    //税制id
                    String taxationsysId = taxYear.getString(TAXATIONSYS);
                    //适用范围
                    String applicationScopeId = taxYear.getString(APPLICATIONSCOPE);
                    //启用id
                    String enableId = taxYear.getString(ENABLE);
                    if (!"1".equalsIgnoreCase(applicationScopeId) && !"2".equalsIgnoreCase(applicationScopeId)) {
                        continue;
                    }
                    //key:税制id-适用范围-启用状态
                    final String taxYearValidatorKey = taxationsysId + "-" + applicationScopeId + "-" + enableId;
                    taxYearToTaxationsysMap.put(taxYear.getString("id"), taxationsysId);
                    taxYearToApplicationScopeMap.put(taxYear.getString("id"), applicationScopeId);
                    // A missing entry, or a count of 0, starts at 1; otherwise the count grows by
                    // one.
                    if (taxYearValidatorMap.get(taxYearValidatorKey) != null && taxYearValidatorMap.get(taxYearValidatorKey) != 0) {
                        taxYearValidatorMap.put(taxYearValidatorKey, taxYearValidatorMap.get(taxYearValidatorKey) + 1);
                    } else {
                        taxYearValidatorMap.put(taxYearValidatorKey, 1L);
                    }
                }
                //验证2：同一税制下，同一启用状态下，同一适用范围下：验证与其他已启用且适用组织范围交叉的数据，适用范围都为：“部分适用”。
                // 如1、5、9三个组织都是同一税制下的组织，且其他的启用数据中仅存在：a1的适用范围：“部分适用”，适用组织为1、2、3，
                // a2的适用范围：“部分适用”，适用组织为1、2。本次加载的a2，则存在与a1的适用组织1、2交集。
                //查询适用范围为部分适用的数据
                DynamicObjectCollection taxYearDyos = TaxYearBusiness.QueryTaxYearByIdsAndapplicationScope("2", taxYearIds);
                // 遍历查询的数据，key:税制id-组织id-启用状态，value：对应的税年编码集合；key:税年id-启用状态，value：对应的组织id集合
                for (DynamicObject taxYearDyo : taxYearDyos) {
                    // Each returned row is read with a single org value, so a record with several
                    // orgs appears as several rows. processingData adds values to both maps
                    // without duplicates.
                    partialScopeOrgIds.add(taxYearDyo.getLong("org"));
                    //保存税制id+组织id+启用状态和对应的税年编码
                    final String orgAndTaxationsys = taxYearDyo.getString(TAXATIONSYS) + "-" + taxYearDyo.getString("org") + "-" + taxYearDyo.getString(ENABLE);
                    // Example: the key "7-12-1" collects ["TY01","TY02"] when two returned partial
                    // rows of system 7 with enable "1" both name org 12.
                    final List<String> taxYearNumbers = orgAndTaxationsysToTaxYearMap.get(orgAndTaxationsys);
                    final String taxYearNumber = taxYearDyo.getString(NUMBER);
                    processingData(orgAndTaxationsysToTaxYearMap, orgAndTaxationsys, taxYearNumbers, taxYearNumber);
                    //更新orgToTaxYearMap集合
                    final String taxYearId = taxYearDyo.getString("id") + "-" + taxYearDyo.getString(ENABLE);
                    // The key tax-year-id-enable collects the orgs of one tax year, which the
                    // final loop walks.
                    List<String> orgIds = orgToTaxYearMap.get(taxYearId);
                    String orgId = taxYearDyo.getString("org");
                    processingData(orgToTaxYearMap, taxYearId, orgIds, orgId);
                }
                //全局适用数据集合
                DynamicObjectCollection taxYearDyoCollection = TaxYearBusiness.QueryTaxYearByApplicationScopeAndEnable("1", "1");
                // For each system only the last enabled global record returned is kept, and its
                // number appears in the error text.
                for (DynamicObject taxYearDyo : taxYearDyoCollection) {
                    taxationsysToNumberTaxYearMap.put(taxYearDyo.getString(TAXATIONSYS), taxYearDyo.getString(NUMBER));
                }
                //查询组织信息，组装组织id和组织名称的关系
                List<DynamicObject> orgCollection = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(partialScopeOrgIds).getData();
                // Org names are fetched only for orgs collected from partial rows and are used
                // only in the messages. An org with no entry here is formatted as "null".
                if(!ObjectUtils.isEmpty(orgCollection)){
                    for (DynamicObject orgDyo : orgCollection) {
                        String orgId = orgDyo.getString("id");
                        String orgName = orgDyo.getString("org.name");
                        orgIdToNameMap.put(orgId, orgName);
                    }
                }
                //循环数据判断问题
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    //判断
                    String taxYearId = dataEntity.getDataEntity().getString("id");
                    //获取key
                    String taxationsysId = taxYearToTaxationsysMap.get(taxYearId);
                    String enableId = dataEntity.getDataEntity().getString(ENABLE);
                    String applicationScopeId = taxYearToApplicationScopeMap.get(taxYearId);
                    // Records with no entry in the id maps, including those the first query did
                    // not return, are not checked.
                    if (!ObjectUtils.isEmpty(taxationsysId) && ("1".equalsIgnoreCase(applicationScopeId)|| "2".equalsIgnoreCase(applicationScopeId))) {
                        String taxYearValidatorKey = taxationsysId + "-" + applicationScopeId + "-" + enableId;
                        // A count of 2 or more means the batch holds several records with the same
                        // system, scope and enable state. Every one of them is reported, not only
                        // the later ones.
                        if (taxYearValidatorMap.get(taxYearValidatorKey) != null && taxYearValidatorMap.get(taxYearValidatorKey) >= 2) {
                            if ("1".equalsIgnoreCase(applicationScopeId)) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("同一税收制度下无法同时启用2条以上适用范围为“全局适用”的数据。", "TaxYearEnableOp_0", "taxc-tctb-opplugin", new Object[0]));
                            } else if ("2".equalsIgnoreCase(applicationScopeId)) {
                                // For each org of this partial record, the other tax-year numbers
                                // under the same system, org and enable state are reported, one
                                // error per overlapping org.
                                List<String> orgIdList = orgToTaxYearMap.get(taxYearId + "-" + enableId);
                                String taxYearNumber = dataEntity.getDataEntity().getString(NUMBER);
                                for (String orgId : orgIdList) {
                                    List<String> taxYearTempList = processingOrgAndTaxdata(taxationsysId, orgId, enableId, orgAndTaxationsysToTaxYearMap, taxYearNumber);
                                    if (!ObjectUtils.isEmpty(taxYearTempList)) {
                                        String orgName = orgIdToNameMap.get(orgId);
                                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("与同一税制下局部适用数据：%1$s的适用组织范围存在交集：%2$s：%3$s。", "TaxYearEnableOp_1", "taxc-tctb-opplugin", new Object[0]), String.join(",", taxYearTempList), orgId, orgName));
                                    }
                                }
                            }

                        } else if (taxYearValidatorMap.get(taxYearValidatorKey) != null && taxYearValidatorMap.get(taxYearValidatorKey) == 1) {
                            // The record is the only one of its key: a global record fails if any
                            // enabled global record of the same system was loaded above.
                            if ("1".equalsIgnoreCase(applicationScopeId) && !ObjectUtils.isEmpty(taxationsysToNumberTaxYearMap.get(taxationsysId))) {
                                String taxYearNumber = taxationsysToNumberTaxYearMap.get(taxationsysId);
                                this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("同一税制下已启用全局适用的数据：%1$s。", "TaxYearEnableOp_2", "taxc-tctb-opplugin", new Object[0]), taxYearNumber));
                            } else if ("2".equalsIgnoreCase(applicationScopeId)) {
                                List<String> orgIdList = orgToTaxYearMap.get(taxYearId + "-" + enableId);
                                if (!ObjectUtils.isEmpty(orgIdList)) {
                                    String taxYearNumber = dataEntity.getDataEntity().getString(NUMBER);
                                    for (String orgId : orgIdList) {
                                        // Overlaps are looked up under enable "1", meaning against
                                        // enabled partial records, and not under this record's own
                                        // enable state.
                                        List<String> taxYearTempList = processingOrgAndTaxdata(taxationsysId, orgId, "1", orgAndTaxationsysToTaxYearMap, taxYearNumber);
                                        if (!ObjectUtils.isEmpty(taxYearTempList)) {
                                            String orgName =orgIdToNameMap.get(orgId);
                                            this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("与同一税制下另一已启用的局部适用数据：%1$s的适用组织范围存在交集：%2$s：%3$s。", "TaxYearEnableOp_3", "taxc-tctb-opplugin", new Object[0]), String.join(",", taxYearTempList), orgId,orgName));
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }

        });

    }

    /**
     * 向数据集合中key对应的列表追加不重复的值
     *
     * @param dataMap      需要操作的数据集合
     * @param dataMapKey   需要操作的数据集合key
     * @param dataMapValue 需要操作的数据集合key对应的当前值
     * @param id           组织id或者number
     */
    private void processingData(final HashMap<String, List<String>> dataMap, final String dataMapKey, List<String> dataMapValue, final String id) {
        //赋值
        if (ObjectUtils.isEmpty(dataMapValue)) {
            // A null or empty list is replaced by a new list holding only id. A value that is
            // already present is not added again.
            List<String> dataList = new ArrayList<>();
            dataList.add(id);
            dataMap.put(dataMapKey, dataList);
        } else if (!dataMapValue.contains(id)) {
            // dataMapValue is the list already stored under this key, so the add alone updates the
            // map; the put stores the same list again.
            dataMapValue.add(id);
            dataMap.put(dataMapKey, dataMapValue);
        }
    }

    /**
     * 获取同一税制、组织、启用状态下除当前税年外的其他税年number
     *
     * @param taxationsysId                 税制id
     * @param orgId                         组织id
     * @param enableId                      启用状态
     * @param orgAndTaxationsysToTaxYearMap key:税制id-组织id-启用状态，value:税年number集合
     * @param taxYearNumber                 当前税年number，从结果中排除
     * @return 其他税年number
     */
    private List<String> processingOrgAndTaxdata(final String taxationsysId, final String orgId, final String enableId, final HashMap<String, List<String>> orgAndTaxationsysToTaxYearMap, final String taxYearNumber) {
        // Example: system "7", org "12" and enable "1" give the key "7-12-1". If that key maps to
        // ["TY01","TY02"] and the current number is "TY01", the result is ["TY02"].
        String orgAndTaxationsys = taxationsysId + "-" + orgId + "-" + enableId;
        List<String> taxYearTempList = new ArrayList<>();
        List<String> taxYearList = orgAndTaxationsysToTaxYearMap.get(orgAndTaxationsys);
        if (!ObjectUtils.isEmpty(taxYearList)) {
            // Copying keeps the shared map intact when the current number is removed. Only the
            // first equal entry is removed, and a missing key yields an empty list.
            taxYearTempList = new ArrayList<>(taxYearList);
            if (!ObjectUtils.isEmpty(taxYearList)) {
                taxYearTempList.remove(taxYearNumber);
            }
        }
        return taxYearTempList;
    }

}
