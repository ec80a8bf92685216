/*
 * Tests the field picker dialog by opening it with custom parameters and reading back its tree,
 * its checked nodes and the map it returns. The `open` helper builds each dialog, `tree` fetches
 * its field tree and `shown` flattens that tree into a string for comparison. The tests cover
 * filtering by field type, single and multi pick, search, a caller-supplied JSON tree, the
 * placeholder tree and cancel. `Host.reset` runs before each test so no dialog or stored data
 * carries over.
 */
package kd.taxc.tctb.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

/** The field picker dialog tctb_field_select (TaxcChooseFieldPlugin). */
class FieldPickerTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Reads params as name/value pairs, so an odd count throws `ArrayIndexOutOfBoundsException` at
     * `params[i + 1]`, and a non-String name fails the cast.
     */
    private static BaseView open(Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_field_select");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(p);
    }

    private static TreeView tree(BaseView v) {
        return v.getControl("tv_fields");
    }

    /**
     * Prints a node id followed by its children in brackets, recursing down the tree. A leaf whose
     * children list is null prints only its id, while an empty list prints "[]"; that is why the
     * sub-entity shows as "tst_entry[]".
     */
    private static String shown(TreeNode n) {
        return n.getId() + (n.getChildren() == null ? ""
                : n.getChildren().stream().map(FieldPickerTest::shown).collect(Collectors.joining(",", "[", "]")));
    }

    /**
     * Builds the map the dialog is expected to return. A null type is kept as a null value, which
     * the multi-pick cases rely on.
     */
    private static Map<String, Object> answer(String type, String value) {
        Map<String, Object> m = new HashMap<>();
        m.put("fieldtype", type);
        m.put("fieldvalue", value);
        return m;
    }

    @Test
    void treeByFieldTypeAndSubEntitySinglePick() {
        // With no field type, the header node lists all six fields. With "orgfield" only org is
        // kept, and the sub-entity node still appears but has no children.
        assertEquals("tst_bill[billhead[org,dept,bizdate,year,month,amount]]", shown(tree(open("entitynumber", "tst_bill")).getRoots().get(0)));
        assertEquals("tst_bill[billhead[org],tst_entry[]]",
                shown(tree(open("entitynumber", "tst_bill", "subentitynumber", "tst_entry", "fieldtype", "orgfield")).getRoots().get(0)));
        BaseView v = open("entitynumber", "tst_bill", "fieldtype", "yearfield");
        assertEquals("tst_bill[billhead[year,month]]", shown(tree(v).getRoots().get(0)));
        tree(v).clickNode("month");
        v.click("btnok");
        assertEquals(answer("yearfield", "month"), v.getReturnData());
        assertTrue(v.isClosed());

        v = open("entitynumber", "tst_bill", "fieldtype", "datefield");
        assertEquals("tst_bill[billhead[bizdate]]", shown(tree(v).getRoots().get(0)));
        // A double-click picks the node and closes the dialog without pressing OK.
        tree(v).doubleClickNode("bizdate");
        assertEquals(answer("datefield", "bizdate"), v.getReturnData());
        assertTrue(v.isClosed());
    }

    @Test
    void multiPickSearchJsonTreePlaceholderAndCancel() {
        // The unknown id "nosuch" is dropped from the preselection, so only org and amount start
        // checked.
        BaseView v = open("entitynumber", "tst_bill", "ismulti", "true", "nodeids", "org,amount,nosuch");
        assertTrue(tree(v).isMulti());
        assertEquals(Arrays.asList("org", "amount"), tree(v).getTreeState().getCheckedNodeIds());
        tree(v).checkNode(true, "year");
        tree(v).checkNode(false, "org");
        v.click("btnok");
        // After checking year and unchecking org, the checked set is amount and year. No field
        // type was passed, so the "fieldtype" entry is null.
        assertEquals(answer(null, "amount,year"), v.getReturnData());
        // a search keeps the user's checks, not the caller's preselection
        v = open("entitynumber", "tst_bill", "ismulti", "true", "nodeids", "org,amount");
        tree(v).checkNode(true, "year");
        tree(v).checkNode(false, "org");
        ((Search) v.getControl("searchfield")).search("年");
        v.click("btnok");
        assertEquals(answer(null, "amount,year"), v.getReturnData());

        TreeNode root = new TreeNode("", "r", "字段");
        root.addChild(new TreeNode("r", "year", "年度"));
        root.addChild(new TreeNode("r", "amount", "金额"));
        // A JSON tree passed as "treenodes" replaces the entity's fields. It is still filtered by
        // field type, so amount is dropped and only year remains.
        v = open("treenodes", SerializationUtils.toJsonString(root), "entitynumber", "tst_bill", "fieldtype", "yearfield");
        assertEquals("r[year]", shown(tree(v).getRoots().get(0)));
        root.addChild(new TreeNode("r", "org", "组织"));
        v = open("treenodes", SerializationUtils.toJsonString(root), "fieldtype", "orgfield");
        assertEquals("r[org]", shown(tree(v).getRoots().get(0)));

        // With no parameters the dialog shows a placeholder root. Double-clicking node "0" leaves
        // the dialog open, and OK on it returns an empty map.
        v = open();
        assertEquals("单据字段列表", tree(v).getRoots().get(0).getText());
        tree(v).doubleClickNode("0");
        assertFalse(v.isClosed());
        tree(v).clickNode("0");
        v.click("btnok");
        assertEquals(new HashMap<>(), v.getReturnData());

        v = open("entitynumber", "tst_bill");
        ((Search) v.getControl("searchfield")).search("月");
        assertEquals("tst_bill[billhead[month]]", shown(tree(v).getRoots().get(0)));
        tree(v).clickNode("month");
        // Cancel closes the dialog with no return data, even though a node was selected.
        v.click("btncancel");
        assertTrue(v.isClosed());
        assertNull(v.getReturnData());
    }
}
