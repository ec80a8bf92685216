// Stand-in for the platform (kd.bos): a control of a view, by key; clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.base.BaseView;

public class Control {
    private String key;
    private BaseView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    /** Set by the view that creates the control. */
    public void bind(String key, BaseView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public BaseView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control. */
    public void click() {
        new ArrayList<>(clickListeners).forEach(l -> l.click(new EventObject(this)));
    }
}
