// Stand-in for the platform (kd.bos): an entity (main or entry) with its properties.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityType {
    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public EntityType(String name, String caption) {
        this.name = name;
        this.displayName = caption == null ? null : new LocaleString(caption);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    IDataEntityProperty findOwn(String name) {
        for (IDataEntityProperty p : properties) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
