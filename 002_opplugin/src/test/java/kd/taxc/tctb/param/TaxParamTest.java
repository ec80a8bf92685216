/*
 * Tests the single tax-parameter form and list against the app parameters of app 2001, and
 * supplies the fixtures that ParamPlanTest reuses. A parameter row keeps its options in
 * avalibleval as a code-to-caption JSON map and its value as captions, while the app parameter
 * holds codes. Opening turns captions into codes in the form, and saving turns the codes back into
 * captions for the row and writes the codes to the app. The tests also cover the root-only rule
 * for group-controlled parameters, how import narrows app choices and skips the app write, and
 * drainData building rows from app parameters.
 */
package kd.taxc.tctb.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.tctb.formplugin.param.TaxParamListPlugin;
import kd.taxc.tctb.formplugin.param.TaxParamPlugin;

class TaxParamTest {
    /**
     * Option map of the multi-valued hjtzrznd parameter. Its key order is the order in which codes
     * come out when stored captions are opened.
     */
    static final String YEARS = "{\"jtzt_bn\":\"集团账套本年\",\"jtzt_sn\":\"集团账套上年\",\"bdzt_bn\":\"本地账套本年\",\"bdzt_sn\":\"本地账套上年\"}";
    static DynamicObject east;
    static DynamicObject south;

    /** The VAT app (2001) of the TAXC cloud with its enabled parameter form tcvat_param, the root org and two orgs. */
    static void seed() {
        // Clears all state, so east and south are rebuilt for every test and for ParamPlanTest.
        Host.reset();
        DynamicObject cloud = Host.save("bos_devportal_bizcloud", "number", "TAXC");
        Host.save("bos_devportal_bizapp", "id", 2001L, "number", "tcvat", "name", "增值税", "bizcloud", cloud);
        // Links app 2001 to the parameter form tcvat_param with flag '1'; the import test keeps
        // this app.
        DB.execute("INSERT INTO t_bas_sysparaconsole VALUES (1, '2001', 'tcvat_param', '1', '0')");
        // The root org gets the fixed id 100000, which the group-control tests use directly.
        Host.save("bos_org", "id", 100000L, "number", "100000", "name", "集团");
        east = Host.save("bos_org", "number", "A01", "name", "华东公司");
        south = Host.save("bos_org", "number", "A02", "name", "华南公司");
    }

    static Map<String, Object> params(Object orgId) {
        // Going through toString and parseLong accepts a pk given as either a Long or a String.
        return SystemParamServiceHelper.loadAppParameter("2001", "0", Long.parseLong(orgId.toString()), 0L);
    }

    /** The stored parameter row of an org and key. */
    static DynamicObject stored(Object orgId, String key) {
        // The cast needs a Long org id. The first matching row wins, and null comes back when none
        // matches.
        return Store.rows("tctb_taxparam").stream().filter(r -> r.getLong("org.id") == (Long) orgId
                && key.equals(r.getString("paramkey"))).findFirst().orElse(null);
    }

    static DynamicObject param(Object orgId, String key, String avalible, String multiple, String value) {
        // Stores the row under app group 2001 and page tcvat_param, with the value captions as
        // given.
        return Host.save("tctb_taxparam", "org", orgId, "group", 2001L, "pagekey", "tcvat_param", "paramkey", key,
                "avalibleval", avalible, "ismultiple", multiple, "paramvalue", value);
    }

    @BeforeEach
    void setUp() {
        seed();
    }

    @Test
    void openSelectsTheStoredCaptions() {
        BaseView single = Host.open("tctb_taxparam", param(east.getPkValue(), "declaremode", "{\"1\":\"按月\",\"2\":\"按季\"}", "0", "按季").getPkValue());
        // The stored caption maps back to its code, and opening alone leaves the model unchanged.
        assertEquals("2", single.getModel().getValue("paramvalue"));
        assertEquals(Arrays.asList("按月", "按季"), ((ComboEdit) single.getControl("mulvalue")).getComboItems().stream()
                .map(i -> i.getCaption().toString()).collect(Collectors.toList()));
        assertFalse(single.getModel().getDataChanged());
        BaseView multiple = Host.open("tctb_taxparam", param(east.getPkValue(), "hjtzrznd", YEARS, "1", "本地账套上年；集团账套本年；").getPkValue());
        // The captions 本地账套上年；集团账套本年； become ,jtzt_bn,bdzt_sn, so the codes follow YEARS order,
        // not caption order.
        assertEquals(",jtzt_bn,bdzt_sn,", multiple.getModel().getValue("mulvalue"));
        assertFalse(multiple.getModel().getDataChanged());
    }

    @Test
    void saveWritesCodesToTheAppAndCaptionsToTheRow() {
        BaseView years = Host.open("tctb_taxparam", param(east.getPkValue(), "hjtzrznd", YEARS, "1", "").getPkValue());
        years.getModel().setValue("mulvalue", ",jtzt_bn,jtzt_sn,");
        // The pair is refused: save returns null and the error is recorded.
        assertNull(years.invokeOperation("save"));
        assertEquals(Collections.singletonList("不能同时选择同一账簿的本年选项与上年选项，请修改"), years.getErrors());
        years.getModel().setValue("mulvalue", "");
        assertTrue(years.invokeOperation("save").isSuccess());
        // An empty selection saves and reopens as a lone comma.
        assertEquals(",", Host.open("tctb_taxparam", years.getModel().getValue("id")).getModel().getValue("mulvalue"));
        years.getModel().setValue("mulvalue", ",jtzt_bn,bdzt_sn,");
        assertTrue(years.invokeOperation("save").isSuccess());
        BaseView mode = Host.open("tctb_taxparam", param(south.getPkValue(), "declaremode", "{\"1\":\"按月\",\"2\":\"按季\"}", "0", "").getPkValue());
        mode.getModel().setValue("paramvalue", "2");
        assertTrue(mode.invokeOperation("save").isSuccess());
        assertEquals(",jtzt_bn,bdzt_sn,", params(east.getPkValue()).get("hjtzrznd"));
        // The row gets the captions in code order, each ended by a full-width semicolon.
        assertEquals("集团账套本年；本地账套上年；", stored(east.getPkValue(), "hjtzrznd").getString("paramvalue"));
        assertEquals("2", params(south.getPkValue()).get("declaremode"));
        // A single value splits the same way, with code 2 in the app and its caption in the row.
        assertEquals("按季", stored(south.getPkValue(), "declaremode").getString("paramvalue"));
    }

    @Test
    void groupControlledParameterOnlyAtTheRoot() {
        for (Object org : new Object[]{east.getPkValue(), 100000L}) {
            BaseView view = Host.open("tctb_taxparam", param(org, "autodeclare", "{\"1\":\"是\",\"0\":\"否\"}", "0", "否").getPkValue());
            view.getModel().setValue("paramvalue", "1");
            OperationResult result = view.invokeOperation("save");
            // east is refused with a message and gets no app value. The root 100000 saves with no
            // messages and gets 1.
            assertEquals(org.equals(100000L) ? Collections.emptyList()
                    : Collections.singletonList("此参数为集团管控参数，非根组织无法更改"), result.getMessages());
            assertEquals(org.equals(100000L) ? "1" : null, params(org).get("autodeclare"));
        }
    }

    @Test
    void importKeepsTaxcAppsWithAParameterFormAndSkipsTheWrite() {
        // App 2002 shares the TAXC cloud but its console flag is '0'. App 3001 has a console row
        // with flag '1' but no cloud.
        Host.save("bos_devportal_bizapp", "id", 2002L, "number", "tccit", "bizcloud", Store.rows("bos_devportal_bizcloud").get(0));
        DB.execute("INSERT INTO t_bas_sysparaconsole VALUES (2, '2002', 'tccit_param', '0', '0')");
        Host.save("bos_devportal_bizapp", "id", 3001L, "number", "gl");
        DB.execute("INSERT INTO t_bas_sysparaconsole VALUES (3, '3001', 'gl_param', '1', '0')");
        BaseView view = Host.open("tctb_taxparam", param(east.getPkValue(), "declaremode", "{\"1\":\"按月\",\"2\":\"按季\"}", "0", "").getPkValue());
        Map<BasedataItem, List<Object>> found = new HashMap<>();
        List<Object> apps = new ArrayList<>(Arrays.asList("2001", "2002", "3001"));
        found.put(new BasedataItem(), apps);
        found.put(new BasedataItem(), new ArrayList<>());
        ((TaxParamPlugin) view.getPlugins().get(0)).queryImportBasedata(new QueryImportBasedataEventArgs(found));
        assertEquals(Collections.singletonList("2001"), apps);

        OperateOption option = OperateOption.create();
        // The batchimport variable marks this save as an import.
        option.setVariableValue("batchimport", "true");
        DynamicObject row = Host.row("tctb_taxparam", "org", south.getPkValue(), "group", 2001L, "pagekey", "tcvat_param",
                "paramkey", "declaremode", "avalibleval", "{\"1\":\"按月\",\"2\":\"按季\"}", "ismultiple", "0", "paramvalue", "按季");
        assertTrue(OperationServiceHelper.executeOperate("save", "tctb_taxparam", new DynamicObject[]{row}, option).isSuccess());
        assertEquals("按季", stored(south.getPkValue(), "declaremode").getString("paramvalue"));
        // The import stores the caption row but writes nothing to south's app parameters.
        assertTrue(params(south.getPkValue()).isEmpty());
    }

    @Test
    void drainMakesAndUpdatesTheRowsOfEachOrg() {
        // East's app value lists bdzt_sn before jtzt_bn.
        SystemParamServiceHelper.saveAppParameter("2001", "0", east.getLong("id"), 0L, Collections.singletonMap("hjtzrznd", ",bdzt_sn,jtzt_bn,"));
        TaxParamListPlugin list = (TaxParamListPlugin) Host.openList("tctb_taxparam").getPlugins().get(0);
        list.drainData(Arrays.asList(east.getLong("id"), south.getLong("id")));
        SystemParamServiceHelper.saveAppParameter("2001", "0", south.getLong("id"), 0L, Collections.singletonMap("declaremode", "2"));
        list.drainData(Arrays.asList(east.getLong("id"), south.getLong("id")));
        // The total after both drains is six rows.
        assertEquals(6, Store.rows("tctb_taxparam").size());
        DynamicObject years = stored(east.getPkValue(), "hjtzrznd");
        // Drain fills the name, options, multiple flag, page and group, and here the captions
        // follow the stored code order, with bdzt_sn first.
        assertEquals(Arrays.asList("汇缴调整认证年度", YEARS, "1", "本地账套上年；集团账套本年；", "tcvat_param", 2001L),
                Arrays.asList(years.get("paramname"), years.get("avalibleval"), years.get("ismultiple"), years.get("paramvalue"),
                        years.get("pagekey"), years.get("group.id")));
        // An org with no app value for a key gets an empty caption.
        assertEquals("", stored(east.getPkValue(), "declaremode").getString("paramvalue"));
        assertEquals("按季", stored(south.getPkValue(), "declaremode").getString("paramvalue"));
        // autodeclare, never set for south, still gets a row with ismultiple 0.
        assertEquals("0", stored(south.getPkValue(), "autodeclare").getString("ismultiple"));
    }
}
