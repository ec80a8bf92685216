// Stand-in for the platform (kd.bos): a toolbar; an item click goes to its listeners, then runs the
// item's operation from metadata unless a listener cancelled it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The user clicks an item of this toolbar. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(this, itemKey)));
        String operation = getView().getEntityType().getMeta().getJSONObject("controls").getJSONObject(getKey())
                .getJSONObject("items").getString(itemKey);
        if (operation != null && !operation.isEmpty()) {
            getView().invokeOperation(operation);
        }
    }
}
