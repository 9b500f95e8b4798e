/*
 * Copies one table without geometry columns from an input connection into the target connection
 * given at construction. convert reads the source metadata, builds a CREATE TABLE for the target
 * database type and applies the name policy to it. It creates the table, then reads every source
 * row and binds each value through setValue into a batched INSERT that is flushed every
 * flushInterval rows. All rows are committed together; on an SQLException it rolls back and drops
 * the new table. Set the name policy and flush interval before calling convert.
 */
package com.brinorex.gxt.jdbc;

import com.brinorex.gxt.enumeration.NamePolicy;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

/**
 * Imports a database table from one connection to another.
 */
public class TableToTableOp {

    protected static final Logger LOGGER = Logging.getLogger(TableToTableOp.class);

    /**
     * Replaced on each convert call. After the name policy runs it holds the output table name,
     * which the INSERT and the DROP on failure both use.
     */
    private TableMeta tableMeta = null;
    private Connection targetConn = null;
	private TableMeta.DatabaseType targetDatabaseType = TableMeta.DatabaseType.PostgreSQL;

	private NamePolicy namePolicy = NamePolicy.NORMAL;

    /**
     * Used as a modulus in convert, so it must be positive.
     */
    private int flushInterval = 1000;

    /**
     * Set from the input connection on each convert, while outputIsAccess is fixed from the target
     * connection at construction. Both choose how setValue converts string values.
     */
    private boolean inputIsAccess = false;
	private boolean outputIsAccess = false;

	public TableToTableOp(Connection connection, TableMeta.DatabaseType databaseType) {
        this.targetConn = connection;
        this.targetDatabaseType = databaseType;
        this.outputIsAccess = JdbcUtilities.isAccessDatabase(connection);
    }

    /**
     * Copies a table without geometry columns from the input connection to the target connection.
     * 
     * @param inputConnection the connection to read from.
     * @param inputTable the name of the table to copy.
     * @param outputTable the name of the output table, applied when a name policy changes case.
     * @return the number of copied rows, or -1 on failure.
     * @throws SQLException if the table is a system table, has a geometry column or cannot be created.
     */
    public int convert(Connection inputConnection, String inputTable, String outputTable) throws SQLException {
        // Stays -1 if table creation is declined. It becomes 0 only once rows are about to be
        // read.
        int process_count = -1;
        if (isSystemTable(inputTable)) {
			LOGGER.log(Level.WARNING, inputTable + " is a system table!");
			throw new SQLException(inputTable + " is a system table!");
		}

        tableMeta = JdbcUtilities.getTableMetaData(inputConnection, inputTable);

		if(tableMeta.hasGeometryColumn()) {
			LOGGER.log(Level.WARNING, inputTable + " has a geometry column!");
			throw new SQLException(inputTable + " has a geometry column!");
		}

		// Set before any setValue call, because it depends on this call's input connection.
		this.inputIsAccess = JdbcUtilities.isAccessDatabase(inputConnection);

		// the create statement names the output table, as the insert below does
		if (namePolicy != NamePolicy.NORMAL) tableMeta.setName(outputTable);
		// Built after the rename, so the name inside it and its "<name>_pkey" constraint use the
		// output name.
		String schemaDefinition = tableMeta.getCreateStatement(this.targetDatabaseType);
		LOGGER.log(Level.INFO, schemaDefinition);
		// The case change covers the whole statement text, including types and the constraint. The
		// table name is reset to match, so the INSERT and the DROP name the same table. With
		// NORMAL, the name read from the metadata stays and outputTable is not used.
		switch(namePolicy) {
		case UPPERCASE:
			schemaDefinition = schemaDefinition.toUpperCase();
			tableMeta.setName(outputTable.toUpperCase());
			break;
		case LOWERCASE:
			schemaDefinition = schemaDefinition.toLowerCase();
			tableMeta.setName(outputTable.toLowerCase());
			break;
		default:
			break;
		}

		try {
        	// A creation failure is rethrown with confirmTable's message, which carries the full
        	// CREATE statement.
        	if (!confirmTable(targetConn, tableMeta.getName(), schemaDefinition)) return process_count;
        } catch (SQLException e) {
            throw new SQLException(e.getMessage());
        }

    	Statement stmt = null;
    	ResultSet rs = null;
    	PreparedStatement pstmt = null;
        try {
        	String pstmtSQL = tableMeta.getPrepareStatement();
        	// The same case change as the CREATE, so identifiers in the INSERT match the created
        	// table.
        	switch(namePolicy) {
    		case UPPERCASE:
    			pstmtSQL = pstmtSQL.toUpperCase();
    			break;
    		case LOWERCASE:
    			pstmtSQL = pstmtSQL.toLowerCase();
    			break;
    		default:
    			break;
        	}
            // Turning autocommit off lets every batch commit or roll back as one unit. The finally
            // block turns it back on.
            targetConn.setAutoCommit(false);
            pstmt = targetConn.prepareStatement(pstmtSQL);

            stmt = inputConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Embedded double quotes are doubled inside the quoted name, e.g. my"tab becomes
            // "my""tab".
            rs = stmt.executeQuery("SELECT * FROM \"" + inputTable.replace("\"", "\"\"") + "\"");

            // Parameter index is the list position plus one, matching the placeholder order of
            // getPrepareStatement(0). Values are fetched by column name, not by position.
            int column_count = tableMeta.getColumns().size();
            
            process_count = 0;
            while (rs.next()) {
                for (int index = 1; index <= column_count; index++) {
                    ColumnMeta currentCol = tableMeta.getColumns().get(index - 1);
                    Object curObj = rs.getObject(currentCol.getName());
                    setValue(pstmt, index, curObj, currentCol.getDataTypeName());
                }
                pstmt.addBatch();
                // The count is incremented before the test. With an interval of 1000, batches run
                // after rows 1000 and 2000, and the remainder runs at the final executeBatch. An
                // empty table commits with a result of 0.
                if(++process_count % flushInterval == 0) {
                	pstmt.executeBatch();
                }
            }
        	pstmt.executeBatch();
            targetConn.commit();
        } catch (SQLException e) {
        	// Any failure while filling the table returns -1. The DROP sits in a finally block so
        	// it runs even when the rollback itself fails.
        	process_count = -1;
        	try {
				targetConn.rollback();
				targetConn.setAutoCommit(true);
			} catch (SQLException e1) {
                LOGGER.log(Level.FINER, e1.getMessage(), e1);
			} finally {
                // remove the partially filled target table
                JdbcUtilities.executeSQL(targetConn, "DROP TABLE \"" + tableMeta.getName().replace("\"", "\"\"") + "\"");
                LOGGER.log(Level.WARNING, tableMeta.getName() + " table deleted!");
			}
        } finally {
			// Runs on both success and failure, restoring autocommit and closing the reader, the
			// query statement and the insert statement.
			try {
				targetConn.setAutoCommit(true);
			} catch (SQLException e1) {
				LOGGER.log(Level.FINER, e1.getMessage(), e1);
			}
			JdbcUtilities.closeSafe(rs, stmt, pstmt);
        }

        return process_count;
    }

	/**
	 * @param pstmt prepared statement
	 * @param index parm index starting from 1
	 * @param srcVal source value
	 * @param columnType data type name of the source column
	 * @throws SQLException if the value cannot be parsed or bound for its column type
	 * 
	 *              important!!! index starts from 1
	 */
	private void setValue(PreparedStatement pstmt, int index, Object srcVal, String columnType) throws SQLException {
		// A null value, or one that is blank after trimming, is bound as SQL NULL. This holds even
		// for text columns, so "  " becomes NULL. The first substring match on the upper-cased
		// type wins: "LONGCHAR" hits CHAR and becomes VARCHAR, "LONGBINARY" is caught before LONG,
		// and "BIGINT" hits INT and becomes INTEGER.
		try {
			if (srcVal == null || "".equals(srcVal.toString().trim())) {
				columnType = columnType.toUpperCase();
				if (columnType.contains("CHAR")
						|| columnType.contains("STR")
						|| columnType.contains("TEXT")
					) {
					pstmt.setNull(index, java.sql.Types.VARCHAR);
				} else if (columnType.contains("LONGBINARY")) {
					pstmt.setNull(index, java.sql.Types.LONGVARBINARY);
				} else if (columnType.contains("DOUBLE")) {
					pstmt.setNull(index, java.sql.Types.DOUBLE);
				} else if (columnType.contains("FLOAT")) {
					pstmt.setNull(index, java.sql.Types.FLOAT);
				} else if (columnType.contains("SINGLE")) {
					pstmt.setNull(index, java.sql.Types.FLOAT);
				} else if (columnType.contains("DECIMAL")) {
					pstmt.setNull(index, java.sql.Types.DECIMAL);
				} else if (columnType.contains("REAL")) {
					pstmt.setNull(index, java.sql.Types.REAL);
				} else if (columnType.contains("INT")) {
					pstmt.setNull(index, java.sql.Types.INTEGER);
				} else if (columnType.contains("LONG")) {
					pstmt.setNull(index, java.sql.Types.INTEGER);
				} else if (columnType.contains("SHORT") || columnType.contains("SMALLINT")) {
					pstmt.setNull(index, java.sql.Types.SMALLINT);
				} else if (columnType.contains("DATE")) {
					pstmt.setNull(index, java.sql.Types.DATE);
				} else if (columnType.contains("BOOL")) {
					pstmt.setNull(index, java.sql.Types.BOOLEAN);
				} else {
					pstmt.setNull(index, java.sql.Types.NULL);
				}
			} else {
				// Here columnType is not upper-cased, so these matches are case-sensitive. Raw
				// binary is passed through untouched; every other value is parsed from its
				// toString form.
				if (columnType.contains("LONGBINARY")) {
					pstmt.setObject(index, srcVal);
				} else {
					String strVal = srcVal.toString();
					if (columnType.contains("DOUBLE")) {
						pstmt.setDouble(index, Double.parseDouble(strVal));
					} else if (columnType.contains("FLOAT")) {
						pstmt.setFloat(index, Float.parseFloat(strVal));
					} else if (columnType.contains("SINGLE")) {
						pstmt.setFloat(index, Float.parseFloat(strVal));
					} else if (columnType.contains("DECIMAL")) {
						pstmt.setBigDecimal(index, new BigDecimal(strVal));
					} else if (columnType.contains("REAL")) {
						pstmt.setDouble(index, Double.parseDouble(strVal));
					} else if (columnType.contains("SHORT")) {
						pstmt.setInt(index, Short.parseShort(strVal));
					} else if (columnType.contains("SMALLINT")) {
						pstmt.setInt(index, Short.parseShort(strVal));
					} else if (columnType.contains("INT")) {
						pstmt.setLong(index, Long.parseLong(strVal));
					} else if (columnType.contains("LONG")) {
						pstmt.setLong(index, Long.parseLong(strVal));
					} else if (columnType.contains("SERIAL")) {
						pstmt.setLong(index, Long.parseLong(strVal));
					} else if (columnType.contains("COUNTER")) {
						pstmt.setLong(index, Long.parseLong(strVal));
					} else if (columnType.contains("BOOL")) {
						pstmt.setBoolean(index, Boolean.parseBoolean(strVal));
					} else if (this.inputIsAccess && srcVal instanceof String) {
						if (outputIsAccess) {
							pstmt.setObject(index, srcVal);
						} else {
							pstmt.setObject(index, JdbcUtilities.fromAccess(strVal));
						}
					} else if (outputIsAccess) {
						pstmt.setObject(index, JdbcUtilities.toAccess(strVal));
					} else {
						pstmt.setObject(index, srcVal);
					}
				}
			}
		} catch (NumberFormatException e) {
			// A value that will not parse surfaces as an SQLException, so convert rolls back and
			// drops the target table.
			throw new SQLException("NumberFormatException: " + columnType + " != " + srcVal, e);
		}
	}

    /**
     * Executes the CREATE statement and returns true. On failure it throws with the statement
     * text, and the driver's cause is not attached.
     */
    private boolean confirmTable(Connection dbCon, String outputTable, String schemaDefinition) throws SQLException {
        Statement stmt = null;
        try {
            stmt = dbCon.createStatement();
            stmt.execute(schemaDefinition);
        } catch (SQLException e) {
            throw new SQLException("cannot create table: " + schemaDefinition);
        } finally {
            JdbcUtilities.closeSafe(stmt);
        }
        return true;
    }

	/**
	 * Checks, case-insensitively, for an exact match against a fixed list of spatial metadata and
	 * system table names. convert refuses any table on this list.
	 */
	private boolean isSystemTable(String table) {
		if (table.equalsIgnoreCase("STO_GEOMETRY_COLUMNS")) return true;
		if (table.equalsIgnoreCase("STO_SPATIAL_REF_SYS")) return true;
		if (table.equalsIgnoreCase("GEOMETRY_COLUMNS")) return true;
		if (table.equalsIgnoreCase("SPATIAL_REF_SYS")) return true;
		if (table.equalsIgnoreCase("SYS_PLAN_VIEW")) return true;
		if (table.equalsIgnoreCase("SPATIAL_REF_SYS_BASE")) return true;
		if (table.equalsIgnoreCase("GEOMETRY_COLUMNS_BASE")) return true;
		if (table.equalsIgnoreCase("geography_columns")) return true;

		return false;
	}

	public void setNamePolicy(NamePolicy namePolicy) {
		this.namePolicy = namePolicy;
	}

	public NamePolicy getNamePolicy() {
		return namePolicy;
	}

	public int getFlushInterval() {
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}
}
