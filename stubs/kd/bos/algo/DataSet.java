/*
 * Stands in for the host platform's data set: the rows of a query read into memory (instead of
 * the platform's streamed algorithm engine), with one cursor shared by hasNext, next and
 * iteration, and the in-memory distinct, count, left join and select that the callers use.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final Map<String, Integer> index = new LinkedHashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> fields = new ArrayList<>(meta.getColumnCount());
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            fields.add(meta.getColumnLabel(i));
        }
        init(fields);
        while (rs.next()) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = rs.getObject(i + 1);
            }
            add(values);
        }
    }

    private DataSet(List<String> fields) {
        init(fields);
    }

    static String key(String field) {
        return field.trim().toLowerCase(Locale.ROOT);
    }

    private void init(List<String> fields) {
        for (int i = 0; i < fields.size(); i++) {
            index.putIfAbsent(key(fields.get(i)), i);
        }
    }

    private void add(Object[] values) {
        rows.add(new Row(index, values));
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The rows whose field is not null; with distinct, the different values among them. */
    public int count(String field, boolean distinct) {
        Set<Object> values = new HashSet<>();
        int count = 0;
        for (Row row : rows) {
            Object value = row.get(field);
            if (value != null && (!distinct || values.add(value))) {
                count++;
            }
        }
        return count;
    }

    public DataSet distinct() {
        DataSet result = new DataSet(new ArrayList<>());
        result.index.putAll(index);
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Row row : rows) {
            if (seen.add(Arrays.asList(row.values))) {
                result.add(row.values);
            }
        }
        return result;
    }

    public Join leftJoin(DataSet right) {
        return new Join(this, right);
    }

    /**
     * Comma-separated items, each a field or concat(a, b, ...) followed by its alias; a null in a
     * concat counts as empty text.
     */
    public DataSet select(String items) {
        List<String> names = new ArrayList<>();
        List<String[]> sources = new ArrayList<>();
        List<Boolean> concats = new ArrayList<>();
        for (String item : splitTopLevel(items)) {
            item = item.trim();
            boolean concat = item.toLowerCase(Locale.ROOT).startsWith("concat(");
            String[] args;
            String rest;
            if (concat) {
                int close = item.lastIndexOf(')');
                args = splitTopLevel(item.substring(item.indexOf('(') + 1, close)).toArray(new String[0]);
                rest = item.substring(close + 1).trim();
            } else {
                String[] parts = item.split("\\s+", 2);
                args = new String[]{parts[0]};
                rest = parts.length > 1 ? parts[1].trim() : "";
            }
            String[] restParts = rest.split("\\s+");
            names.add(rest.isEmpty() ? item : restParts[restParts.length - 1]);
            sources.add(args);
            concats.add(concat);
        }
        DataSet result = new DataSet(names);
        for (Row row : rows) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                if (concats.get(i)) {
                    StringBuilder text = new StringBuilder();
                    for (String arg : sources.get(i)) {
                        Object value = row.get(arg);
                        text.append(value == null ? "" : value);
                    }
                    values[i] = text.toString();
                } else {
                    values[i] = row.get(sources.get(i)[0]);
                }
            }
            result.add(values);
        }
        return result;
    }

    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts;
    }

    @Override
    public void close() {
        // the rows are in memory; nothing to release
    }

    /** A left join being built: leftJoin(right).on(l, r).select(leftFields, rightFields).finish(). */
    public static class Join {

        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] leftFields;
        private String[] rightFields;

        Join(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        /** Each left row once per matching right row, or once with nulls when none matches. */
        public DataSet finish() {
            List<String> names = new ArrayList<>(Arrays.asList(leftFields));
            names.addAll(Arrays.asList(rightFields));
            DataSet result = new DataSet(names);
            for (Row l : left.rows) {
                Object key = l.get(leftField);
                boolean matched = false;
                for (Row r : right.rows) {
                    if (sameKey(key, r.get(rightField))) {
                        result.add(values(l, r));
                        matched = true;
                    }
                }
                if (!matched) {
                    result.add(values(l, null));
                }
            }
            return result;
        }

        private static boolean sameKey(Object l, Object r) {
            if (l instanceof Number && r instanceof Number) {
                return new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString())) == 0;
            }
            return l != null && l.equals(r);
        }

        private Object[] values(Row l, Row r) {
            Object[] values = new Object[leftFields.length + rightFields.length];
            for (int i = 0; i < leftFields.length; i++) {
                values[i] = l.get(leftFields[i]);
            }
            for (int i = 0; r != null && i < rightFields.length; i++) {
                values[leftFields.length + i] = r.get(rightFields[i]);
            }
            return values;
        }
    }
}
