/*
 * Moves the entry rows of t_tctb_yhs_entry off the leaf items of an expired tax-rate table and
 * onto the one tax-rate table that is still current, then records a version snapshot for every
 * entry header it changed. beforeExecuteSqlWithResult calls update, which wraps sqlUpdate in a new
 * transaction. sqlUpdate first has checkDataAndGetNewTaxRates confirm that there is exactly one
 * old and one new rate table and that every listed old item name exists. It then walks each entry
 * row, and the old item's name decides the action: re-point the row to the same-named new item,
 * clip its dates at a cut-off, or clip it and add a successor row on the new item that YHS_MAP
 * names. setExpiry and getAndUpdateSamePeriodTaxRate do the clipping and the merging; the FIDs
 * they touch are gathered in a set and handed to recordYhsVersion at the end.
 */
package kd.taxc.tctb.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.taxc.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * @Description 印花税升级
 */

public class YhsEntityUpgradePlugin extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(YhsEntityUpgradePlugin.class);
    /**
     * Old leaf item names whose entries keep their dates and are only re-pointed to the new item
     * with the identical name. Exactly one such new item must exist, or sqlUpdate throws.
     */
    private static List<String> ID_REPLACE = new ArrayList<>();
    /**
     * Old item names whose entries are clipped at the cut-off and then followed by a successor row
     * on the new item named by YHS_MAP.
     */
    private static List<String> EXPIRE_ADD = new ArrayList<>();
    /**
     * Old item names whose entries are only clipped at the cut-off, with no successor row.
     */
    private static List<String> EXPIRE = new ArrayList<>();
    /**
     * Keys must match EXPIRE_ADD. The two construction contracts share one target, which
     * getAndUpdateSamePeriodTaxRate merges.
     */
    private static LinkedHashMap<String,String> YHS_MAP = new LinkedHashMap<>();
    /**
     * Period codes are compared with FPERIOD case-insensitively; the month code is written inline
     * where it is used.
     */
    private static final String SEASON = "season";
    private static final String HALFYEAR = "halfyear";
    private static final String YEAR = "year";

    static {
        // These strings are matched against FNAME values read for locale zh_CN, so a row matches
        // only when the resource resolves to the same text as the stored name.
        ID_REPLACE.add(ResManager.loadKDString("借款合同","YhsEntityUpgradePlugin_0","taxc-tctb-formplugin",new Object[0]));
        ID_REPLACE.add(ResManager.loadKDString("技术合同","YhsEntityUpgradePlugin_1","taxc-tctb-formplugin",new Object[0]));
        ID_REPLACE.add(ResManager.loadKDString("财产保险合同","YhsEntityUpgradePlugin_2","taxc-tctb-formplugin",new Object[0]));

        EXPIRE.add(ResManager.loadKDString("仓储保管合同","YhsEntityUpgradePlugin_3","taxc-tctb-formplugin",new Object[0]));
        EXPIRE.add(ResManager.loadKDString("产权转移书据","YhsEntityUpgradePlugin_4","taxc-tctb-formplugin",new Object[0]));
        EXPIRE.add(ResManager.loadKDString("营业账簿（其他账簿）","YhsEntityUpgradePlugin_5","taxc-tctb-formplugin",new Object[0]));
        EXPIRE.add(ResManager.loadKDString("权利、许可证照","YhsEntityUpgradePlugin_6","taxc-tctb-formplugin",new Object[0]));

        EXPIRE_ADD.add(ResManager.loadKDString("购销合同","YhsEntityUpgradePlugin_7","taxc-tctb-formplugin",new Object[0]));
        EXPIRE_ADD.add(ResManager.loadKDString("加工承揽合同","YhsEntityUpgradePlugin_8","taxc-tctb-formplugin",new Object[0]));
        EXPIRE_ADD.add(ResManager.loadKDString("建设工程勘察设计合同","YhsEntityUpgradePlugin_9","taxc-tctb-formplugin",new Object[0]));
        EXPIRE_ADD.add(ResManager.loadKDString("建筑安装工程承包合同","YhsEntityUpgradePlugin_10","taxc-tctb-formplugin",new Object[0]));
        EXPIRE_ADD.add(ResManager.loadKDString("货物运输合同","YhsEntityUpgradePlugin_11","taxc-tctb-formplugin",new Object[0]));
        EXPIRE_ADD.add(ResManager.loadKDString("财产租赁合同","YhsEntityUpgradePlugin_12","taxc-tctb-formplugin",new Object[0]));
        EXPIRE_ADD.add(ResManager.loadKDString("营业账簿（记载资金的账簿）","YhsEntityUpgradePlugin_13","taxc-tctb-formplugin",new Object[0]));

        YHS_MAP.put(ResManager.loadKDString("购销合同","YhsEntityUpgradePlugin_7","taxc-tctb-formplugin",new Object[0]),ResManager.loadKDString("买卖合同","YhsEntityUpgradePlugin_7","taxc-tctb-formplugin",new Object[0]));
        YHS_MAP.put(ResManager.loadKDString("加工承揽合同","YhsEntityUpgradePlugin_8","taxc-tctb-formplugin",new Object[0]),ResManager.loadKDString("承揽合同","YhsEntityUpgradePlugin_8","taxc-tctb-formplugin",new Object[0]));
        YHS_MAP.put(ResManager.loadKDString("建设工程勘察设计合同","YhsEntityUpgradePlugin_9","taxc-tctb-formplugin",new Object[0]),ResManager.loadKDString("建设工程合同","YhsEntityUpgradePlugin_9","taxc-tctb-formplugin",new Object[0]));
        YHS_MAP.put(ResManager.loadKDString("建筑安装工程承包合同","YhsEntityUpgradePlugin_10","taxc-tctb-formplugin",new Object[0]),ResManager.loadKDString("建设工程合同","YhsEntityUpgradePlugin_10","taxc-tctb-formplugin",new Object[0]));
        YHS_MAP.put(ResManager.loadKDString("货物运输合同","YhsEntityUpgradePlugin_11","taxc-tctb-formplugin",new Object[0]),ResManager.loadKDString("运输合同","YhsEntityUpgradePlugin_11","taxc-tctb-formplugin",new Object[0]));
        YHS_MAP.put(ResManager.loadKDString("财产租赁合同","YhsEntityUpgradePlugin_12","taxc-tctb-formplugin",new Object[0]),ResManager.loadKDString("租赁合同","YhsEntityUpgradePlugin_12","taxc-tctb-formplugin",new Object[0]));
        YHS_MAP.put(ResManager.loadKDString("营业账簿（记载资金的账簿）","YhsEntityUpgradePlugin_13","taxc-tctb-formplugin",new Object[0]),ResManager.loadKDString("营业账簿","YhsEntityUpgradePlugin_13","taxc-tctb-formplugin",new Object[0]));

    }

    protected IUpgradeService getService() {
        return this;
    }

    protected Log getLogger() {
        // 返回日志对象
        return LOGGER;
    }

    /**
     * All four parameters are ignored. Every Throwable from update is caught, so a result is
     * always returned: on failure success is false, the log gets currentData plus the generic
     * error text, and the error info gets currentData plus the full stack trace.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO,"DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        // Logs elapsed milliseconds whether the upgrade succeeded or not.
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S" , System.currentTimeMillis()-startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    public void update() {
        // Runs in its own transaction. Any exception from sqlUpdate, including the checks, is
        // logged, rolled back and rethrown, so the result reports the failure.
        try (TXHandle h = TX.requiresNew()) {
            try {
                sqlUpdate();
                addLog(INFO,"taxc-YhsEntityUpgradePlugin succ");
            } catch (Exception e) {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                addLog(ERROR,String.format("taxc-YhsEntityUpgradePlugin upgrade fail:：%S",exceptionStackTraceMessage));
                // Marking rollback before rethrowing means that closing the handle, which
                // try-with-resources does as the exception leaves, undoes every delete, update and
                // insert made so far.
                h.markRollback();
                throw e;
            }
        }
    }
    
    /**
     * Finds the old table as the single header whose FENDDATE is before the cut-off parameter, and
     * the new table as the single header ending after it or open-ended. It returns the new
     * header's FID. A header ending exactly on the parameter matches neither query.
     */
    private static Long checkDataAndGetNewTaxRates() {
        Object[] params = new Object[]{DateUtils.stringToDate("20220701","yyyyMMdd")};
        List<Map<String, Object>> tcsdTaxrates = DBUtils.query(" SELECT FID FROM t_tpo_tcsd_taxrate WHERE  FENDDATE < ? ;" , params);
        if (tcsdTaxrates == null || tcsdTaxrates.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("2022年6月30号过期的印花税税目数据不存在或者不唯一","YhsEntityUpgradePlugin_20","taxc-tctb-formplugin",new Object[0]));
        }
        Long fid = (Long) tcsdTaxrates.get(0).get("FID");
        // %S upper-cases the formatted text, which leaves a numeric id unchanged. Only leaf
        // entries with zh_CN names are read.
        String oldTaxEntrySql = String.format(" SELECT b.FNAME FNAME,a.FISLEAF FISLEAF FROM t_tpo_tcsd_taxrateentry a, t_tpo_tcsd_taxrateentry_l b WHERE a.FENTRYID = b.FENTRYID and  a.FID = %S and a.FISLEAF = '1'  and b.FLOCALEID = 'zh_CN' ; "
                ,fid);
        List<Map<String, Object>> oldTaxEntry = DBUtils.query(oldTaxEntrySql);
        // containsAll checks each name of each list, so one missing old item aborts the whole
        // upgrade before anything is written.
        List<String> oldNameList = oldTaxEntry.stream().map(m -> (String) m.get("FNAME")).distinct().collect(Collectors.toList());
        if (!oldNameList.containsAll(ID_REPLACE)) {
            throw new KDBizException(ResManager.loadKDString("需要id替换的旧税目不存在","YhsEntityUpgradePlugin_21","taxc-tctb-formplugin",new Object[0]));
        }
        if (!oldNameList.containsAll(EXPIRE_ADD)) {
            throw new KDBizException(ResManager.loadKDString("需要失效并新增的旧税目不存在","YhsEntityUpgradePlugin_22","taxc-tctb-formplugin",new Object[0]));
        }
        if (!oldNameList.containsAll(EXPIRE)) {
            throw new KDBizException(ResManager.loadKDString("需要失效的旧税目不存在","YhsEntityUpgradePlugin_23","taxc-tctb-formplugin",new Object[0]));
        }
        
        params = new Object[]{DateUtils.stringToDate("20220701","yyyyMMdd")};
        List<Map<String, Object>> newTpoTcsdTaxrates = DBUtils.query(" SELECT FID FROM t_tpo_tcsd_taxrate WHERE  FENDDATE > ? or FENDDATE is  null ;" , params);
        if (newTpoTcsdTaxrates == null || newTpoTcsdTaxrates.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("2022年6月30号之后的印花税税目数据不存在或者不唯一","YhsEntityUpgradePlugin_24","taxc-tctb-formplugin",new Object[0]));
        }
        return (Long) newTpoTcsdTaxrates.get(0).get("FID");
    }

    /**
     * Returns true only when the row's expiry is after lastDay, and then the row is either updated
     * or deleted; otherwise nothing is written. A year row is clipped to the last moment of the
     * year-end literal and every other period to the last moment of the cut-off literal. If the
     * effective date is not before that boundary, it is forced to the period's start literal. For
     * example, a season row that starts after the cut-off and expires later gets the season start
     * and the cut-off end. Callers pass only rows whose dates are non-null.
     */
    private static boolean setExpiry(Map<String, Object> yhsentity,Date lastDay) {
        Long fid = (Long) yhsentity.get("FID");
        Long fentryid = (Long) yhsentity.get("FENTRYID");
        String period = (String) yhsentity.get("FPERIOD");
        Long ftaxrateid = (Long) yhsentity.get("FTAXRATEID");
        Date effectivedate =  (Date) yhsentity.get("FEFFECTIVEDATE");
        Date expirydate =  (Date) yhsentity.get("FEXPIRYDATE");
        Object fisverify = yhsentity.get("FISVERIFY");
        boolean isNeedUpdate = expirydate.compareTo(lastDay) > 0;
        boolean matchPeriod = true;
        Date newEffectivedate = effectivedate;
        Date newExpirydate = expirydate;
        if (isNeedUpdate) {
            if (!YEAR.equalsIgnoreCase(period)) {
                //季 月 半年 失效日期修改成 2022/6/30
                newExpirydate = DateUtils.getLastDateOfDay(DateUtils.stringToDate("20220630","yyyyMMdd"));
                matchPeriod = effectivedate.compareTo(DateUtils.stringToDate("20220630","yyyyMMdd")) < 0;
            } else {
                //年 失效日期修改成 2021/12/31
                newExpirydate = DateUtils.getLastDateOfDay(DateUtils.stringToDate("20211231","yyyyMMdd"));
                matchPeriod = effectivedate.compareTo(DateUtils.stringToDate("20211231","yyyyMMdd")) < 0;
            }
        }
        //生效日期不符合要求，且失效日期大于6/30，强制修改生效日期
        if (isNeedUpdate && !matchPeriod) {
            if (HALFYEAR.equalsIgnoreCase(period)) {
                newEffectivedate = DateUtils.stringToDate("20220101","yyyyMMdd");
            } else if (SEASON.equalsIgnoreCase(period)) {
                newEffectivedate = DateUtils.stringToDate("20220401","yyyyMMdd");
            } else if (YEAR.equalsIgnoreCase(period)) {
                newEffectivedate = DateUtils.stringToDate("20210101","yyyyMMdd");
            } else if ("month".equalsIgnoreCase(period)) {
                newEffectivedate = DateUtils.stringToDate("20220601","yyyyMMdd");
            }
        }

        if (isNeedUpdate) {
            Object[] param = new Object[] {newEffectivedate, newExpirydate, fentryid}; 
            Object[] queryParam = new Object[] {ftaxrateid,fisverify,fid,fentryid}; 
            // The siblings are the other rows of the same FID that have the same rate item and
            // verify flag; the clipped range must not collide with them.
            List<Map<String, Object>> sameTaxEntryList = DBUtils.query(" SELECT FENTRYID,FEFFECTIVEDATE,FEXPIRYDATE FROM t_tctb_yhs_entry WHERE  FTAXRATEID = ?  AND FISVERIFY = ? AND FID = ? AND FENTRYID   <>  ?;" , queryParam);
            boolean hasCross = false;
            //循环校验调整后时间是否与该税目区间重叠
            if (CollectionUtils.isNotEmpty(sameTaxEntryList)) {
                for (Map<String, Object> objectMap : sameTaxEntryList) {
                    Date targetEffectiveDate = (Date) objectMap.get("FEFFECTIVEDATE");
                    Date targetExpiryDate = (Date) objectMap.get("FEXPIRYDATE");
                    // Two closed ranges overlap unless one ends before the other starts. A sibling
                    // that starts the day after the new expiry makes
                    // newExpirydate.before(targetEffectiveDate) true, so it does not count as a
                    // cross.
                    if (!(newEffectivedate.after(targetExpiryDate) ||
                            newExpirydate.before(targetEffectiveDate))) {
                        hasCross = true;
                    }
                }
            }
            if (!hasCross) {
                List<Object[]> parmList = new ArrayList<>(1);
                parmList.add(param);
                DBUtils.executeBatch("UPDATE t_tctb_yhs_entry SET FEFFECTIVEDATE = ? , FEXPIRYDATE = ? WHERE FENTRYID = ? ; ", parmList);
            } else {
                DBUtils.execute(String.format("DELETE FROM  t_tctb_yhs_entry WHERE FENTRYID = %S ;"
                        , fentryid));
            }
            return true;
        }
        return false;
    }

    /**
     * Rows already on a new item, or already ending by the cut-off day, are skipped. That covers
     * every row this method re-points, clips or inserts, so a second run leaves them alone.
     */
    public static void sqlUpdate() {
        Long newTaxRateId = checkDataAndGetNewTaxRates();
        Object[] params = new Object[]{newTaxRateId};
        List<Map<String, Object>> newTaxEntryList = DBUtils.query(" SELECT a.FID FID,a.FENTRYID FENTRYID,a.FNUMBER FNUMBER,b.FNAME FNAME FROM t_tpo_tcsd_taxrateentry a,t_tpo_tcsd_taxrateentry_l b WHERE  a.FENTRYID = b.FENTRYID and b.FLOCALEID = 'zh_CN'  and  a.FID  = ? and a.FISLEAF = '1' ;" , params);
        // These ids let the loop skip rows that already point at the new table, including
        // successor rows inserted earlier in this run.
        List<Long> newTaxEntryIds = newTaxEntryList.stream().map(m -> (Long) m.get("FENTRYID")).collect(Collectors.toList());
        // lastDay is the start of the cut-off day; isExpiry compares the start of each expiry day
        // against it.
        Date lastDay = DateUtils.stringToDate("20220630","yyyyMMdd");

        // The inner join to zh_CN names means only entries whose FTAXRATEID has such a name row
        // are visited.
        List<Map<String, Object>> yhsentityList = DBUtils.query(" SELECT a.FID FID ,a.FENTRYID FENTRYID,a.FSEQ FSEQ,a.FPERIOD FPERIOD,a.FHDRATE FHDRATE,a.FTAXRATEID FTAXRATEID,a.FEFFECTIVEDATE FEFFECTIVEDATE,a.FEXPIRYDATE FEXPIRYDATE,a.FISVERIFY FISVERIFY,b.FNAME FNAME from  t_tctb_yhs_entry a, t_tpo_tcsd_taxrateentry_l b WHERE  a.FTAXRATEID = b.FENTRYID and b.FLOCALEID ='zh_CN';" );

        HashMap<Long, Integer> idSeqMap = new HashMap<>();
        HashSet<Long> fidSet = new HashSet<>();


        for (Map<String, Object> yhsentity : yhsentityList) {
            boolean isUpdate = false;
            Long fid = (Long) yhsentity.get("FID");
            Long fentryid = (Long) yhsentity.get("FENTRYID");

            // Each row is read again by FENTRYID because an earlier iteration may have deleted it
            // (setExpiry overlap, duplicate removal) or changed it. A row that no longer exists is
            // skipped.
            List<Map<String, Object>> yhsentityListByFentryId = DBUtils.query(String.format("  SELECT TOP 1,0 a.FID FID ,a.FENTRYID FENTRYID,a.FSEQ FSEQ,a.FPERIOD FPERIOD,a.FHDRATE FHDRATE,a.FTAXRATEID FTAXRATEID,a.FEFFECTIVEDATE FEFFECTIVEDATE,a.FEXPIRYDATE FEXPIRYDATE,a.FISVERIFY FISVERIFY,b.FNAME FNAME from  t_tctb_yhs_entry a, t_tpo_tcsd_taxrateentry_l b WHERE  a.FTAXRATEID = b.FENTRYID and b.FLOCALEID ='zh_CN' and a.FENTRYID = %S; ", fentryid));
            if (CollectionUtils.isEmpty(yhsentityListByFentryId)) {
                continue;
            }
            yhsentity = yhsentityListByFentryId.get(0);
            String period = (String) yhsentity.get("FPERIOD");
            Object fhdrate = yhsentity.get("FHDRATE");
            Long ftaxrateid = (Long) yhsentity.get("FTAXRATEID");
            Date effectivedate =  (Date) yhsentity.get("FEFFECTIVEDATE");
            Date expirydate =  (Date) yhsentity.get("FEXPIRYDATE");
            Object fisverify = yhsentity.get("FISVERIFY");
            String taxRateName = (String) yhsentity.get("FNAME");
            // Counts each FID's rows in the initial snapshot once. This happens before the skip
            // checks so the count covers every row, and the count is the base for new FSEQ values.
            // For an FID with 5 rows, the first successor gets FSEQ 6 and the next gets 7.
            if (!idSeqMap.containsKey(fid)) {
                List<Map<String, Object>> collect = yhsentityList.stream().filter(m -> fid.compareTo((Long) m.get("FID")) == 0).collect(Collectors.toList());
                idSeqMap.put(fid,collect.size());
            }
            if (newTaxEntryIds.contains(ftaxrateid)) {
                continue;
            }
            if (isExpiry(expirydate,lastDay)) {
                continue;
            }
            // A row missing its rate item or a date, or whose effective date is not before its
            // expiry, is deleted outright and its FID is marked changed.
            if (ftaxrateid == null || effectivedate == null || expirydate == null ||
                    effectivedate.compareTo(expirydate) >= 0) {
                DBUtils.execute(String.format("DELETE FROM  t_tctb_yhs_entry WHERE FENTRYID = %S ;",fentryid));
                isUpdate = true;
                fidSet.add(fid);
            } else {
                //月，半年 直接过期
                if ("month".equalsIgnoreCase(period) || HALFYEAR.equalsIgnoreCase(period) ) {
                    isUpdate = setExpiry(yhsentity,lastDay);
                    if (isUpdate) {
                        fidSet.add(fid);
                    }
                    continue;
                }
                //id替换
                if (ID_REPLACE.contains(taxRateName)) {
                    // The new item must have the same name ignoring case. Zero or several matches
                    // throw, and update rolls the whole run back.
                    List<Map<String, Object>> newTaxRate = newTaxEntryList.stream().filter(m -> taxRateName.equalsIgnoreCase((String) m.get("FNAME")) ).collect(Collectors.toList());
                    if (newTaxRate.size() == 1) {
                        DBUtils.execute(String.format("UPDATE t_tctb_yhs_entry SET FTAXRATEID =  %S WHERE FENTRYID = %S ;"
                                , newTaxRate.get(0).get("FENTRYID") , fentryid));
                        isUpdate = true;
                    } else {
                        throw new KDBizException(ResManager.loadKDString("id替换，新的税目表不唯一","YhsEntityUpgradePlugin_25","taxc-tctb-formplugin",new Object[0]));
                    }
                } else if (EXPIRE.contains(taxRateName)) { // 过期
                    isUpdate = setExpiry(yhsentity,lastDay);
                } else if (EXPIRE_ADD.contains(taxRateName)) { //失效增加
                    // A successor is considered only when setExpiry changed the row. That includes
                    // the case where it deleted the row for overlapping, which also returns true.
                    boolean setExpiry = setExpiry(yhsentity,lastDay);
                    if (setExpiry) { 
                        isUpdate = true;
                        // YHS_MAP turns the old item name into the name of the new item that the
                        // successor row points at.
                        List<Map<String, Object>> newTaxRate = newTaxEntryList.stream().filter(m -> YHS_MAP.get(taxRateName).equalsIgnoreCase((String) m.get("FNAME")) ).collect(Collectors.toList());
                        if (newTaxRate.size() != 1) {
                            throw new KDBizException(ResManager.loadKDString("新增新税目，新的税目表不唯一","YhsEntityUpgradePlugin_26","taxc-tctb-formplugin",new Object[0]));
                        }
                        Long newTaxrateid = (Long) newTaxRate.get(0).get("FENTRYID");
                        String newTaxRateName = (String) newTaxRate.get(0).get("FNAME");

                        // The original expiry is passed, not the clipped one, so a successor or
                        // merged row keeps the old row's end date.
                        ImmutablePair<List<Map<String, Object>>, Boolean> updateSamePeriodTaxRate = getAndUpdateSamePeriodTaxRate(fid, newTaxrateid, expirydate, newTaxRateName, isUpdate, fisverify);
                        List<Map<String, Object>> collect = updateSamePeriodTaxRate.left;
                        isUpdate = updateSamePeriodTaxRate.right;
                        // A successor is inserted only when the FID has no row yet on that new
                        // item with the same verify flag.
                        if (CollectionUtils.isEmpty(collect)) {
                            String insertSql = " INSERT INTO t_tctb_yhs_entry(FID,FENTRYID,FSEQ,FPERIOD,FHDRATE,FTAXRATEID,FEFFECTIVEDATE,FEXPIRYDATE,FISVERIFY) values (?,?,?,?,?,?,?,?,?) ;";
                            // Season successors start right after the cut-off, and year successors
                            // at the start of the year after the year-end literal. Any other
                            // period keeps the old row's effective date.
                            if (SEASON.equalsIgnoreCase(period)) {
                                effectivedate = DateUtils.stringToDate("20220701","yyyyMMdd");
                            } else if (YEAR.equalsIgnoreCase(period)) {
                                effectivedate = DateUtils.stringToDate("20220101","yyyyMMdd");
                            }
                            // Incrementing the stored count keeps successive inserts for one FID
                            // on distinct FSEQ values.
                            Integer nextSeq = idSeqMap.get(fid) + 1;
                            idSeqMap.put(fid, nextSeq);
                            List<Object[]> parmList = new ArrayList<>(1);
                            Object[] param = new Object[] {fid, DBUtils.getLongId("t_tctb_yhs_entry"), nextSeq, period
                                    , fhdrate ,newTaxrateid, effectivedate, expirydate, fisverify};

                            parmList.add(param);
                            DBUtils.executeBatch(insertSql ,  parmList);
                        }
                    }
                }

                if (isUpdate) {
                    fidSet.add(fid);
                }
            }

        }

        recordYhsVersion(fidSet);
    }

    /**
     * Reads the FID's rows fresh and keeps those on newTaxrateid whose verify flag has the same
     * toString. The first one is kept and the rest are deleted, and for the merged target the kept
     * row's expiry may be extended. The returned list is the matching rows before deletion, and
     * the caller only tests whether it is empty. The Boolean comes back true if anything was
     * deleted or extended, or if it was already true.
     */
    private static ImmutablePair<List<Map<String, Object>>, Boolean> getAndUpdateSamePeriodTaxRate(Long fid, Long newTaxrateid, Date expirydate, String newTaxRateName, Boolean isUpdate, Object fisverify) {
        List<Map<String, Object>> yhsentityListByFid = DBUtils.query(String.format(" SELECT a.FID FID ,a.FENTRYID FENTRYID,a.FSEQ FSEQ,a.FPERIOD FPERIOD,a.FHDRATE FHDRATE,a.FTAXRATEID FTAXRATEID,a.FEFFECTIVEDATE FEFFECTIVEDATE,a.FEXPIRYDATE FEXPIRYDATE,a.FISVERIFY FISVERIFY,b.FNAME FNAME from  t_tctb_yhs_entry a, t_tpo_tcsd_taxrateentry_l b WHERE  a.FTAXRATEID = b.FENTRYID and b.FLOCALEID ='zh_CN' and a.FID = %S; ", fid));
        List<Map<String, Object>> collect = yhsentityListByFid.stream().filter(m -> {
            Long localTaxrateid = (Long) m.get("FTAXRATEID");
            Object localIsverify = m.get("FISVERIFY");
            return newTaxrateid.compareTo(localTaxrateid) == 0 && localIsverify.toString().equals(fisverify.toString());
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return ImmutablePair.of(collect, isUpdate);
        }

        if (collect.size() > 1) {
            // The query has no ORDER BY, so the row that survives is whichever the database
            // returns first.
            List<Map<String, Object>> maps = collect.subList(1, collect.size());
            List<Long> fids = maps.stream().map(m -> (Long) m.get("FENTRYID")).collect(Collectors.toList());
            String entryIdsStr = StringUtils.join(fids.toArray(), ",");
            DBUtils.execute(String.format(" DELETE FROM  t_tctb_yhs_entry WHERE FENTRYID IN ( %S ) ;", entryIdsStr));
            isUpdate = true;
        }

        // When two old rows map to this shared target, the surviving row is stretched to the later
        // of the two expiries. For example, a row ending before the incoming expiry gets that
        // expiry.
        if (newTaxRateName.equalsIgnoreCase(ResManager.loadKDString("建设工程合同","YhsEntityUpgradePlugin_16","taxc-tctb-formplugin",new Object[0]))) {
            Date localExpiryDate = (Date) collect.get(0).get("FEXPIRYDATE");
            if (localExpiryDate.compareTo(expirydate) < 0) {
                Object[] param = new Object[] {expirydate, collect.get(0).get("FENTRYID")};
                List<Object[]> parmList = new ArrayList<>(1);
                parmList.add(param);
                DBUtils.executeBatch("UPDATE t_tctb_yhs_entry SET FEXPIRYDATE = ? WHERE FENTRYID = ? ; ", parmList);
                isUpdate = true;
            }
        }
        return ImmutablePair.of(collect, isUpdate);
    }

    /**
     * For each changed FID that has exactly one t_tctb_tax_main row, inserts a version header for
     * its org with the modifier fixed at 1. It then copies every current entry of that FID under
     * the header, keeping each FSEQ. FIDs with zero or several main rows get no snapshot.
     */
    private static void recordYhsVersion(HashSet<Long> fidSet) {
        String insertYhsSql = " INSERT INTO t_tctb_tax_ver_yhs(FID,FMODIFYDATE,FORG,FTAXTYPE,FMODIFIER,FVER) values (?,?,?,?,?,?) ;";
        String insertYhsEntitySql =  " INSERT INTO t_tctb_tax_ver_yhs_e(FID,FENTRYID,FSEQ,FTAXRATEID,FPERIOD,FISVERIFY,FHDRATE,FEFFECTIVEDATE,FEXPIRYDATE,FENDDATE,FSTARTDATE) values (?,?,?,?,?,?,?,?,?,?,?) ;";
        for (Long fid : fidSet) {
            List<Map<String, Object>> taxMains = DBUtils.query(String.format(" SELECT FID ,FORGID from  t_tctb_tax_main  WHERE  FID = %S ;", fid));
            if (taxMains.size() == 1) {
                Long orgId = (Long) taxMains.get(0).get("FORGID");
                List<Map<String, Object>> yhsVer = DBUtils.query(String.format(" SELECT TOP 1,0 FORG ,FVER from  t_tctb_tax_ver_yhs  WHERE  FORG = %S  ORDER BY FVER DESC;", orgId));
                // The next version is the org's highest FVER plus one; for example, 3 becomes 4.
                // An org without a version yet starts at 1.
                Long ver = yhsVer.isEmpty() ? 1L : (Long) yhsVer.get(0).get("FVER") + 1L;

                List<Object[]> parmList = new ArrayList<>(1);
                // The new header id links every snapshot entry row written below.
                long taxVerYhsId = DBUtils.getLongId("t_tctb_tax_ver_yhs");
                Object[] param = new Object[]{taxVerYhsId, new Date(), orgId, "yhs", 1L, ver};
                parmList.add(param);
                DBUtils.executeBatch(insertYhsSql, parmList);

                List<Map<String, Object>> yhsentityListByFid = DBUtils.query(String.format(" SELECT  FID , FENTRYID, FSEQ, FPERIOD, FHDRATE, FTAXRATEID, FEFFECTIVEDATE, FEXPIRYDATE, FISVERIFY from  t_tctb_yhs_entry  WHERE FID =  %S ORDER BY  FSEQ DESC ;", fid));
                List<Object[]> entityParmList = new ArrayList<>(2);
                for (Map<String, Object> yhsentity : yhsentityListByFid) {
                    Object[] entityParam = new Object[]{taxVerYhsId, DBUtils.getLongId("t_tctb_tax_ver_yhs_e"), yhsentity.get("FSEQ")
                            , yhsentity.get("FTAXRATEID"), yhsentity.get("FPERIOD")
                            , yhsentity.get("FISVERIFY"), yhsentity.get("FHDRATE"), yhsentity.get("FEFFECTIVEDATE")
                            , yhsentity.get("FEXPIRYDATE"), yhsentity.get("FENDDATE") , yhsentity.get("FSTARTDATE")};
                    entityParmList.add(entityParam);
                }
                // An FID whose entries were all deleted still gets a header row but no entry rows.
                if (!yhsentityListByFid.isEmpty()) {
                    DBUtils.executeBatch(insertYhsEntitySql, entityParmList);
                }
            }
        }
    }

    /**
     * A null expiry counts as not expired, so such a row reaches the null check in sqlUpdate and
     * is deleted there. Any time on the cut-off day truncates to the start of that day, equals
     * lastDay, and counts as expired.
     */
    private static boolean isExpiry(Date expirydate ,Date lastDay) { 
        return expirydate != null && DateUtils.getDayFirst(expirydate).compareTo(lastDay) <= 0;
    }

}
