/*
 * Tests the pack audit lock on saving tax parameters. `seed` stores two apps, two orgs and a pack
 * audit task for org 11. `packAudit` toggles the "packaudit" app parameter of app 3001 at org
 * 100000, and `save` runs the save operation on two parameter rows, one for org 11 and one for org
 * 12.
 */
package kd.taxc.tctb.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.param.ParamUtil;

class PackAuditTest {
    @BeforeEach
    void seed() {
        Host.reset();
        Host.save("bos_devportal_bizapp", "id", 3001L, "number", "tctb");
        Host.save("bos_devportal_bizapp", "id", 2001L, "number", "tcvat");
        Host.save("bos_org", "id", 11L, "name", "华东公司");
        Host.save("bos_org", "id", 12L, "name", "华南公司");
        Host.save("tctb_packaudit_task", "number", "T1", "org", 11L);
    }

    private static void packAudit(boolean on) {
        // The view type is looked up through `ParamUtil` for app 3001 instead of being given
        // directly.
        SystemParamServiceHelper.saveAppParameter("3001", ParamUtil.getViewType("3001"), 100000L, 0L, Collections.singletonMap("packaudit", on));
    }

    private static OperationResult save(OperateOption option) {
        // Builds fresh rows on each call, one for org 11 and one for org 12, with the same
        // declare-mode parameter set to value "2".
        DynamicObject[] rows = Arrays.stream(new Long[]{11L, 12L}).map(org -> Host.row("tctb_taxparam", "org", org, "group", 2001L,
            "pagekey", "tcvat_param", "paramkey", "declaremode", "avalibleval", "{\"1\":\"按月\",\"2\":\"按季\"}", "paramvalue", "2"))
            .toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate("save", "tctb_taxparam", rows, option);
    }

    private static void assertSaved(OperationResult result, int saved, String... messages) {
        assertEquals(Arrays.asList(messages), result.getMessages());
        // The message list must match exactly and in order; the count is the number of rows the
        // save accepted.
        assertEquals(saved, result.getSuccessPkIds().size());
    }

    @Test
    void packAuditLocksTheOrgsWithATaskWhileOn() {
        packAudit(true);
        // With the switch on, org 11's row is refused because of its task, so only org 12's row is
        // stored.
        assertSaved(save(OperateOption.create()), 1, "该组织存在打包审核任务，不能保存。");
        assertEquals(12L, Store.rows("tctb_taxparam").get(0).getLong("org.id"));
        OperateOption tam = OperateOption.create();
        // A "sourceType" of "tam" lets both rows through even though the lock is still on.
        tam.setVariableValue("sourceType", "tam");
        assertSaved(save(tam), 2);
        packAudit(false);
        assertSaved(save(OperateOption.create()), 2);
    }
}
