/*
 * Stands in for the host platform's string helper: the two text checks the callers use.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return text != null && text.chars().anyMatch(c -> !Character.isWhitespace(c));
    }
}
