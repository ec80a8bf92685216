// Stand-in for the platform (kd.bos): the operation service. It runs the entity's op plug-ins and
// validators from metadata, then the operation's effect on the records that passed: save stores them,
// submit / audit set billstatus A to B / B to C (a bill in another status fails), enable sets enable
// "1" (and store); other types change no data.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        JSONObject op = EntityMetadataCache.getDataEntityType(entity).getOperation(operateKey);
        String type = op == null ? "" : op.getString("type");
        List<AbstractOperationServicePlugIn> plugins = create(op, "plugins");
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        args.getValidators().addAll(create(op, "validators"));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setOption(option);
            plugin.onAddValidators(args);
        }
        ExtendedDataEntity[] records = Stream.of(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        OperationResult result = new OperationResult();
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (AbstractValidator validator : args.getValidators()) {
            validator.init(entity, operateKey, option, records);
            validator.validate();
            result.getMessages().addAll(validator.getMessages());
            failed.addAll(validator.getFailed());
        }
        // submit takes only saved bills (A), audit only submitted ones (B)
        String status = "submit".equals(type) ? "A" : "audit".equals(type) ? "B" : null;
        for (ExtendedDataEntity r : records) {
            if (status != null && !status.equals(r.getDataEntity().getString("billstatus"))) {
                failed.add(r);
                result.getMessages().add(String.format("%s: %s takes only bills in status %s.", r.getDataEntity().getString("billno"), operateKey, status));
            }
        }
        DynamicObject[] passed = Stream.of(records).filter(r -> !failed.contains(r))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        // Of the plug-in events in the operation stage, only beforeExecuteOperationTransaction is
        // raised here. The platform's operation service also raises onPreparePropertys,
        // beginOperationTransaction, endOperationTransaction and afterExecuteOperationTransaction
        // on its op plug-ins, so code that relies on those events never runs in this stub.
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(passed)));
        for (DynamicObject obj : passed) {
            if ("submit".equals(type) || "audit".equals(type)) {
                obj.set("billstatus", "submit".equals(type) ? "B" : "C");
            } else if ("enable".equals(type)) {
                obj.set("enable", "1");
            }
            if (type.startsWith("save") || "submit".equals(type) || "audit".equals(type) || "enable".equals(type)) {
                Store.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    private static <T> List<T> create(JSONObject op, String key) {
        JSONArray names = op == null ? null : op.getJSONArray(key);
        return names == null ? new ArrayList<>() : names.stream().map(n -> {
            try {
                return (T) Class.forName(n.toString()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }
}
