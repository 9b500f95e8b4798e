/*
 * Works on a Connection and its DatabaseMetaData. Each type check reads the driver's upper-cased
 * product name through getProductName, which gives a name that matches nothing rather than
 * throwing. The table lookups escape the schema and table names into exact-match search patterns
 * before querying the metadata. executeSQL and closeSafe log failures instead of throwing, so
 * callers go by return values.
 */
package com.brinorex.gxt.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

/**
 * JDBC helpers: database type detection, table metadata, statements and closing.
 */
public class JdbcUtilities {

    protected static final Logger LOGGER = Logging.getLogger(JdbcUtilities.class);

    /**
     * Returns true if the connection is to an MS Access (JET) database.
     * 
     * @param cx the connection.
     * @return true for MS Access.
     */
    public static boolean isAccessDatabase(Connection cx) {
        // A product name containing ACCESS or JET anywhere counts.
        return getProductName(cx).matches(".*(ACCESS|JET).*");
    }

    /**
     * Detects the database type from the product name the driver reports. A product without a type
     * of its own is taken as PostgreSQL, the generic SQL of {@link TableMeta}.
     * 
     * @param cx the connection.
     * @return the database type.
     */
    public static TableMeta.DatabaseType getDatabaseType(Connection cx) {
        // Checked first because the loop below would only match a product name containing the full
        // enum name upper-cased, "MICROSOFTJET".
        if (isAccessDatabase(cx)) {
            return TableMeta.DatabaseType.MicrosoftJET;
        }
        String product = getProductName(cx);
        for (TableMeta.DatabaseType type : TableMeta.DatabaseType.values()) {
            // The first constant whose upper-cased name appears wins, so enum order matters.
            // "PostgreSQL 15" becomes "POSTGRESQL 15", which contains "POSTGRESQL".
            if (product.contains(type.name().toUpperCase())) {
                return type;
            }
        }
        // These cover product names that do not contain their enum name: "MICROSOFT SQL SERVER"
        // holds "SQL SERVER" but not "MSSQL".
        if (product.contains("MARIADB")) {
            return TableMeta.DatabaseType.MySQL;
        } else if (product.contains("SQL SERVER")) {
            return TableMeta.DatabaseType.MsSQL;
        } else if (product.contains("ADAPTIVE SERVER")) {
            return TableMeta.DatabaseType.Sybase;
        }
        // Also reached when the product name cannot be read, because getProductName then gives a
        // name that matches none of the tests.
        return TableMeta.DatabaseType.PostgreSQL;
    }

    private static String getProductName(Connection cx) {
        try {
            // Upper-cased once here so that every caller compares in upper case.
            return cx.getMetaData().getDatabaseProductName().toUpperCase();
        } catch (SQLException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
            return "";
        }
    }

    /**
     * The name as a metadata search pattern that matches it alone: the escape character and the
     * wildcards _ and % are escaped. A null name stays null.
     */
    private static String escapePattern(DatabaseMetaData meta, String name) throws SQLException {
        // The escape character is doubled first, so the escapes added for _ and % are not doubled
        // again. With escape "\" the name "my_table" becomes "my\_table" and no longer matches
        // "my1table".
        String escape = meta.getSearchStringEscape();
        return name == null ? null
                : name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * Returns true if a table (or view) of the given name exists in the connection's catalog and
     * schema.
     * 
     * @param cx the connection.
     * @param tableName the table name.
     * @return true if the table exists.
     * @throws SQLException if the metadata cannot be read.
     */
    public static boolean existTable(Connection cx, String tableName) throws SQLException {
        DatabaseMetaData meta = cx.getMetaData();
        // A null schema (from getSchema) leaves the schema out of the search. Null types accept
        // every table type, so views count. One row is enough.
        try (ResultSet rs = meta.getTables(cx.getCatalog(), escapePattern(meta, cx.getSchema()),
                escapePattern(meta, tableName), null)) {
            return rs.next();
        }
    }

    /**
     * Reads the columns of a table of the connection's catalog and schema through the
     * connection's DatabaseMetaData.
     * 
     * @param cx the connection.
     * @param tableName the table name.
     * @return the table metadata, with the columns in their order.
     * @throws SQLException if the metadata cannot be read.
     */
    public static TableMeta getTableMetaData(Connection cx, String tableName) throws SQLException {
        TableMeta tableMeta = new TableMeta(tableName);
        DatabaseMetaData meta = cx.getMetaData();
        try (ResultSet rs = meta.getColumns(cx.getCatalog(), escapePattern(meta, cx.getSchema()),
                escapePattern(meta, tableName), null)) {
            // JDBC orders getColumns rows by ordinal position. A missing table gives an empty
            // column list, not an exception.
            while (rs.next()) {
                tableMeta.getColumns().add(new ColumnMeta(rs.getString("COLUMN_NAME"),
                        rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
                        "YES".equals(rs.getString("IS_AUTOINCREMENT"))));
            }
        }
        return tableMeta;
    }

    /**
     * Executes one SQL statement; a failure is logged.
     * 
     * @param cx the connection.
     * @param sql the statement.
     * @return true if the statement ran.
     */
    public static boolean executeSQL(Connection cx, String sql) {
        // The statement is always closed. A failure returns false instead of throwing, so callers
        // decide what it means.
        try (Statement stmt = cx.createStatement()) {
            stmt.execute(sql);
            return true;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Converts a text value read from MS Access. The JET driver of Java 17 (UCanAccess) already
     * hands Java strings, so the text is kept as it is.
     * 
     * @param value the text read from MS Access.
     * @return the text for another database.
     */
    public static String fromAccess(String value) {
        return value;
    }

    /**
     * Converts a text value to be written to MS Access; kept as it is, see {@link #fromAccess(String)}.
     * 
     * @param value the text.
     * @return the text for MS Access.
     */
    public static String toAccess(String value) {
        return value;
    }

    /**
     * Closes each resource that is not null, ignoring failures.
     * 
     * @param resources result sets, statements, ...
     */
    public static void closeSafe(AutoCloseable... resources) {
        // Resources close in argument order, and a failure on one does not stop the rest.
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception e) {
                    LOGGER.log(Level.FINER, e.getMessage(), e);
                }
            }
        }
    }
}
