// Stand-in for the platform (kd.bos): tree nodes were checked; the source is the tree view.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    public TreeNodeCheckEvent(Object source, Object nodeId) {
        super(source, nodeId);
    }
}
