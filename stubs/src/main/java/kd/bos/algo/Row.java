// Stand-in for the host platform: a row of a DataSet.
package kd.bos.algo;

public class Row {
    private final Object[] values;

    Row(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return values[index] == null ? null : String.valueOf(values[index]);
    }

    public Long getLong(int index) {
        return values[index] == null ? null : ((Number) values[index]).longValue();
    }
}
