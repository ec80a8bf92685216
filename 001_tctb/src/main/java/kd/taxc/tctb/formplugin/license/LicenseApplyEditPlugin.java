/*
 * Drives the tax license application bill. On a new bill, it creates one entry row per license
 * record whose ids and group are passed in by the opener, and it fills each row's organization,
 * unified social credit code, apply status, group and license id. On load, it refreshes each row's
 * credit code from the current organization data. Submit and audit are first cancelled to show a
 * confirmation summarizing the authorize and cancel requests. A Yes answer re-invokes the same
 * operation with an "afterconfirm" variable, so the second run is let through.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseApplyBusiness;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;

public class LicenseApplyEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.initEntries();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        this.innerLoadData();
        // The setValue calls in innerLoadData would otherwise mark the freshly loaded bill as
        // modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        if ("submit".equalsIgnoreCase(operationKey) || "audit".equalsIgnoreCase(operationKey)) {
            // Only the boolean result of tryGetVariableValue is checked. confirmCallBack sets this
            // variable before re-invoking, so the confirmed run is not stopped a second time, and
            // the first run is cancelled while the dialog is open.
            boolean isAfterConfirm = operate.getOption().tryGetVariableValue("afterconfirm", new RefObject<>());
            if (!isAfterConfirm) {
                this.showConfirms(operationKey);
                args.setCancel(true);
                return;
            }
        }
    }

    protected void showConfirms(String operationKey) {
        // The operation key doubles as the callback id, which is how confirmCallBack tells submit
        // from audit.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operationKey, this);
        this.getView().showConfirm(this.getConfirmMsg(operationKey), "",
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        // Cancel or closing the dialog does nothing, leaving the original operation cancelled.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if ("submit".equalsIgnoreCase(e.getCallBackId()) && isOK) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation("submit", operateOption);
        } else if ("audit".equalsIgnoreCase(e.getCallBackId()) && isOK) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation("audit", operateOption);
        }
    }

    protected void innerLoadData() {
        // All organization ids are collected first so that getOrgMap is called once, not once per
        // row. Row i in the collection matches model row i, which is passed as setValue's row
        // index.
        final DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        final List<Long> orgIds = entries.stream().map(v -> v.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
        final Map<Long, DynamicObject> orgMap = TaxcLicenseApplyBusiness.getOrgMap(orgIds);

        int size = entries.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entries.get(i);
            Long orgId = entry.getDynamicObject("org").getLong("id");
            this.getModel().setValue("unifiedsocialcode", orgMap.get(orgId).getString("unifiedsocialcode"), i);
        }
    }

    protected void initEntries() {
        final FormShowParameter showParameter = this.getView().getFormShowParameter();
        final List<Long> ids = (List<Long>) showParameter.getCustomParam("ids");
        final String groupid = (String) showParameter.getCustomParam("groupid");
        // Both the license ids and a group id are required. Otherwise the bill stays without
        // entries and only a message is shown. groupid must parse as a long.
        if (ObjectUtils.isEmpty(ids) || StringUtils.isEmpty(groupid)) {
            this.getView().showMessage(ResManager.loadKDString("初始化分录失败，请检查数据", "LicenseApplyEditPlugin_0", "taxc-tctb-formplugin"));
            return;
        }

        final DynamicObject group = TaxcLicenseBusiness.queryTaxLicenseGroupById(Long.parseLong(groupid));
        final DynamicObject[] coll = TaxcLicenseBusiness.queryTaxLicenseByIds(ids);

        final List<Long> orgIds = Stream.of(coll).map(v -> v.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
        final Map<Long, DynamicObject> orgMap = TaxcLicenseApplyBusiness.getOrgMap(orgIds);

        // Each returned row index is also used as a position in coll, pairing new row 0 with the
        // first license, row 1 with the second, and so on.
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow("entryentity", coll.length);
        for (int index : newEntryRow) {
            DynamicObject entry = coll[index];

            Long orgId = entry.getDynamicObject("orgid").getLong("id");

            this.getModel().setValue("org", entry.getDynamicObject("orgid"), index);
            this.getModel().setValue("unifiedsocialcode", orgMap.get(orgId).getString("unifiedsocialcode"), index);
            // getApplyStatus maps license status "B" to "B" and everything else to "A".
            this.getModel().setValue("applystatus", getApplyStatus(entry.getString("licensestatus")), index);
            this.getModel().setValue("group", group, index);
            this.getModel().setValue("licenseid", entry.getLong("id"), index);
        }
    }

    protected String getConfirmMsg(String operationKey) {
        DynamicObject obj = this.getModel().getDataEntity(true);
        //申请状态A 申请授权、B 申请注销、C 未申请
        final Map<String, List<DynamicObject>> groupMap = obj.getDynamicObjectCollection("entryentity")
                .stream().collect(Collectors.groupingBy(entry -> entry.getString("applystatus")));
        final List<DynamicObject> applyList = groupMap.getOrDefault("A", new ArrayList<>(1));
        final List<DynamicObject> cancelList = groupMap.getOrDefault("B", new ArrayList<>(1));

        StringBuilder msg = new StringBuilder();
        if (applyList.size() > 0) {
            msg.append(String.format(ResManager.loadKDString("审批申请单中有%s个组织申请授权，授权后将无法修改统一社会信用代码，请确保统一社会信用代码的准确性。", "LicenseApplyEditPlugin_1", "taxc-tctb-formplugin"), applyList.size()));
        }
        if (cancelList.size() > 0) {
            if (msg.length() > 0) {
                msg.append("\\r\\n");
            }
            msg.append(String.format(ResManager.loadKDString("审批申请单中有%s个组织申请注销，注销后将导致无法使用税务云的所有功能，且无法恢复，", "LicenseApplyEditPlugin_2", "taxc-tctb-formplugin", cancelList.size())));
        }

        // The closing question depends on the operation: one wording asks to confirm submitting,
        // the other asks to confirm approving in audit.
        if ("submit".equalsIgnoreCase(operationKey)) {
            msg.append(ResManager.loadKDString("确定要提交吗？", "LicenseApplyEditPlugin_3", "taxc-tctb-formplugin"));
        } else if ("audit".equalsIgnoreCase(operationKey)) {
            msg.append(ResManager.loadKDString("确定要审核通过吗？", "LicenseApplyEditPlugin_4", "taxc-tctb-formplugin"));
        }

        return msg.toString();
    }

    /**
     * Any status other than "B", including null, yields "A" (apply for authorization). So a new
     * bill's row is a cancel request only for a license whose status is "B".
     */
    public static String getApplyStatus(String licensestatus) {
        String applystatus = "A";
        if ("A".equals(licensestatus)) {
            applystatus = "A";
        } else if ("B".equals(licensestatus)) {
            applystatus = "B";
        }

        return applystatus;
    }
}
