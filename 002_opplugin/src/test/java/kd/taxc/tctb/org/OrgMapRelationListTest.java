/*
 * Drives the org-map relation list through its scheme tree. Rows are filtered by the selected
 * scheme node, clicking the hidden root falls back to the first scheme, refresh keeps the
 * selection, and the new operation needs a concrete scheme. Export is checked to turn stored
 * tax-category ids into numbers and names and to drop a disabled category. Host.reset gives every
 * test an empty store.
 */
package kd.taxc.tctb.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class OrgMapRelationListTest {
    private static final String LIST = "tctb_orgmaprelation";

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    private static List<String> names(ListView list) {
        // Sorting makes the comparison independent of the list's row order.
        return list.getRows().stream().map(r -> r.getString("name")).sorted().collect(Collectors.toList());
    }

    private static String current(ListView list) {
        // String.valueOf lets the node id be compared both with string ids and with
        // TreeListModel.ROOT_ID.
        return String.valueOf(list.getTreeModel().getCurrentNodeId());
    }

    @Test
    void browseBySchemeKeepsTheSchemeSelected() {
        // B is saved before A, yet the tree lists S01 first and selects A, so neither the order
        // nor the default selection follows save order.
        DynamicObject b = Host.save("tctb_orgmap_scheme", "number", "S02", "name", "B");
        DynamicObject a = Host.save("tctb_orgmap_scheme", "number", "S01", "name", "A");
        Host.save(LIST, "name", "a1", "group", a);
        Host.save(LIST, "name", "a2", "group", a);
        Host.save(LIST, "name", "b1", "group", b);
        ListView list = Host.openList(LIST);
        TreeView tree = list.getControl("treeview");
        assertFalse(tree.isRootVisible());
        assertFalse(list.isVisible("iscontainlower"));
        assertEquals(Arrays.asList("S01(A)", "S02(B)"), list.getTreeModel().getRoot().getChildren().stream()
                .map(n -> n.getText()).collect(Collectors.toList()));
        assertEquals(a.getString("id"), current(list));
        assertEquals(Arrays.asList("a1", "a2"), names(list));

        tree.clickNode(b.getString("id"));
        assertEquals(Arrays.asList("b1"), names(list));
        // Refresh must keep the clicked scheme B and its rows.
        list.invokeOperation("refresh");
        assertEquals(b.getString("id"), current(list));
        assertEquals(Arrays.asList("b1"), names(list));

        // Clicking the root selects the first scheme again instead of showing all rows.
        tree.clickNode(TreeListModel.ROOT_ID);
        assertEquals(a.getString("id"), current(list));
        assertEquals(Arrays.asList("a1", "a2"), names(list));
        assertNotNull(list.invokeOperation("new"));
    }

    @Test
    void newAtTheRootIsRefused() {
        ListView list = Host.openList(LIST);
        // With no scheme saved, the current node stays the root, so new is refused with a tip and
        // opens no child view.
        assertEquals(TreeListModel.ROOT_ID, current(list));
        assertNull(list.invokeOperation("new"));
        assertEquals(Arrays.asList("请选择具体映射方案。"), list.getTips());
        assertEquals(0, list.getChildViews().size());
    }

    @Test
    void exportShowsTaxCategoryNumbersAndNames() {
        DynamicObject scheme = Host.save("tctb_orgmap_scheme", "number", "S01", "name", "A");
        String vat = Host.save("tctb_taxcategory", "number", "VAT", "name", "增值税", "enable", "1").getString("id");
        String cit = Host.save("tctb_taxcategory", "number", "CIT", "name", "企业所得税", "enable", "1").getString("id");
        String off = Host.save("tctb_taxcategory", "number", "OFF", "name", "停用", "enable", "0").getString("id");
        DynamicObject map = Host.row(LIST, "name", "m1", "group", scheme);
        // The entry field holds comma-joined category ids with the disabled OFF in the middle. The
        // second row holds an empty string.
        Host.addRow(map, "entryentity", "taxcategory", cit + "," + off + "," + vat);
        Host.addRow(map, "entryentity", "taxcategory", "");
        kd.bos.orm.Store.save(map);
        ListView list = Host.openList(LIST);
        DynamicObject[] rows = list.invokeOperation("export").getExportRows();
        assertEquals(1, rows.length);
        DynamicObject first = rows[0].getDynamicObjectCollection("entryentity").get(0);
        // Only enabled categories remain, as numbers and as names in matching order, and the empty
        // row stays empty.
        assertEquals("CIT,VAT", first.getString("taxcategory"));
        assertEquals("企业所得税,增值税", first.getString("taxcategoryname"));
        assertEquals("", rows[0].getDynamicObjectCollection("entryentity").get(1).getString("taxcategory"));
    }
}
