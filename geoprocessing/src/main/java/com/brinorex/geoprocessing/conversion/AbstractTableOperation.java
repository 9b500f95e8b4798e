/*
 * Gives table-loading subclasses three steps, meant to run in order. getTableSchema turns
 * TextColumn definitions into a TableMeta, confirmTable runs the table definition against a
 * connection, and setValue binds each text cell to a prepared statement according to its column's
 * type name. The cx connection and the isAccess flag are state left for subclasses. Of the methods
 * here, only setValue reads isAccess, and only for text values.
 */
package com.brinorex.geoprocessing.conversion;

import com.brinorex.gxt.jdbc.ColumnMeta;
import com.brinorex.gxt.jdbc.JdbcUtilities;
import com.brinorex.gxt.jdbc.TableMeta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

/**
 * Base of the operations that create a table and fill it from text values.
 */
public abstract class AbstractTableOperation
{
    protected static final Logger LOGGER = Logging.getLogger(AbstractTableOperation.class);

    protected Connection cx;

    protected boolean isAccess = false;

    /**
     * Builds the schema of a new table from the text columns.
     */
    protected TableMeta getTableSchema(String tableName, List<TextColumn> columns)
    {
        TableMeta tableMeta = new TableMeta(tableName);
        for (TextColumn col : columns)
        {
            // The columns are added in list order, each keeping its name, type and length.
            tableMeta.getColumns().add(new ColumnMeta(col.getName(), col.getType(), col.getLength(), false));
        }
        return tableMeta;
    }

    /**
     * Creates the table. Returns false, after logging the failure, if it cannot be created.
     */
    protected boolean confirmTable(Connection dbCon, String schemaDefinition)
    {
        Statement stmt = null;
        try
        {
            stmt = dbCon.createStatement();
            // Any SQLException from executing the definition turns into a false result. The
            // statement is closed in finally in both cases.
            stmt.execute(schemaDefinition);
            return true;
        }
        catch (SQLException e)
        {
            LOGGER.log(Level.WARNING, "cannot create table: " + schemaDefinition, e);
            return false;
        }
        finally
        {
            JdbcUtilities.closeSafe(stmt);
        }
    }

    /**
     * Binds a text value to a parameter (starting from 1) by the SQL type name of its column; an
     * empty value is bound as NULL.
     */
    protected void setValue(PreparedStatement pstmt, int index, Object value, String type) throws SQLException
    {
        String def = type.toUpperCase();
        String strVal = value == null ? "" : value.toString().trim();
        // The value is trimmed first, so a whitespace-only value is also bound as NULL.
        if (strVal.isEmpty())
        {
            pstmt.setNull(index, Types.NULL);
        }
        else if (def.contains("INT") || def.contains("LONG") || def.contains("SHORT"))
        {
            // Type names are matched by substring, in this order, so BIGINT and SMALLINT also bind
            // as long. Text such as "12.5" makes parseLong throw a NumberFormatException out of
            // this method.
            pstmt.setLong(index, Long.parseLong(strVal));
        }
        else if (def.contains("DOUBLE") || def.contains("FLOAT") || def.contains("REAL")
                || def.contains("DECIMAL") || def.contains("NUMERIC") || def.contains("SINGLE"))
        {
            pstmt.setDouble(index, Double.parseDouble(strVal));
        }
        else if (def.contains("DATE"))
        {
            // The text must be in the yyyy-mm-dd form that Date.valueOf accepts, or it throws
            // IllegalArgumentException. A type named DATETIME also lands here.
            pstmt.setDate(index, java.sql.Date.valueOf(strVal));
        }
        else
        {
            pstmt.setString(index, isAccess ? JdbcUtilities.toAccess(strVal) : strVal);
        }
    }
}
