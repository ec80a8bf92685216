/*
 * Blocks an operation on records whose organization already has a pack-audit task. Records pass
 * unchecked when pack audit is off, or when the operation runs with the option variable sourceType
 * set to "tam". Otherwise it collects each record's org id through getOrgField, fetches the
 * matching tasks in one query, and marks every record whose org appears among the task orgs with
 * the text from getErrorMessage.
 */
package kd.taxc.tctb.opplugin.packaudit;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.common.util.StringUtil;
import kd.taxc.enums.PackAuditCheckEnum;
import kd.taxc.tctb.business.packaudit.PackAuditTaskBusiness;

public class PackAuditCheckValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean isPackAudit = PackAuditTaskBusiness.isPackAudit();
        if (!isPackAudit) {
            return;
        }
        if (getOption().containsVariable("sourceType")) {
            String sourceType = getOption().getVariableValue("sourceType");
            if (!StringUtil.isEmpty(sourceType) && "tam".equals(sourceType)) {
                return;
            }
        }
        // One batch query covers all records, rather than one query per record.
        List<Long> orgIds = Stream.of(dataEntities).map(v -> v.getDataEntity().getLong(getOrgField())).collect(Collectors.toList());
        DynamicObject[] objects = PackAuditTaskBusiness.queryPackAuditTaskByOrgIds(orgIds);
        List<Long> existTaskOrgIds = Stream.of(objects).map(v -> v.getLong("org.id")).collect(Collectors.toList());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (existTaskOrgIds.contains(dataEntity.getDataEntity().getLong(getOrgField()))) {
                this.addErrorMessage(dataEntity, getErrorMessage());
            }
        }
    }

    /**
     * 组织字段
     */
    protected String getOrgField(){
        // The name of the org field is looked up from the entity key of the form being validated,
        // so subclasses or other entities can point at a different field.
        return PackAuditCheckEnum.EntityOrgEnum.getEnum(this.getEntityKey()).getOrg();
    }

    /**
     * 错误信息
     */
    protected String getErrorMessage(){
        // The message text is chosen by the key of the operation being run.
        return PackAuditCheckEnum.OperateMessageEnum.getEnum(this.getOperateKey()).getOpMessage();
    }
}
