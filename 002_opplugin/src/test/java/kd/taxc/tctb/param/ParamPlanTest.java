/*
 * Builds tax-parameter plans in the plan form and checks what its F7 pickers and its save do.
 * setUp reuses TaxParamTest.seed for the app and orgs, saves six parameter values whose number,
 * key and name all equal their key, and opens an empty plan. param, orgs and picked fill and read
 * the parameter and org entries through F7s, as a user would. The tests cover the picking rules,
 * writing values to each chosen org's app parameters, and refusal of a parameter already set by
 * another plan or group-controlled at a non-root org. Save-and-copy is also covered.
 */
package kd.taxc.tctb.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;

class ParamPlanTest {
    /**
     * Maps a value key to the pk of its saved paramvalue row.
     */
    final Map<String, Object> values = new HashMap<>();
    BaseView plan;

    @BeforeEach
    void setUp() {
        TaxParamTest.seed();
        for (String key : new String[]{"1", "2", "jtzt_bn", "jtzt_sn", "bdzt_bn", "bdzt_sn"}) {
            values.put(key, Host.save("tctb_paramvalue", "number", key, "key", key, "name", key).getPkValue());
        }
        plan = Host.open("tctb_taxparam_plan", null);
    }

    /** Adds a parameter row: picks the parameter, then its values, in the F7s. */
    ListView param(String key, String... picked) {
        // Appends a row. The name must be picked before the value F7 can open.
        int row = plan.getModel().createNewEntryRow("paramentry");
        ListView names = plan.f7("paramname", row);
        // get() fails the test when the name F7 lists no parameter with this key.
        names.pick(names.getRows().stream().filter(r -> key.equals(r.getString("paramkey"))).findFirst().get().getPkValue());
        ListView list = plan.f7("paramvalue", row);
        // Picks all given values at once by pk. The form may refuse the pick and leave the row
        // empty.
        list.pick(Stream.of(picked).map(values::get).toArray());
        return list;
    }

    void orgs(Object... orgIds) {
        for (Object id : orgIds) {
            plan.f7("org", plan.getModel().createNewEntryRow("orgentry")).pick(id);
        }
    }

    List<String> picked(int row) {
        // The cell holds a multi-value collection, and the numbers of its values are returned in
        // stored order.
        return ((DynamicObjectCollection) plan.getModel().getValue("paramvalue", row)).stream()
                .map(v -> v.getString("number")).collect(Collectors.toList());
    }

    @Test
    void pickParametersAndValues() {
        plan.getModel().createNewEntryRow("paramentry");
        // Opening the value F7 on a row with no parameter name returns null and records the first
        // error.
        assertNull(plan.f7("paramvalue", 0));
        assertEquals(Collections.singletonList("请先选择参数名称"), plan.getErrors());
        plan.getModel().deleteEntryData("paramentry");
        // The name F7 lists the request org's parameters, so the org is set to east before
        // picking.
        RequestContext.get().setOrgId(TaxParamTest.east.getLong("id"));
        ListView list = param("declaremode", "1", "2");
        assertEquals(Arrays.asList("1", "2"), list.getRows().stream().map(r -> r.getString("key")).collect(Collectors.toList()));
        // declaremode is not multi-valued, so picking two values is refused and nothing is kept.
        assertEquals(Collections.emptyList(), picked(0));
        assertEquals("该参数不是多选参数", plan.getErrors().get(1));
        ListView names = plan.f7("paramname", 0);
        assertEquals(3, names.getRows().size());
        // All three listed parameters belong to east.
        assertTrue(names.getRows().stream().allMatch(r -> r.getLong("org.id") == TaxParamTest.east.getLong("id")));
        plan.f7("paramvalue", 0).pick(values.get("2"));
        assertEquals(Collections.singletonList("2"), picked(0));
        // Switching the parameter to hjtzrznd clears the value picked for declaremode.
        names.pick(names.getRows().stream().filter(r -> "hjtzrznd".equals(r.getString("paramkey"))).findFirst().get().getPkValue());
        assertEquals(Collections.emptyList(), picked(0));
        // jtzt_bn with jtzt_sn is refused, and because errors accumulate this refusal is the
        // third. jtzt_bn with bdzt_sn is kept in pick order.
        plan.f7("paramvalue", 0).pick(values.get("jtzt_bn"), values.get("jtzt_sn"));
        assertEquals(Collections.emptyList(), picked(0));
        assertEquals("不能同时选择同一账簿的本年选项与上年选项，请修改", plan.getErrors().get(2));
        plan.f7("paramvalue", 0).pick(values.get("jtzt_bn"), values.get("bdzt_sn"));
        assertEquals(Arrays.asList("jtzt_bn", "bdzt_sn"), picked(0));
    }

    @Test
    void saveWritesEveryParameterToEveryOrg() {
        plan.getModel().setValue("name", "P1");
        param("declaremode", "2");
        param("hjtzrznd", "jtzt_bn", "bdzt_sn");
        orgs(TaxParamTest.east.getPkValue(), TaxParamTest.south.getPkValue());
        plan.clickItem("bar_save");
        for (DynamicObject org : new DynamicObject[]{TaxParamTest.east, TaxParamTest.south}) {
            assertEquals("2", TaxParamTest.params(org.getPkValue()).get("declaremode"));
            // Multi-value parameters are written as codes that commas wrap and separate.
            assertEquals(",jtzt_bn,bdzt_sn,", TaxParamTest.params(org.getPkValue()).get("hjtzrznd"));
        }
        plan = Host.open("tctb_taxparam_plan", Store.rows("tctb_taxparam_plan").get(0).getPkValue());
        // Saving P1 again does not count as a clash with P1 itself.
        plan.clickItem("bar_save");
        assertEquals(Collections.emptyList(), plan.getErrors());
        plan = Host.open("tctb_taxparam_plan", null);
        param("declaremode", "1");
        orgs(TaxParamTest.south.getPkValue());
        plan.clickItem("bar_save");
        // A second plan setting declaremode for south is refused, so no plan is added and south
        // keeps 2.
        assertEquals(Collections.singletonList("华南公司组织的增值税应用申报方式参数已在P1方案中设置,请在P1方案中修改"), plan.getErrors());
        assertEquals(1, Store.rows("tctb_taxparam_plan").size());
        assertEquals("2", TaxParamTest.params(TaxParamTest.south.getPkValue()).get("declaremode"));
    }

    @Test
    void groupControlledParameterRefusedInAPlanWithANonRootOrg() {
        param("autodeclare", "1");
        // 100000 is the root org from seed. Mixing it with east in one plan blocks the
        // group-controlled autodeclare.
        orgs(100000L, TaxParamTest.east.getPkValue());
        plan.clickItem("bar_save");
        assertEquals(Collections.singletonList("参数中有为集团管控参数，非根组织无法更改"), plan.getErrors());
        plan.getModel().deleteEntryData("orgentry");
        orgs(100000L);
        plan.clickItem("bar_save");
        // With only the root org, the save goes through and writes the value.
        assertEquals("1", TaxParamTest.params(100000L).get("autodeclare"));
    }

    @Test
    void saveAndCopyFillsTheNewFormWithTheSavedRows() {
        plan.getModel().setValue("name", "P1");
        param("hjtzrznd", "jtzt_bn", "bdzt_sn");
        orgs(TaxParamTest.east.getPkValue(), TaxParamTest.south.getPkValue());
        plan.clickItem("savecopy");
        DynamicObject saved = Store.rows("tctb_taxparam_plan").get(0);
        // After savecopy, the form holds an unsaved copy with id 0 and an empty name, yet it
        // carries the saved plan's parameter row.
        assertEquals(Arrays.asList(0L, "", saved.getDynamicObjectCollection("paramentry").get(0).get("paramname.id")),
                Arrays.asList(plan.getModel().getDataEntity().getLong("id"), plan.getModel().getValue("name"), plan.getModel().getEntryRowEntity("paramentry", 0).get("paramname.id")));
        assertEquals(Arrays.asList("jtzt_bn", "bdzt_sn"), picked(0));
        // Org rows are copied in the order they were added.
        assertEquals(Arrays.asList(TaxParamTest.east.getPkValue(), TaxParamTest.south.getPkValue()),
                plan.getModel().getEntryEntity("orgentry").stream().map(o -> o.get("org.id")).collect(Collectors.toList()));
    }
}
