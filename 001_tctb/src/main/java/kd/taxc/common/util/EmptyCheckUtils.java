/*
 * Delegates emptiness checks to commons-lang3 ObjectUtils.isEmpty; isNotEmpty is its exact
 * negation.
 */
package kd.taxc.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 判空工具：null、空字符串、空集合、空 Map 与空数组都视为空
 */
public class EmptyCheckUtils {
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
