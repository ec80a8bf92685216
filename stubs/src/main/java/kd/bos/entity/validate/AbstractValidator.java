// Stand-in for the platform (kd.bos): checks the records of an operation; a record with an error stops
// there and the message goes into the operation's result.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<String> messages = new ArrayList<>();
    private final Set<ExtendedDataEntity> failed = new LinkedHashSet<>();

    public abstract void validate();

    /** Called by the operation service before validate(). */
    public void init(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        failed.add(entity);
        messages.add(message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addErrorMessage(entity, message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Set<ExtendedDataEntity> getFailed() {
        return failed;
    }
}
