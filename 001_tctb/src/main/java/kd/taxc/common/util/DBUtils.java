/*
 * Static pass-throughs to the platform DB class for queries, single and batched statements, and
 * new long ids per table; they add no handling or checks of their own.
 */
package kd.taxc.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/**
 * SQL 工具，在当前线程已开启的事务中执行
 */
public class DBUtils {
    /** Rows keyed by column label. */
    public static List<Map<String, Object>> query(String sql) {
        return DB.query(sql);
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        return DB.query(sql, params);
    }

    public static void execute(String sql) {
        DB.execute(sql);
    }

    public static void executeBatch(String sql, List<Object[]> params) {
        DB.executeBatch(sql, params);
    }

    public static long getLongId(String table) {
        return DB.genLongId(table);
    }
}
