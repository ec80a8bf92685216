// Stand-in for the platform (kd.bos): text helpers; an object is blank when its text is.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object obj) {
        return obj == null || org.apache.commons.lang3.StringUtils.isBlank(obj.toString());
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String[] split(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.split(text, separator);
    }
}
