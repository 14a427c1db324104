// Stand-in for the maker's persistence library: the JDBC access to the PostgreSQL database (system properties db.url, db.user, db.password), joining the thread's transaction when there is one.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.internal.Transactions;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.sql.DataSource;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    static String url() {
        return System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/zdb");
    }

    static Properties properties() {
        Properties p = new Properties();
        p.setProperty("user", System.getProperty("db.user", "zdb"));
        p.setProperty("password", System.getProperty("db.password", "zdb"));
        // Strings are sent untyped, so the database casts them to the column's type ("5" against a number column).
        p.setProperty("stringtype", "unspecified");
        return p;
    }

    /**
     * A connection of its own (auto-commit, closed by the caller), or inside a transaction the
     * transaction's connection, which the caller's close() leaves open.
     */
    public Connection getConnection() throws SQLException {
        Transactions tx = Transactions.current();
        if (tx == null) {
            return DriverManager.getConnection(url(), properties());
        }
        Connection txCon = tx.getConnection();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    try {
                        return method.invoke(txCon, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public DataSource getDataSource() {
        org.postgresql.ds.PGSimpleDataSource ds = new org.postgresql.ds.PGSimpleDataSource();
        ds.setURL(url());
        ds.setUser(System.getProperty("db.user", "zdb"));
        ds.setPassword(System.getProperty("db.password", "zdb"));
        ds.setStringType("unspecified");
        return ds;
    }

    /** Runs the select on the connection; the DataSet is read with next() and closed by the caller. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        String sql = QuerySQL.select(query, params, columns);
        return open(connection, sql, params, query.getTableList().get(0) instanceof com.adventnet.ds.query.DerivedTable);
    }

    public DataSet executeQuery(UnionQueryImpl query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = QuerySQL.union(query, params);
        return open(connection, sql, params, false);
    }

    private static DataSet open(Connection connection, String sql, List<Object> params, boolean asStrings) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            QuerySQL.bind(ps, params);
            return new DataSet(ps, ps.executeQuery(), asStrings);
        } catch (SQLException e) {
            ps.close();
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
        }
    }
}
