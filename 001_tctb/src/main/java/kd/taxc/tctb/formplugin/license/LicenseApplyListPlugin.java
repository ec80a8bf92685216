/*
 * Makes the submit and audit operations on the license application list wait for a user
 * confirmation. The first run of either operation is cancelled and shows an OK/Cancel box. If the
 * user confirms, the same operation runs again with an "afterconfirm" option, and that option lets
 * the second run pass. The box text counts the entry rows of the selected bills, split by
 * applystatus into an apply list ("A") and a cancel list ("B"), and ends with a question fitted to
 * the operation.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseApplyBusiness;

/**
 * 组织授权申请列表插件
 */
public class LicenseApplyListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("submit".equalsIgnoreCase(operationKey) || "audit".equalsIgnoreCase(operationKey)) {

            // Only the boolean result of tryGetVariableValue is used, and the value placed in the
            // RefObject is never read.
            boolean isAfterConfirm = operate.getOption().tryGetVariableValue("afterconfirm", new RefObject<>());

            if (!isAfterConfirm) {
                showConfirm(operationKey);
                // The first run is cancelled here, and confirmCallBack starts it again only when
                // the user confirms.
                args.setCancel(true);
                return;
            }
        }
    }

    protected void showConfirm(String operationKey) {
        // The callback id is the operation key, so confirmCallBack can tell which operation to run
        // again.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operationKey, this);
        this.getView().showConfirm(getConfirmMsg(operationKey), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes result runs the operation again. Cancel or closing the box leaves it
        // cancelled.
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

    protected String getConfirmMsg(String operationKey) {
        // The selected bills are loaded by the primary keys from getSelectedIds.
        DynamicObject[] coll = TaxcLicenseApplyBusiness.queryTaxLicenseApplyByIds(getSelectedIds());

        // Submit counts only bills whose billstatus is "A". Audit, like any other key, counts
        // bills whose status is "B".
        String billStatus = "submit".equalsIgnoreCase(operationKey) ? "A" : "B";
        // 获取所有组织申请的授权信息并且单据状态决定
        Map<String, List<DynamicObject>> groupMap = Stream.of(coll)
                .filter(obj -> billStatus.equalsIgnoreCase(obj.getString("billstatus")))
                .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.groupingBy(entry -> entry.getString("applystatus")));

        // A missing group falls back to an empty list, so its count is zero. For example, two
        // selected "A" bills with entry statuses A, A and B give 2 applications and 1
        // cancellation.
        List<DynamicObject> applyList = groupMap.getOrDefault("A", new ArrayList<>(1));
        List<DynamicObject> cancelList = groupMap.getOrDefault("B", new ArrayList<>(1));

        StringBuilder msg = new StringBuilder();
        if (applyList.size() > 0) {
            msg.append(String.format(
                    ResManager.loadKDString(
                            "审批申请单中有%s个组织申请授权，授权后将无法修改统一社会信用代码，请确保统一社会信用代码的准确性。",
                            "LicenseApplyListPlugin_0", "taxc-tctb-formplugin"),
                    applyList.size()));
        }

        if (cancelList.size() > 0) {
            // The separator is added only when the apply sentence was already written.
            if (msg.length() > 0) {
                msg.append("\\r\\n");
            }
            msg.append(String.format(
                    ResManager.loadKDString(
                            "审批申请单中有%s个组织申请注销，注销后将导致无法使用税务云的所有功能，且无法恢复，",
                            "LicenseApplyListPlugin_1", "taxc-tctb-formplugin", cancelList.size())));
        }
        // The question always goes last. If neither list has entries, the message is only the
        // question.
        if ("submit".equalsIgnoreCase(operationKey)) {
            msg.append(ResManager.loadKDString("确定要提交吗？", "LicenseApplyListPlugin_2", "taxc-tctb-formplugin"));
        } else if ("audit".equalsIgnoreCase(operationKey)) {
            msg.append(ResManager.loadKDString("确定要审核通过吗？", "LicenseApplyListPlugin_3", "taxc-tctb-formplugin"));
        }

        return msg.toString();
    }

    protected List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>(10);
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection listSelectedRowCollection = listView.getSelectedRows();
        for (ListSelectedRow listRow : listSelectedRowCollection) {
            // The cast assumes every primary key of the list is a Long.
            ids.add((Long) listRow.getPrimaryKeyValue());
        }
        return ids;
    }

}
