// Stand-in for the platform (kd.bos): a basedata field value being matched during an import.
package kd.bos.entity.datamodel;

public class BasedataItem {
}
