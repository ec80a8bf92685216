// Stand-in for the platform (kd.bos): the standard tree list plug-in.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
