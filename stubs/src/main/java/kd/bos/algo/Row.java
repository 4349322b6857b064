// Stand-in for the platform's Row: one result row of a SQL query, read by lower-case column label.
package kd.bos.algo;

import java.util.Map;

import host.DataValues;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        return DataValues.toLongOrNull(get(column));
    }

    public java.util.Date getDate(String column) {
        return DataValues.toDate(get(column));
    }
}
