/*
 * Checks a start month picked in a popup for a change to an organisation's tax category settings,
 * then, once the user confirms, writes the new values into the form two views up. click reads the
 * org id, type, and the old and new settings from the popup's custom params. It rejects the month
 * if it is empty, if declared data exists between it and now, if it precedes the latest change, if
 * it clashes with a recorded change in the same quarter, or if a quarterly-filing general taxpayer
 * picks a non-first month. On success it stores the period in those params and serializes them
 * into the confirm box. confirmCallBack reads them back to update the grandparent model.
 */
package kd.taxc.tctb.formplugin.org;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.common.constant.TaxConstant;
import kd.taxc.common.db.table.YbnsrService;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.upgradeservice.UpgradeUtil;

public class TaxCategoryChoosePeriodPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(TaxCategoryChoosePeriodPlugin.class);
    /**
     * Serves both as the OK button key and as the confirm callback id, which is how
     * confirmCallBack recognises the dialog opened by click.
     */
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A missing or blank org id or type becomes an empty string rather than null before it
            // reaches the declared-data query.
            String orgId = StringUtils.isNotBlank(customParams.get("orgid")) ?
                    customParams.get("orgid").toString() : "";
            String orgType = StringUtils.isNotBlank(customParams.get("type")) ?
                    customParams.get("type").toString() : "";
            Date period = (Date) this.getModel().getValue("period");
            // 选择月份 - 不能为空
            if (null == period) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择起始月份。", "TaxCategoryChoosePeriodPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // 选择月份 - 不能有已申报数据
            Date now = new Date();
            Date startDate, endDate;
            // Whichever of the chosen month and now is earlier becomes the start, so past and
            // future picks both check the span between them. For example, a period two months
            // ahead gives the first day of the current month through the last day of that later
            // month.
            if (period.getTime() >= now.getTime()) {
                startDate = now;
                endDate = period;
            } else {
                startDate = period;
                endDate = now;
            }
            Map<String, Object> extraParams = new HashMap<>(16);
            // Only records whose declare status is "declared" count; any single match found in the
            // range blocks the change.
            extraParams.put("declarestatus", "declared");
            DynamicObject object = YbnsrService.queryYbnsrDateRange(orgId, orgType,
                    DateUtils.format(DateUtils.getFirstDateOfMonth(startDate)),
                    DateUtils.format(DateUtils.getLastDateOfMonth(endDate)), 0, extraParams);
            if (null != object) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选属期存在已申报数据，请重新选择。", "TaxCategoryChoosePeriodPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // 选择月份 - 不能早于上一次变更时间
            Map<String, Object> sorted = UpgradeUtil.getSortedDynamicObject(customParams);
            DynamicObject lastChange = (DynamicObject) sorted.get("sorted");
            // Compared against the untruncated period, before it is moved to the first day of its
            // month.
            if (period.before(lastChange.getDate("taxstartdate"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选日期不能早于上一次变更时间，请重新选择。", "TaxCategoryChoosePeriodPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // 选择月份 - 同一个季度内最多存在一条变更记录
            List<Date> sortedDateList = (List<Date>) sorted.get("sortedTime");
            // The last day of the month before the chosen one; it also comes from the untruncated
            // period and travels in the params as lastDeadLine.
            Date lastDeadLine = DateUtils.getLastDateOfMonth(DateUtils.addMonth(period, -1));
            // From here on, period is the first day of its month, so the quarter check, the month
            // test and the stored value all use that day.
            period = DateUtils.getFirstDateOfMonth(period);
            boolean flag = false;
            // Each recorded change date blocks the pick when getMonthDiff returns 0. A date in a
            // quarter's first month (1, 4, 7, 10) also blocks at a diff of 1 or 2, and one in a
            // second month (2, 5, 8, 11) only at 1. A date in a third month blocks only on the
            // same month, so the diffs never cross a quarter boundary.
            for (Date date : sortedDateList) {
                int month = DateUtils.getMonthOfDate(date);
                int temp = DateUtils.getMonthDiff(period, date);
                if (temp == 0) {
                    flag = true;
                    break;
                } else if (1 == month || 4 == month || 7 == month || 10 == month) {
                    if (temp == 1 || temp == 2) {
                        flag = true;
                        break;
                    }
                } else if (2 == month || 5 == month || 8 == month || 11 == month) {
                    if (temp == 1) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                this.getView().showErrorNotification(ResManager.loadKDString("该季度内已存在变更记录，请重新选择。", "TaxCategoryChoosePeriodPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            //一般纳税人按季申报的变更起始月份应为季度的第一个月，若所选不是，则拦截
            String deadLine = Objects.isNull(customParams.get("deadline")) ? null : (String) customParams.get("deadline");//所属期限
            String taxPayerType = Objects.isNull(customParams.get("taxpayertype")) ? null : (String) customParams.get("taxpayertype");//纳税人标识
            if ("ybnsr".equalsIgnoreCase(taxPayerType) && "ajsb".equalsIgnoreCase(deadLine)) {//一般纳税人且为按季申报
                boolean firstMonthFlag = true;
                // Months 1, 4, 7 and 10 pass. Any other month, say 5, leaves firstMonthFlag true
                // and stops the change.
                int firstMonth = DateUtils.getMonthOfDate(period);
                if (1 == firstMonth || 4 == firstMonth || 7 == firstMonth || 10 == firstMonth) {
                    firstMonthFlag = false;
                }
                if (firstMonthFlag) {
                    this.getView().showErrorNotification(ResManager.loadKDString("一般纳税人按季申报的变更起始月份应为季度的第一个月，请重新选择。", "TaxCategoryChoosePeriodPlugin_4", "taxc-tctb-formplugin", new Object[0]));
                    return;
                }
            }
            // Both values ride along in the JSON custom value of the confirm box, which is the
            // only state confirmCallBack receives.
            customParams.put("lastDeadLine", lastDeadLine);
            customParams.put("period", period);

            StringBuilder message = new StringBuilder();
            //确认框提示语
            if (!StringUtils.equals(customParams.get("originalFarmDeductValue").toString(), customParams.get("farmdeducttype").toString())) {
                String periodStr = DateUtils.format(period, "yyyy-MM");
                // Each value is turned into a display label through the tax type card map; an
                // unmapped value appends as the text "null".
                String origTxpyType = getFieldStringByParam(customParams, "originalTaxpayerTypeValue");
                String origDdl = getFieldStringByParam(customParams, "originalDeadlineValue");
                String origFaDeType = getFieldStringByParam(customParams, "originalFarmDeductValue");

                String txpyType = getFieldStringByParam(customParams, "taxpayertype");
                String ddl = getFieldStringByParam(customParams, "deadline");
                String faDeType = getFieldStringByParam(customParams, "farmdeducttype");
                message.append(ResManager.loadKDString("从[", "TaxCategoryChoosePeriodPlugin_5", "taxc-tctb-formplugin", new Object[0])).append(periodStr).append(ResManager.loadKDString("]起，[", "TaxCategoryChoosePeriodPlugin_6", "taxc-tctb-formplugin", new Object[0])).append(origTxpyType).append("] [").
                        append(origDdl).append("] [").append(origFaDeType).append(ResManager.loadKDString("]  变更为  ", "TaxCategoryChoosePeriodPlugin_7", "taxc-tctb-formplugin", new Object[0])).append('[').append(txpyType).append("] [").append(ddl).append("] [").append(faDeType).append("]").
                        append(ResManager.loadKDString("？ 若确认，请重新配置取数规则", "TaxCategoryChoosePeriodPlugin_8", "taxc-tctb-formplugin", new Object[0]));
            } else if (StringUtils.equals(customParams.get("originalTaxpayerTypeValue").toString(), customParams.get("taxpayertype").toString())) {//纳税人类型未发生变更
                // This branch shows the new taxpayer type, which equals the old one here, next to
                // the old deadline, then the new deadline, without the reconfigure note.
                message.append(ResManager.loadKDString("从[", "TaxCategoryChoosePeriodPlugin_5", "taxc-tctb-formplugin", new Object[0])).append(DateUtils.format(period, "yyyy-MM")).append(ResManager.loadKDString("]起，[", "TaxCategoryChoosePeriodPlugin_6", "taxc-tctb-formplugin", new Object[0])).
                        append(TaxConstant.getTaxTypeCardMap().get(customParams.get("taxpayertype"))).append("] [").append(TaxConstant.getTaxTypeCardMap().get(customParams.get("originalDeadlineValue"))).append(ResManager.loadKDString("]变更为", "TaxCategoryChoosePeriodPlugin_9", "taxc-tctb-formplugin", new Object[0])).
                        append('[').append(TaxConstant.getTaxTypeCardMap().get(customParams.get("deadline"))).append(']').append('？');
            } else {//变更日期选择确认框
                message.append(ResManager.loadKDString("从[", "TaxCategoryChoosePeriodPlugin_5", "taxc-tctb-formplugin", new Object[0])).append(DateUtils.format(period, "yyyy-MM")).append(ResManager.loadKDString("]起，[", "TaxCategoryChoosePeriodPlugin_6", "taxc-tctb-formplugin", new Object[0])).
                        append(TaxConstant.getTaxTypeCardMap().get(customParams.get("originalTaxpayerTypeValue"))).append("] [").append(TaxConstant.getTaxTypeCardMap().get(customParams.get("originalDeadlineValue"))).append(ResManager.loadKDString("]变更为", "TaxCategoryChoosePeriodPlugin_9", "taxc-tctb-formplugin", new Object[0])).
                        append('[').append(TaxConstant.getTaxTypeCardMap().get(customParams.get("taxpayertype"))).append("] [").append(TaxConstant.getTaxTypeCardMap().get(customParams.get("deadline"))).append(']').
                        append(ResManager.loadKDString("？ 若确认，请重新配置取数规则", "TaxCategoryChoosePeriodPlugin_8", "taxc-tctb-formplugin", new Object[0]));
            }
            // The params are passed as JSON so the callback can rebuild them without reading this
            // popup's state.
            showConfirmTips(BTNOK, message.toString(), SerializationUtils.toJsonString(customParams));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (BTNOK.equals(messageBoxClosedEvent.getCallBackId())) {
            // Any other result, such as Cancel, leaves every view open and unchanged.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                String customValue = messageBoxClosedEvent.getCustomVaule();
                // Values come back as deserialized JSON, so period is no longer a Date and must be
                // parsed from its string form below.
                Map<String, Object> customs = SerializationUtils.fromJsonString(customValue, Map.class);
                // The form to update is the grandparent, the view that opened the view which
                // opened this popup.
                IDataModel mainModel = this.getView().getParentView().getParentView().getModel();
                // The trailing 0 writes each field into row 0 of its entry rather than the form
                // header.
                mainModel.setValue("levytype", customs.get("levytype"), 0);
                mainModel.setValue("deadline", customs.get("deadline"), 0);
                mainModel.setValue("taxpayertype", customs.get("taxpayertype"), 0);
                mainModel.setValue("enable", customs.get("enable"), 0);
                mainModel.setValue("farmdeducttype", customs.get("farmdeducttype"), 0);
                mainModel.setValue("qsyfdate", DateUtils.format(DateUtils.stringToDate(customs.get("period").toString(), "yyyy-MM-dd HH:mm:ss")));
                // This popup closes first and its parent second, then the grandparent is marked
                // changed and refreshed.
                this.getView().close();
                this.getView().getParentView().close();
                // Flags the main model as modified, because values set from code alone may not
                // otherwise count as user edits.
                mainModel.setDataChanged(true);
                this.getView().getParentView().getParentView().updateView();
                // Sends the queued actions to the parent and grandparent views so the close and
                // refresh take effect there.
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            }
        }
    }

    private void showConfirmTips(String itemKey, String message, String customValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Maps the Cancel and Yes results to custom button captions; confirmCallBack acts only on
        // Yes.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxCategoryChoosePeriodPlugin_10", "taxc-tctb-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxCategoryChoosePeriodPlugin_11", "taxc-tctb-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(message, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, customValue);
    }

    private String getFieldStringByParam(Map<String, Object> customParams, String key) {
        // Returns null when the key is missing or its value has no entry in the map.
        Map<String, String> taxTypeCardMap = TaxConstant.getTaxTypeCardMap();
        return taxTypeCardMap.get(customParams.get(key));
    }
}
