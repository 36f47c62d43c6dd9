// Stand-in for the host platform: a query result read row by row.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private final Iterator<Object[]> rows;
    private final boolean empty;

    public DataSet(List<Object[]> rows) {
        this.rows = rows.iterator();
        this.empty = rows.isEmpty();
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    /**
     * Empty here; the platform's DataSet releases its resources on close.
     */
    @Override
    public void close() {
    }
}
