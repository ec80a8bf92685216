/*
 * Tests the save and enable checks on tax years. Each tax year belongs to a tax system through
 * "group" and applies either to all orgs (scope "1") or to the orgs in its entries (scope "2").
 * The checks compare enabled records within one tax system and within one batch, and read back
 * stored rows by their enable flag.
 */
package kd.taxc.tctb.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class TaxYearOpTest {
    @BeforeEach
    void seed() {
        Host.reset();
        for (long i = 1; i <= 3; i++) {
            Host.save("tctb_taxsystem", "id", i, "number", "S" + i);
        }
        Host.save("bos_org", "id", 11L, "name", "华东公司");
        Host.save("bos_org", "id", 12L, "name", "华南公司");
        Host.save("bos_org", "id", 13L, "name", "华北公司");
    }

    /**
     * Builds an unsaved tax year with one org entry per given id; the `stored` helper persists it
     * first so that later checks can see it.
     */
    private static DynamicObject year(String number, long sys, String scope, String enable, long... orgs) {
        DynamicObject y = Host.row("tctb_taxyear", "number", number, "group", sys, "applicationscope", scope, "enable", enable);
        for (long org : orgs) {
            Host.addRow(y, "orgentryentity", "org", org);
        }
        return y;
    }

    private static DynamicObject stored(String number, long sys, String scope, String enable, long... orgs) {
        DynamicObject y = year(number, sys, scope, enable, orgs);
        Store.save(y);
        return y;
    }

    private static List<String> run(String op, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(op, "tctb_taxyear", rows, OperateOption.create()).getMessages();
    }

    /**
     * Lists the stored numbers sorted, so the assertions do not depend on store order.
     */
    private static List<String> numbers(String enable) {
        return Store.rows("tctb_taxyear").stream().filter(r -> enable.equals(r.getString("enable")))
            .map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void saveRefusesASecondEnabledGlobalAndOverlappingEnabledPartialOnes() {
        DynamicObject global = stored("TY01", 1, "1", "1");
        DynamicObject partial = stored("TY02", 1, "2", "1", 11, 12);
        // TY05 meets TY02 on its second org, 12; TY06 is not enabled and is not checked.
        assertEquals(Arrays.asList("同一税收制度下存在已启用的“全局适用”数据：TY01。",
            "同一税收制度下已存在适用范围为“部分适用”的数据且适用范围的组织存在交集：TY02：12-华南公司。"),
            run("save", year("TY03", 1, "1", "1"), year("TY04", 2, "1", "1"), year("TY05", 1, "2", "1", 13, 12), year("TY06", 1, "2", "0", 12)));
        // From the save batch, only TY04 (a different system) and the disabled TY06 were stored.
        // TY03 and TY05 were refused.
        assertEquals(Arrays.asList("TY01", "TY02", "TY04"), numbers("1"));
        assertEquals(Arrays.asList("TY06"), numbers("0"));
        // saved again, an enabled record does not clash with itself
        assertEquals(Collections.emptyList(), run("save", global, partial));
    }

    @Test
    void enableRefusesClashesInTheBatchAndWithEnabledOnesPerOrg() {
        stored("G2", 2, "1", "1");
        stored("E", 2, "2", "1", 13);
        // Within system 1, G1a and G1b clash with each other and get one message each. P1 and P2
        // share org 12, so each message names the other. In system 2, G2n meets the enabled G2 and
        // P3 meets E on org 13. That leaves G3, alone in system 3, as the only record enabled.
        assertEquals(Arrays.asList("同一税收制度下无法同时启用2条以上适用范围为“全局适用”的数据。",
            "同一税收制度下无法同时启用2条以上适用范围为“全局适用”的数据。",
            "与同一税制下局部适用数据：P2的适用组织范围存在交集：12：华南公司。",
            "与同一税制下局部适用数据：P1的适用组织范围存在交集：12：华南公司。",
            "同一税制下已启用全局适用的数据：G2。",
            "与同一税制下另一已启用的局部适用数据：E的适用组织范围存在交集：13：华北公司。"),
            run("enable", stored("G1a", 1, "1", "0"), stored("G1b", 1, "1", "0"), stored("P1", 1, "2", "0", 11, 12),
                stored("P2", 1, "2", "0", 12, 13), stored("G2n", 2, "1", "0"), stored("P3", 2, "2", "0", 13), stored("G3", 3, "1", "0")));
        assertEquals(Arrays.asList("E", "G2", "G3"), numbers("1"));
    }
}
