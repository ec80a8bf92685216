package kd.taxc.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具，同 commons-lang3 的 StringUtils
 */
public class StringUtil extends StringUtils {
}
