// Stand-in for the platform (kd.bos): the row grid of a list.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public void clearSelection() {
        ((ListView) getView()).getSelectedRows().clear();
    }
}
