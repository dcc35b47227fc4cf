/*
 * Stands in for the host platform's id service helper: takes its ids from the stand-in DB's
 * clock-seeded counter.
 */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }

    public static String genStringId() {
        return DB.genStringIds(null, 1)[0];
    }

    public static String[] genStringIds(String tableName, int count) {
        return DB.genStringIds(tableName, count);
    }
}
