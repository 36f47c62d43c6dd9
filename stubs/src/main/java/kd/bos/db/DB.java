// Stand-in for the host platform: the database access, on one in-process H2 database whose schema
// (schema.sql on the classpath) loads at first use. KSQL's "top n,m" is rewritten for H2.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;

public class DB {
    private static Connection connection;

    private static synchronized PreparedStatement prepare(String sql, Object... params) throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(
                    "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        }
        sql = sql.replaceAll("(?is)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$", "select $3 limit $1 offset $2");
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
        return statement;
    }

    /**
     * algoKey and route are ignored here, and all rows are read into memory. The platform's DB
     * picks the database by route.
     */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static synchronized int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }
}
