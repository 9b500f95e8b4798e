/*
 * Loads a delimited text file into a new database table and returns the number of rows inserted.
 * It refuses an existing table and creates the table from the given column list. It then inserts
 * every line in one transaction through a batched prepared statement. The connection and
 * database-type state live in AbstractTableOperation and are set by the constructor.
 */
package com.brinorex.geoprocessing.conversion;

import com.brinorex.gxt.jdbc.JdbcUtilities;
import com.brinorex.gxt.jdbc.TableMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.geotools.util.logging.Logging;

public class TextfileToTableOp extends AbstractTableOperation
{
    protected static final Logger LOGGER = Logging.getLogger(TextfileToTableOp.class);

    public TextfileToTableOp(Connection cx)
    {
        this.cx = cx;
        this.isAccess = JdbcUtilities.isAccessDatabase(cx);
    }

    /**
     * Each TextColumn maps a 0-based field position in the split line to a column type, and
     * statement parameters follow the list order. Reading stops at end of file or at the first
     * empty line, and any failure rolls back the whole import.
     */
    public int execute(File textFile, Charset charset, String splitter, boolean headerFirst,
            List<TextColumn> columns, String tableName) throws Exception
    {
        if (JdbcUtilities.existTable(cx, tableName))
        {
            LOGGER.log(Level.WARNING, tableName + " table already exist!");
            throw new Exception(tableName + " table already exist!");
        }
        else
        {
            TableMeta tableMeta = this.getTableSchema(tableName, columns);

            // confirmTable must report the new table; otherwise nothing is inserted and an
            // exception is thrown.
            if (confirmTable(cx, tableMeta.getCreateStatement(JdbcUtilities.getDatabaseType(cx))))
            {
                BufferedReader reader = null;
                PreparedStatement pstmt = null;
                int insertCount = 0;

                try
                {
                    // Auto-commit is off so the whole file commits or rolls back as one unit; the
                    // finally block turns it back on.
                    cx.setAutoCommit(false);
                    String sql = tableMeta.getPrepareStatement();
                    pstmt = cx.prepareStatement(sql);

                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(textFile), charset));

                    // A reserved name for the separator is replaced by its mapped value; split
                    // then uses the result as a regular expression.
                    if (TextColumn.reservedMap.containsKey(splitter))
                    {
                        splitter = TextColumn.reservedMap.get(splitter);
                    }

                    boolean insertHappened;
                    String line = reader.readLine();

                    // With a header, the first line is discarded and the next one read; only this
                    // line is trimmed.
                    if (headerFirst)
                    {
                        line = reader.readLine();
                        if (line != null)
                        {
                            line = line.trim();
                        }
                    }

                    while (line != null && !line.isEmpty())
                    {
                        // split drops trailing empty fields, e.g. a,b,, split on commas gives 2
                        // values, so columns at index 2 or 3 get null instead of an empty string.
                        String[] values = line.split(splitter);
                        int split_size = values.length;
                        insertHappened = false;

                        int index = 1;
                        for (TextColumn col : columns)
                        {
                            Object value = null;

                            if (split_size > col.getColumnIndex())
                            {
                                value = TextColumn.removeDoubleQuote(values[col.getColumnIndex()]);
                            }
                            
                            setValue(pstmt, index++, value, col.getType());
                            insertHappened = true;
                        }

                        if (insertHappened)
                        {
                            pstmt.addBatch();
                            insertCount++;
                        }

                        // Sends the batch every 5000 added rows, e.g. after rows 5000 and 10000,
                        // which keeps batches bounded; the remaining rows go out after the loop.
                        if (insertCount % 5000 == 0)
                        {
                            pstmt.executeBatch();
                        }

                        line = reader.readLine();
                    }

                    pstmt.executeBatch();
                    cx.commit();
                    return insertCount;
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                    cx.rollback();
                    // The rethrown exception carries only the message; the full cause is logged
                    // above.
                    throw new Exception(e.getMessage());
                }
                finally
                {
                    IOUtils.closeQuietly(reader);
                    JdbcUtilities.closeSafe(pstmt);
                    cx.setAutoCommit(true);
                }
            }
            else
            {
                throw new Exception(tableMeta.getName() + " table does not exist!");
            }
        }
    }
}
