package kd.taxc.tctb.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Example: a user saves a tax parameter plan for two orgs through the plan form (tctb_taxparam_plan),
 * as on the platform; the stand-in host prints what the form showed, the stored plan and the app
 * parameters the save wrote for both orgs.
 */
public class ParamPlanExample {
    public static void main(String[] args) {
        Host.reset();
        // The VAT app of the TAXC cloud, its parameter form (tcvat_param) and the orgs.
        DynamicObject cloud = Host.save("bos_devportal_bizcloud", "number", "TAXC", "name", "税务云");
        Host.save("bos_devportal_bizapp", "id", 2001L, "number", "tcvat", "name", "增值税", "bizcloud", cloud);
        DB.execute("INSERT INTO t_bas_sysparaconsole VALUES (1, '2001', 'tcvat_param', '1', '0')");
        Host.save("bos_org", "id", 100000L, "number", "100000", "name", "集团");
        DynamicObject east = Host.save("bos_org", "number", "A01", "name", "华东公司");
        DynamicObject south = Host.save("bos_org", "number", "A02", "name", "华南公司");
        Host.save("tctb_paramvalue", "number", "1", "key", "1", "name", "按月");
        DynamicObject quarterly = Host.save("tctb_paramvalue", "number", "2", "key", "2", "name", "按季");

        // The user fills the plan: one parameter with its value, two orgs, then saves.
        BaseView plan = Host.open("tctb_taxparam_plan", null);
        plan.getModel().setValue("name", "增值税按季申报");
        plan.getModel().createNewEntryRow("paramentry");
        ListView params = plan.f7("paramname", 0);
        params.pick(params.getRows().stream().filter(r -> "declaremode".equals(r.getString("paramkey"))).findFirst().get().getPkValue());
        plan.f7("paramvalue", 0).pick(quarterly.getPkValue());
        plan.getModel().createNewEntryRow("orgentry");
        plan.f7("org", 0).pick(east.getPkValue());
        plan.getModel().createNewEntryRow("orgentry");
        plan.f7("org", 1).pick(south.getPkValue());
        plan.clickItem("bar_save");

        System.out.println("errors shown: " + plan.getErrors());
        for (DynamicObject saved : Store.rows("tctb_taxparam_plan")) {
            System.out.println("saved plan: " + saved.getString("name"));
            saved.getDynamicObjectCollection("paramentry").forEach(p -> System.out.println("  parameter " + p.getString("paramname.paramname")
                    + " = " + p.getDynamicObjectCollection("paramvalue").get(0).getString("name")));
            saved.getDynamicObjectCollection("orgentry").forEach(o -> System.out.println("  org " + o.getString("org.name")));
        }
        for (DynamicObject org : new DynamicObject[]{east, south}) {
            System.out.println("app parameters of " + org.getString("name") + ": "
                    + SystemParamServiceHelper.loadAppParameter("2001", "0", org.getLong("id"), 0L));
        }
    }
}
