/*
 * Drives the custom data source form as a user would: each test opens views, clicks controls and
 * sets values, then checks model values, tips, errors, confirms and stored rows. The helpers chain
 * the usual steps: source opens a new form under a group, pick chooses the entity and sub-entity
 * through the child dialogs, generated also creates the field rows, and pickField picks a field in
 * the field tree. Each test starts from Host.reset and three saved groups.
 */
package kd.taxc.tctb.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;

/** The custom data source form as its users run it. */
class DataSourceEditTest {
    /**
     * The expected field list after generating on tst_bill with sub-entity tst_entry: header
     * fields tagged tst_bill, then the entry field qty tagged tst_entry.
     */
    private static final String TST = "tst_bill/org,tst_bill/dept,tst_bill/bizdate,tst_bill/year,tst_bill/month,tst_bill/amount,tst_entry/qty";

    @BeforeEach
    void reset() {
        Host.reset();
        for (String g : new String[]{"ds_nsqs", "ds_yscj", "ds_qt"}) {
            // Group ids are the hash codes of their numbers, so source and the tests can rebuild
            // an id from the number alone.
            Host.save("tctb_datasource_group", "id", (long) g.hashCode(), "number", g, "name", g + "组");
        }
    }

    private static BaseView source(String group) {
        BaseView v = Host.open("tctb_custom_datasource", null);
        v.getModel().setValue("group", (long) group.hashCode());
        return v;
    }

    private static BaseView last(BaseView v) {
        // Returns the child view opened most recently, that is, the dialog the last click opened.
        return v.getChildViews().get(v.getChildViews().size() - 1);
    }

    /** Picks the form in the platform's form list, then the sub-entity (btncancel for "") when the dialog opens. */
    private static void pick(BaseView v, String entity, String sub) {
        v.click("entityname");
        ((ListView) last(v)).pick(entity);
        // With a null sub no dialog is expected, so the child views are left alone; this suits
        // entities that have no sub-entity.
        if (sub != null) {
            BaseView dialog = last(v);
            for (int i = 0; i < dialog.getModel().getEntryEntity("entryentity").size(); i++) {
                if (sub.equals(dialog.getModel().getValue("number", i))) {
                    dialog.getModel().setEntryCurrentRowIndex("entryentity", i);
                }
            }
            dialog.click(sub.isEmpty() ? "btncancel" : "btnok");
        }
    }

    private static BaseView generated(String group, String entity, String sub) {
        BaseView v = source(group);
        pick(v, entity, sub);
        v.clickItem("generate");
        return v;
    }

    private static List<DynamicObject> rows(BaseView v) {
        return v.getModel().getEntryEntity("entryentity");
    }

    private static String fields(BaseView v) {
        // Renders each row as fieldsubname/fieldname, joined by commas, which is the same shape as
        // TST.
        return rows(v).stream().map(r -> r.getString("fieldsubname") + "/" + r.getString("fieldname")).collect(Collectors.joining(","));
    }

    private static String flagged(BaseView v, String flag) {
        // Returns the field names of rows whose given boolean flag is set, joined by commas; ""
        // when there are none.
        return rows(v).stream().filter(r -> r.getBoolean(flag)).map(r -> r.getString("fieldname")).collect(Collectors.joining(","));
    }

    private static Object val(BaseView v, String field) {
        return v.getModel().getValue(field);
    }

    private static DynamicObject row(BaseView v, String field) {
        return rows(v).get(index(v, field));
    }

    private static int index(BaseView v, String field) {
        // Throws NoSuchElementException when no row has that field name, which fails the test.
        return rows(v).indexOf(rows(v).stream().filter(r -> field.equals(r.getString("fieldname"))).findFirst().get());
    }

    private static void pickField(BaseView v, String key, String field) {
        v.click(key);
        // The field picker shows a tree named tv_fields; clicking a node and then OK writes that
        // field's key into the key field.
        BaseView picker = last(v);
        ((TreeView) picker.getControl("tv_fields")).clickNode(field);
        picker.click("btnok");
    }

    @Test
    void pickSourceFormAndSubEntity() {
        BaseView v = source("ds_nsqs");
        // Both clicks happen before any entity is chosen, so each one adds the same tip.
        v.click("subname");
        v.click("orgfield");
        assertEquals(Arrays.asList("请先选择实体名称", "请先选择实体名称"), v.getTips());
        v.click("entityname");
        List<String> listed = ((ListView) last(v)).getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        // The form list includes tctb_custom_datasource itself but excludes the field picker form
        // tctb_field_select.
        assertTrue(listed.containsAll(Arrays.asList("tst_bill", "gl_balance", "tctb_custom_datasource")));
        assertFalse(listed.contains("tctb_field_select"));
        ((ListView) last(v)).pick("tst_bill");
        assertEquals("tst_bill", val(v, "entityname"));
        // Picking an entity also fills name with the same key.
        assertEquals("tst_bill", val(v, "name"));
        BaseView dialog = last(v);
        // The sub-entity dialog opens by itself after the pick and lists tst_entry under its
        // display name.
        assertEquals("明细", dialog.getModel().getValue("name", 0));
        dialog.click("btnok");
        assertEquals("tst_entry", val(v, "subname"));

        v.getModel().setValue("monthfield", "month");
        // Switching to a declaration main entity clears the sub-entity and month field, presets
        // skssqz and org as the date and org fields, and in ds_nsqs makes bblx required and
        // enabled.
        v.getModel().setValue("entityname", "tpo_declare_main_tsc");
        assertEquals("", val(v, "subname"));
        assertEquals("", val(v, "monthfield"));
        assertEquals("skssqz", val(v, "datefield"));
        assertEquals("org", val(v, "orgfield"));
        FieldEdit bblx = v.getControl("bblx");
        assertTrue(bblx.isMustInput() && v.isEnabled("bblx"));
        // Back on an ordinary bill, bblx is neither required nor enabled, and the preset date
        // field is cleared.
        v.getModel().setValue("entityname", "tst_bill");
        assertFalse(bblx.isMustInput() || v.isEnabled("bblx"));
        assertEquals("", val(v, "datefield"));

        // In the ds_qt group the same entity does not make bblx required.
        BaseView other = source("ds_qt");
        other.getModel().setValue("entityname", "tpo_declare_main_tsc");
        assertFalse(((FieldEdit) other.getControl("bblx")).isMustInput());
    }

    @Test
    void generateFieldRows() {
        BaseView v = source("ds_nsqs");
        // Generating before an entity is chosen only reports an error.
        v.clickItem("generate");
        assertEquals(Arrays.asList("请选择实体名称"), v.getErrors());
        pick(v, "tst_bill", "tst_entry");
        v.clickItem("generate");
        assertEquals(TST, fields(v));
        // Only amount and qty are flagged as amounts; qty defaults to the bqhj access logic, while
        // year gets none.
        assertEquals("amount,qty", flagged(v, "isamount"));
        assertEquals("bqhj", row(v, "qty").getString("accesslogic"));
        assertEquals("", row(v, "year").getString("accesslogic"));
        assertEquals("金额", row(v, "amount").getString("descrice"));
        // Regenerating keeps the same rows and keeps the user's edited bizsubname on amount.
        v.getModel().setValue("bizsubname", "本币金额", index(v, "amount"));
        v.clickItem("generate");
        assertEquals(TST, fields(v));
        assertEquals("本币金额", row(v, "amount").getString("bizsubname"));

        // gl_balance opens no sub-entity dialog; each reference field's rows are tagged with the
        // entity that field refers to.
        pick(v, "gl_balance", null);
        v.clickItem("generate");
        assertEquals("gl_balance/org,bd_accountview/account.number,bd_accountview/account.name,bd_accountbookstype/booktype.number,"
                + "bd_accountbookstype/booktype.name,bd_period/period.begindate", fields(v));
        pick(v, "gl_voucher", "entries");
        v.clickItem("generate");
        assertEquals("gl_voucher/org,gl_voucher/bizdate,gl_vouchertype/vouchertype.number,gl_vouchertype/vouchertype.name,bd_accountview/account.number,bd_accountview/account.name", fields(v));
    }

    @Test
    void markOrgDateYearMonthFields() {
        BaseView v = generated("ds_nsqs", "tst_bill", "tst_entry");
        pickField(v, "orgfield", "dept");
        BaseView picker = last(v);
        // The picker receives the field type, entity and sub-entity as custom parameters.
        assertEquals(Arrays.asList("orgfield", "tst_bill", "tst_entry"), Arrays.asList(picker.getFormShowParameter().getCustomParam("fieldtype"),
                picker.getFormShowParameter().getCustomParam("entitynumber"), picker.getFormShowParameter().getCustomParam("subentitynumber")));
        assertEquals("dept", val(v, "orgfield"));
        // Choosing a field sets the matching state flag on that field's row.
        assertEquals("dept", flagged(v, "orgstate"));
        pickField(v, "datefield", "bizdate");
        assertEquals("bizdate", flagged(v, "datastate"));
        pickField(v, "yearfield", "year");
        pickField(v, "monthfield", "month");
        // Year/month and date exclude each other: picking year and month clears datefield and its
        // flag, and picking a date again clears both.
        assertEquals("", val(v, "datefield"));
        assertEquals("|year|month", flagged(v, "datastate") + "|" + flagged(v, "yearstate") + "|" + flagged(v, "monthstate"));
        pickField(v, "datefield", "bizdate");
        assertEquals("", val(v, "yearfield") + "" + val(v, "monthfield"));
        assertEquals("bizdate||", flagged(v, "datastate") + "|" + flagged(v, "yearstate") + "|" + flagged(v, "monthstate"));
        pickField(v, "orgfield", "org");
        assertEquals("org", flagged(v, "orgstate"));
        // Clearing the org field clears every orgstate flag.
        v.getModel().setValue("orgfield", null);
        assertEquals("", flagged(v, "orgstate"));
    }

    @Test
    void accessMappingOnARow() {
        // Two access maps exist, but only M1, whose mapobject is bos_org, is offered for the org
        // row.
        Object orgMap = Host.save("tctb_access_map", "number", "M1", "name", "组织映射", "mapobject", "bos_org").getPkValue();
        Host.save("tctb_access_map", "number", "M2", "name", "科目映射", "mapobject", "bd_accountview");
        BaseView v = generated("ds_nsqs", "tst_bill", "");
        int org = index(v, "org");
        v.getModel().setEntryCurrentRowIndex("entryentity", org);
        v.getModel().setValue("wherestate", true, org);
        ListView maps = v.f7("accessmap", org);
        assertEquals(Arrays.asList("M1"), maps.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        maps.pick(orgMap);
        assertEquals("M1", rows(v).get(org).getString("accessmap.number"));
        // Setting a mapping switches off wherestate on that row, and it cannot be switched back on
        // while the mapping stays.
        assertFalse(rows(v).get(org).getBoolean("wherestate"));
        v.getModel().setValue("wherestate", true, org);
        assertFalse(rows(v).get(org).getBoolean("wherestate"));
        // dept gets no picker because org already has a mapping, and amount because it is not base
        // data; these refusals give the last two tips.
        assertNull(v.f7("accessmap", index(v, "dept")));
        assertNull(v.f7("accessmap", index(v, "amount")));
        assertEquals(Arrays.asList("该字段已设置取数映射，不能打开过滤条件开关。", "实体名称tst_bill中：只能有一个字段设置“取数映射”。",
                "实体名称tst_bill中：只有字段类型是“基础资料”的字段才可以设置取数映射。"), v.getTips());
    }

    @Test
    void saveADataSource() {
        // A source named 收入 already exists in ds_nsqs, so the first save with that name hits the
        // duplicate check.
        Host.save("tctb_custom_datasource", "bizname", "收入", "group", (long) "ds_nsqs".hashCode());
        Object rule = Host.save("tctb_peekrule", "number", "R1", "name", "规则").getPkValue();
        BaseView v = source("ds_nsqs");
        v.clickItem("bar_save");
        // All three missing required fields are reported in one error.
        assertEquals(Arrays.asList("有内容未按要求填写：业务名称、表单、适用取数规则"), v.getErrors());
        v.getModel().setValue("bizname", "收入");
        v.getModel().setValue("peekrule", Arrays.asList(rule));
        pick(v, "tst_bill", "");
        v.clickItem("bar_save");
        assertEquals(Arrays.asList("收入：ds_nsqs组下已存在相同的业务名称，请修改。"), v.getTips());
        v.getModel().setValue("bizname", "成本");
        v.clickItem("bar_save");
        // With 成本 the duplicate check passes, but saving before generate reports the missing field
        // rows as the second error.
        assertEquals("请先点击生成按钮，生成实体字段", v.getErrors().get(1));
        v.clickItem("generate");
        // Each save from here adds one tip, so tips 1 to 4 are, in order: no org field, no date or
        // year-month, no month, and amount's missing access logic.
        v.clickItem("bar_save");
        v.getModel().setValue("orgfield", "org");
        v.clickItem("bar_save");
        v.getModel().setValue("yearfield", "year");
        v.clickItem("bar_save");
        v.getModel().setValue("monthfield", "month");
        v.getModel().setValue("accesslogic", null, index(v, "amount"));
        v.clickItem("bar_save");
        assertEquals(Arrays.asList("请先录入“组织字段”", "请先录入“时间字段”或“年份、月份”字段", "请先录入“月份字段”", "第6行：金额为金额字段必须设置取数逻辑"),
                v.getTips().subList(1, 5));
        v.getModel().setValue("accesslogic", "bqhj", index(v, "amount"));
        v.clickItem("bar_save");
        // Because tst_entry is left unlinked, the save asks for confirmation and names that
        // sub-entity by its display name.
        assertEquals("存在关联表单未选择，确定不关联吗？", v.getConfirms().get(0).message);
        assertEquals("未关联表单：明细", v.getConfirms().get(0).detail);
        // Cancel leaves only the earlier row stored; Yes saves the new source with its six field
        // rows and raises no further confirm.
        v.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(1, Store.rows("tctb_custom_datasource").size());
        v.answerConfirm(MessageBoxResult.Yes);
        DynamicObject saved = Store.load("tctb_custom_datasource", v.getModel().getDataEntity().getPkValue());
        assertEquals("成本|tst_bill|org|6", saved.getString("bizname") + "|" + saved.getString("entityname") + "|"
                + saved.getString("orgfield") + "|" + saved.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, v.getConfirms().size());
    }

    @Test
    void rulesOptionalInYscjAmountHintsListedAndVoucherEntriesUnlinked() {
        // In ds_yscj the peek rule is not required, which the shorter error shows.
        BaseView v = source("ds_yscj");
        v.clickItem("bar_save");
        assertEquals(Arrays.asList("有内容未按要求填写：业务名称、表单"), v.getErrors());
        pick(v, "gl_voucher", null);
        v.clickItem("generate");
        v.getModel().setValue("bizname", "凭证");
        v.getModel().setValue("orgfield", "org");
        v.getModel().setValue("datefield", "bizdate");
        v.clickItem("bar_save");
        // gl_voucher picked with no sub-entity still warns that its entries form is unlinked.
        assertEquals("未关联表单：分录", v.getConfirms().get(0).detail);
        BaseView n = generated("ds_nsqs", "tst_bill", "tst_entry");
        n.getModel().setValue("bizname", "税额");
        n.getModel().setValue("peekrule", Arrays.asList(Host.save("tctb_peekrule", "number", "R1").getPkValue()));
        n.getModel().setValue("orgfield", "org");
        n.getModel().setValue("datefield", "bizdate");
        // With both amount rows lacking access logic, ds_nsqs reports one error per row in an
        // operation result form instead of tips.
        n.getModel().setValue("accesslogic", null, index(n, "amount"));
        n.getModel().setValue("accesslogic", null, index(n, "qty"));
        n.clickItem("bar_save");
        assertEquals("bos_operationresult", n.getShownForms().get(n.getShownForms().size() - 1).getFormId());
        assertEquals(Arrays.asList("第6行：金额为金额字段必须设置取数逻辑", "第7行：数量为金额字段必须设置取数逻辑"),
                n.getShownForms().get(n.getShownForms().size() - 1).getCustomParam("errorMsg"));
    }

    @Test
    void reopenASavedDataSource() {
        // Builds a stored ds_yscj source directly, with flags marking the org, year and month
        // fields and no date field.
        DynamicObject ds = Host.row("tctb_custom_datasource", "bizname", "收入", "group", (long) "ds_yscj".hashCode(), "entityname", "tst_bill");
        for (String f : new String[]{"org", "bizdate", "year", "month"}) {
            Host.addRow(ds, "entryentity", "fieldsubname", "tst_bill", "fieldname", f, "orgstate", "org".equals(f),
                    "yearstate", "year".equals(f), "monthstate", "month".equals(f));
        }
        Store.save(ds);
        BaseView v = Host.open("tctb_custom_datasource", ds.getPkValue());
        // A saved source cannot change its entity or sub-entity, and the org, year and month
        // fields are read back from the row flags.
        assertFalse(v.isEnabled("entityname") || v.isEnabled("subname"));
        // ds_yscj hides the access logic and mapping columns and makes peek rules optional.
        assertFalse(v.isVisible("accesslogic") || v.isVisible("accessmap"));
        assertFalse(((FieldEdit) v.getControl("peekrule")).isMustInput());
        assertEquals("org||year|month", val(v, "orgfield") + "|" + val(v, "datefield") + "|"
                + val(v, "yearfield") + "|" + val(v, "monthfield"));

        // Moving the saved source to ds_nsqs shows access logic and makes peek rules required
        // again when it is reopened.
        ds.set("group", Store.load("tctb_datasource_group", (long) "ds_nsqs".hashCode()));
        Store.save(ds);
        v = Host.open("tctb_custom_datasource", ds.getPkValue());
        assertTrue(v.isVisible("accesslogic") && ((FieldEdit) v.getControl("peekrule")).isMustInput());
    }
}
