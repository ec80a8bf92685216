// Stand-in for the platform (kd.bos): builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId(billFormId);
        para.setFormId("bos_list");
        para.setMultiSelect(isMultiSelect);
        return para;
    }
}
