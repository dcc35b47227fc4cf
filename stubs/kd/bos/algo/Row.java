/*
 * Stands in for the host platform's data set row: one row read into memory, its values looked up
 * by column label or alias in any case; SQL NULL gives null.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Integer> index;
    final Object[] values;

    Row(Map<String, Integer> index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    Object get(String field) {
        Integer i = index.get(DataSet.key(field));
        if (i == null) {
            throw new IllegalArgumentException("no field " + field + " in " + index.keySet());
        }
        return values[i];
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Date getDate(String field) {
        Object value = get(field);
        return value == null ? null : new Date(((Date) value).getTime());
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
