/*
 * Tests the licence list and the licence application bill built from it. `seed` stores three
 * licence groups, four orgs and seven licences, then opens the list. Each test then selects
 * licences under group 3801 through `apply` and checks the refusal messages, the bill it opens, or
 * the bill's status after save, submit and audit. The `status` helper reads the stored bill, so it
 * reflects only what the operations persisted.
 */
package kd.taxc.tctb.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseTest {
    /**
     * Confirmation prefix; `%s` is the number of orgs across the selected bills, such as 2 for one
     * bill with two orgs or 3 for two bills.
     */
    private static final String CANCEL = "审批申请单中有%s个组织申请注销，注销后将导致无法使用税务云的所有功能，且无法恢复，";
    /**
     * o3 is created without a unified social credit code; tests later give it one, or change o2's
     * code, by saving the same id again.
     */
    private DynamicObject o2, o3;
    /**
     * Primary keys of the seeded licences. l1, l2 and l4 have status "B", l3 has "A" and lc has
     * "C".
     */
    private Object l1, l2, l3, l4, lc;
    private ListView list;

    @BeforeEach
    void seed() {
        Host.reset();
        Host.save("tctb_license_group", "id", 38L, "number", "38", "name", "税务云");
        Host.save("tctb_license_group", "id", 3801L, "number", "3801", "name", "增值税");
        Host.save("tctb_license_group", "id", 40L, "number", "40", "name", "其他");
        DynamicObject o1 = Host.save("bos_org", "number", "B01", "name", "华东", "unifiedsocialcode", "91A");
        o2 = Host.save("bos_org", "number", "A01", "name", "华南", "unifiedsocialcode", "91B");
        o3 = Host.save("bos_org", "number", "C01", "name", "华北");
        DynamicObject o4 = Host.save("bos_org", "number", "D01", "name", "西南", "unifiedsocialcode", "91D");
        l1 = licence(o1, "B", 2);
        l2 = licence(o2, "B", 2);
        l3 = licence(o3, "A", 2);
        l4 = licence(o4, "B", 2);
        lc = licence(o4, "C", 2);
        // The browse test lists only five rows (A01, B01, C01, D01, D01), so neither this
        // version-1 licence nor the org-less one below appears in the list.
        licence(o2, "A", 1);
        licence(null, "A", 2);
        list = Host.openList("tctb_license");
    }

    /**
     * Every licence is stored under group 3801 and returned by primary key, which is what the
     * list's select calls take.
     */
    private static Object licence(DynamicObject org, String status, int ver) {
        return Host.save("tctb_license", "orgid", org, "licensestatus", status, "group", 3801L, "ver", ver).getPkValue();
    }

    /** Selects licences under group 3801 and applies; the bill opened, or null when refused. */
    private BaseView apply(Object... pks) {
        ((TreeView) list.getControl("treeview")).clickNode("3801");
        list.select(pks);
        // The new bill is found by comparing the child view count before and after the click. If
        // nothing opened, the request was refused and null is returned.
        int opened = list.getChildViews().size();
        list.clickItem("addapply");
        return list.getChildViews().size() > opened ? list.getChildViews().get(opened) : null;
    }

    /**
     * Gives the bill the number later cited in the pending-bill refusal, then saves it so its
     * status is persisted.
     */
    private BaseView saved(String billno, Object... pks) {
        BaseView bill = apply(pks);
        bill.getModel().setValue("billno", billno);
        bill.invokeOperation("save");
        return bill;
    }

    private static String status(BaseView bill) {
        return Store.load("tctb_license_apply", bill.getModel().getDataEntity().getPkValue()).getString("billstatus");
    }

    @Test
    void browseLicencesByGroup() {
        TreeView tree = list.getControl("treeview");
        assertEquals(Arrays.asList("税务云", "增值税", "其他"),
                tree.getRoots().get(0).getChildren().stream().map(n -> n.getText()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("A01", "B01", "C01", "D01", "D01"),
                list.getRows().stream().map(r -> r.getString("orgid.number")).collect(Collectors.toList()));
        for (String key : new String[] {"btnnew", "btnedit", "btndel", "searchap", "iscontainlower", "flexpanel_treebtn"}) {
            assertFalse(list.isVisible(key), key);
        }
        // Group 40 has no licences yet, so the list is empty. The licence saved next only shows
        // after the refresh item, which also clears the selection.
        tree.clickNode("40");
        assertTrue(list.getRows().isEmpty());
        list.select(l1);
        Host.save("tctb_license", "orgid", o3, "licensestatus", "A", "group", 40L, "ver", 2);
        list.clickItem("baritemap1");
        assertTrue(list.getSelectedRows().isEmpty());
        assertEquals(1, list.getRows().size());
    }

    @Test
    void applyForLicences() {
        // Clicking apply before any group node is chosen yields the first message, asking for a
        // group.
        list.select(l1);
        list.clickItem("addapply");
        // lc has status "C", so the batch is refused with the second message.
        assertNull(apply(lc, l3));
        assertNull(apply(l3));
        Host.save("bos_org", "id", o3.getPkValue(), "number", "C01", "name", "华北", "unifiedsocialcode", "91C");
        // After o3 gets a credit code, the quota check refuses instead: nothing purchased, three
        // licences already granted (l1, l2 and l4, all "B") and one more requested for l3.
        assertNull(apply(l3));
        FormShowParameter shown = saved("SQ1", l1, l2).getFormShowParameter();
        // The bill receives the selected licence ids and group "38", not the clicked node "3801".
        assertEquals(Arrays.asList(l1, l2), shown.getCustomParam("ids"));
        assertEquals("38", shown.getCustomParam("groupid"));
        // l1 is already on the unaudited bill SQ1, so a new request for it is refused.
        assertNull(apply(l1));
        assertEquals(Arrays.asList("请选择对应分组，才能授权。",
                "所选择的数据中包含了状态是“已注销”的数据，不能对“已注销”的数据进行操作，请重新选择。",
                "组织华北未维护统一社会信用代码，请先维护。",
                "授权名额不足：已购买0个，已授权3个，本次申请授权1个。",
                "所选组织存在未审核的申请单SQ1，请先处理。"), list.getMessages());
    }

    @Test
    void newBesideGrantedUnder380xGroupRefused() {
        Host.save("bos_org", "id", o3.getPkValue(), "number", "C01", "name", "华北", "unifiedsocialcode", "91C");
        // These two extra "B" licences for o2 sit in groups 38 and 40. The granted count rises
        // from 3 to 4 only, so group 38 counts toward the quota and group 40 does not. Only l3 is
        // counted as requested, since l1 is already "B".
        Host.save("tctb_license", "orgid", o2, "licensestatus", "B", "group", 38L, "ver", 2);
        Host.save("tctb_license", "orgid", o2, "licensestatus", "B", "group", 40L, "ver", 2);
        assertNull(apply(l1, l3));
        assertEquals(Arrays.asList("授权名额不足：已购买0个，已授权4个，本次申请授权1个。"), list.getMessages());
    }

    @Test
    void viewApplications() {
        saved("SQ1", l1);
        list.clickItem("viewapply");
        // Index 1 because the bill saved above is child view 0.
        ListView applications = (ListView) list.getChildViews().get(1);
        assertEquals("tctb_license_apply", ((ListShowParameter) applications.getFormShowParameter()).getBillFormId());
        assertEquals("SQ1", Store.load("tctb_license_apply", applications.getRows().get(0).getPkValue()).getString("billno"));
    }

    @Test
    void newApplicationBill() {
        BaseView bill = apply(l1, l2);
        // The bill has one entry per licence, with the org name, its credit code, the licence
        // status, the parent group id 38 and the licence id.
        assertEquals(Arrays.asList("华东 91A B 38 " + l1, "华南 91B B 38 " + l2),
                bill.getModel().getEntryEntity("entryentity").stream().map(e -> e.getString("org.name") + " " + e.getString("unifiedsocialcode")
                        + " " + e.getString("applystatus") + " " + e.getString("group.id") + " " + e.getLong("licenseid")).collect(Collectors.toList()));
        BaseView empty = Host.open("tctb_license_apply", null);
        // Opened without licence ids, the bill reports that entry setup failed and keeps no
        // entries.
        assertEquals(Arrays.asList("初始化分录失败，请检查数据"), empty.getMessages());
        assertTrue(empty.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void openApplication() {
        Object pk = saved("SQ1", l1, l2).getModel().getDataEntity().getPkValue();
        Host.save("bos_org", "id", o2.getPkValue(), "number", "A01", "name", "华南", "unifiedsocialcode", "91X");
        BaseView bill = Host.open("tctb_license_apply", pk);
        // Reopening refreshes row 1's code from the org's new value, yet the model is not marked
        // changed.
        assertEquals("91X", bill.getModel().getValue("unifiedsocialcode", 1));
        assertEquals("91A", bill.getModel().getValue("unifiedsocialcode", 0));
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    void submitAndAuditInBill() {
        BaseView bill = saved("SQ1", l1, l2);
        // Submit returns null while it waits for the confirm answer. Cancel leaves the stored
        // status at "A" and Yes moves it to "B".
        assertNull(bill.invokeOperation("submit"));
        assertEquals(String.format(CANCEL, 2) + "确定要提交吗？", bill.getConfirms().get(0).message);
        bill.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("A", status(bill));
        bill.invokeOperation("submit");
        bill.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", status(bill));
        bill.invokeOperation("audit");
        // Index 2 because both submit attempts each added a confirm before this audit.
        assertEquals(String.format(CANCEL, 2) + "确定要审核通过吗？", bill.getConfirms().get(2).message);
        bill.answerConfirm(MessageBoxResult.Yes);
        assertEquals("C", status(bill));
    }

    @Test
    void submitAndAuditFromApplicationList() {
        BaseView a = saved("SQ1", l1, l2);
        BaseView b = saved("SQ2", l4);
        ListView applications = Host.openList("tctb_license_apply");
        applications.select(a.getModel().getDataEntity().getPkValue(), b.getModel().getDataEntity().getPkValue());
        assertNull(applications.invokeOperation("submit"));
        // The count is 3 because it sums the orgs of both selected bills: two on SQ1 and one on
        // SQ2.
        assertEquals(String.format(CANCEL, 3) + "确定要提交吗？", applications.getConfirms().get(0).message);
        applications.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("A", status(b));
        applications.invokeOperation("submit");
        applications.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("B", "B"), Arrays.asList(status(a), status(b)));
        applications.select(b.getModel().getDataEntity().getPkValue());
        applications.invokeOperation("audit");
        assertEquals(String.format(CANCEL, 1) + "确定要审核通过吗？", applications.getConfirms().get(2).message);
        applications.answerConfirm(MessageBoxResult.Yes);
        // Auditing only SQ2 moves it to "C" and leaves SQ1 at "B".
        assertEquals(Arrays.asList("B", "C"), Arrays.asList(status(a), status(b)));
    }
}
