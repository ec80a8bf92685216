// Stand-in for the platform (kd.bos): filter comparison operators.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
