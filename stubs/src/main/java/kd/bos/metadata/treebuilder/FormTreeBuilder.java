// Stand-in for the platform (kd.bos): an entity's fields as a tree. The root (id = entity number) holds a
// "billhead" branch of header fields and, with child entities, a branch per entry (id = entry key);
// leaves have the field name as id and its caption as text. A basedata field may carry its base
// entity's fields as children ("org.number").
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), text(type.getDisplayName() == null ? null : type.getDisplayName().toString(), type.getName()));
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity == type || option.isIncludeChildEntity()) {
                String id = entity == type ? "billhead" : entity.getName();
                TreeNode branch = new TreeNode(root.getId(), id, text(entity.getDisplayName() == null ? null : entity.getDisplayName().toString(), id));
                addLeaves(branch, entity, "", option);
                root.addChild(branch);
            }
        }
        return root;
    }

    private static void addLeaves(TreeNode parent, EntityType entity, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : entity.getProperties()) {
            if (p instanceof EntryProp || "seq".equals(p.getName()) || ("id".equals(p.getName()) && !option.isIncludePKField())) {
                continue;
            }
            TreeNode leaf = new TreeNode(parent.getId(), prefix + p.getName(), text(p.getDisplayName() == null ? null : p.getDisplayName().toString(), p.getName()));
            if (p instanceof BasedataProp && option.isIncludeBDRefProp() && prefix.isEmpty()) {
                addLeaves(leaf, EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()), p.getName() + ".", option);
            }
            parent.addChild(leaf);
        }
    }

    private static String text(String caption, String name) {
        return caption == null ? name : caption;
    }
}
