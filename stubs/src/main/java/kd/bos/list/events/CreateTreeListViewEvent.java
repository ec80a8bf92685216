// Stand-in for the platform (kd.bos): a plug-in may install its own tree list view.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.list.AbstractTreeListView;

public class CreateTreeListViewEvent extends EventObject {
    private AbstractTreeListView view;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }

    public AbstractTreeListView getView() {
        return view;
    }

    public void setView(AbstractTreeListView view) {
        this.view = view;
    }
}
