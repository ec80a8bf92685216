/*
 * Exercises the period-choice dialog opened from the tax-type edit dialog of a tax main record.
 * setUp saves an org and a tax main whose first entry row starts as xgmnsr and aysb with enable 0,
 * then opens that record and its edit dialog. choose opens the period dialog with old and new
 * values as custom params, and pick sets a month and presses OK. seed adds change records and
 * declared or undeclared returns around a reference quarter. The tests check the confirm text,
 * which picks are refused and with which error, and that answering Yes writes the new values back
 * and closes both dialogs.
 */
package kd.taxc.tctb.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.taxc.common.util.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TaxCategoryChoosePeriodTest {
    private DynamicObject org;
    private BaseView taxForm;
    private BaseView dialog;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = Host.save("bos_org", "number", "A01", "name", "华东公司");
        DynamicObject tax = Host.row("tctb_tax_main", "org", org);
        Host.addRow(tax, "entryentity", "taxpayertype", "xgmnsr", "deadline", "aysb", "enable", "0");
        kd.bos.orm.Store.save(tax);
        taxForm = Host.open("tctb_tax_main", tax.getPkValue());
        FormShowParameter edit = new FormShowParameter();
        edit.setFormId("tctb_taxtype_edit");
        taxForm.showForm(edit);
        dialog = taxForm.getChildViews().get(0);
    }

    /** First day of the k-th month from the first month of the quarter half a year back. */
    private static Date month(int k) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -6)));
        // Calendar.MONTH is zero-based, so quarter-start months have remainder 0. If six months
        // back is August (7), then 7 % 3 = 1 steps back to July, so month(0) is July 1 and
        // month(3) is October 1.
        c.add(Calendar.MONTH, k - (c.get(Calendar.MONTH) % 3));
        return c.getTime();
    }

    private BaseView choose(String... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_choose_period");
        String[] all = {"orgid", org.getString("id"), "type", "zzs", "levytype", "1", "enable", "1",
                "originalTaxpayerTypeValue", "xgmnsr", "originalDeadlineValue", "aysb", "originalFarmDeductValue", "bsy",
                "taxpayertype", "ybnsr", "deadline", "ajsb", "farmdeducttype", "bsy"};
        // Defaults are set first and params second, so a key passed in params is set after its
        // default and overrides it.
        for (String[] kv : new String[][]{all, params}) {
            for (int i = 0; i < kv.length; i += 2) {
                p.setCustomParam(kv[i], kv[i + 1]);
            }
        }
        dialog.showForm(p);
        // The newest child view of the edit dialog is the period dialog just shown.
        return dialog.getChildViews().get(dialog.getChildViews().size() - 1);
    }

    private static String pick(BaseView view, Date period) {
        view.getModel().setValue("period", period);
        view.click("btnok");
        // Returns the latest confirm message, or null when pressing OK raised no confirm.
        return view.getConfirms().isEmpty() ? null : view.getConfirms().get(view.getConfirms().size() - 1).message;
    }

    private void seed() {
        // Change records sit at month(0) and month(-9). The declared return covers month(-3), and
        // the undeclared one covers month(3).
        Host.save("tctb_tax_change_record", "org", org, "type", "zzs", "taxstartdate", month(0));
        Host.save("tctb_tax_change_record", "org", org, "type", "zzs", "taxstartdate", month(-9));
        Host.save("tcvat_ybnsr_return", "org", org, "type", "zzs", "skssqq", month(-3),
                "skssqz", DateUtils.getLastDateOfMonth(month(-3)), "declarestatus", "declared");
        Host.save("tcvat_ybnsr_return", "org", org, "type", "zzs", "skssqq", month(3),
                "skssqz", DateUtils.getLastDateOfMonth(month(3)), "declarestatus", "undeclared");
    }

    @Test
    void goodPickConfirmsAndYesWritesTheTaxForm() {
        seed();
        BaseView view = choose();
        // Picks a date fourteen days into month(3); the confirm still names only its year and
        // month.
        Date pick = new Date(month(3).getTime() + 14L * 86400000);
        String ym = new SimpleDateFormat("yyyy-MM").format(pick);
        assertEquals("从[" + ym + "]起，[小规模纳税人] [按月申报]变更为[一般纳税人] [按季申报]？ 若确认，请重新配置取数规则", pick(view, pick));
        assertTrue(view.getErrors().isEmpty());
        view.answerConfirm(MessageBoxResult.Yes);
        // Yes copies levytype, deadline, taxpayertype, enable and farmdeducttype into row 0 of the
        // tax form.
        assertEquals(Arrays.asList("1", "ajsb", "ybnsr", "1", "bsy"), Arrays.asList(taxForm.getModel().getValue("levytype", 0),
                taxForm.getModel().getValue("deadline", 0), taxForm.getModel().getValue("taxpayertype", 0),
                taxForm.getModel().getValue("enable", 0), taxForm.getModel().getValue("farmdeducttype", 0)));
        // The start date is stored as month(3) itself, the first of the month, not the mid-month
        // date that was picked.
        assertEquals(month(3), taxForm.getModel().getValue("qsyfdate"));
        assertTrue(view.isClosed() && dialog.isClosed() && taxForm.getModel().getDataChanged());
        assertFalse(taxForm.isClosed());
    }

    @Test
    void badPicksAreRefused() {
        seed();
        BaseView view = choose();
        view.click("btnok");
        // In order, -3 falls in the declared return, -1 is earlier than the month(0) change
        // record, 0 and 2 share its quarter, and 4 is not the first month of a quarter. The first
        // error comes from pressing OK with no period.
        for (int k : new int[]{-3, -1, 0, 2, 4}) {
            pick(view, month(k));
        }
        assertEquals(Arrays.asList("请选择起始月份。", "所选属期存在已申报数据，请重新选择。", "所选日期不能早于上一次变更时间，请重新选择。",
                "该季度内已存在变更记录，请重新选择。", "该季度内已存在变更记录，请重新选择。",
                "一般纳税人按季申报的变更起始月份应为季度的第一个月，请重新选择。"), view.getErrors());
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void confirmationTellsWhatChanges() {
        seed();
        String ym = new SimpleDateFormat("yyyy-MM").format(month(3));
        assertEquals("从[" + ym + "]起，[小规模纳税人] [按月申报] [不适用]  变更为  [一般纳税人] [按季申报] [投入产出法]？ 若确认，请重新配置取数规则",
                pick(choose("farmdeducttype", "trccf"), month(3)));
        assertEquals("从[" + ym + "]起，[小规模纳税人] [按月申报]变更为[按季申报]？",
                pick(choose("taxpayertype", "xgmnsr"), month(3)));
    }
}
