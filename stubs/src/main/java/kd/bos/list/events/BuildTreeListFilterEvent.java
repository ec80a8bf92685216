// Stand-in for the platform (kd.bos): the list filter of the current tree node; unless cancelled the
// list adds group = node id (except at the root).
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CancelEventArgs;
import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends CancelEventArgs {
    private final Object nodeId;
    private final List<QFilter> qFilters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
