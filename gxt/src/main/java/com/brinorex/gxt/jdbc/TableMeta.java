package com.brinorex.gxt.jdbc;

import com.brinorex.gxt.util.SQLConcat;

import java.util.ArrayList;
import java.util.List;

/**
 * Table metadata used to create and fill tables in generic SQL.
 */
public class TableMeta {

	public enum DatabaseType {
		PostgreSQL,
		SQLite, MicrosoftJET,
		Altibase, Kairos, Tibero,
		Oracle, MySQL, DB2, Sybase,
		MsSQL;
	}

	String tableName=null;
    List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
    List<String> keyColumns = new ArrayList<String>();

    public TableMeta() {
    }

    public TableMeta(String name) {
        this.setName(name);
    }

    /**
     * Set the name of the table.
     * 
     * @param name the name of the table.
     */
    public void setName(String name) {
        tableName = name;
    }

    /**
     * Get the name of the table, as declared in the create statement.
     * 
     * @return the name of the table.
     */
    public String getName() {
        return tableName;
    }

    /**
     * Set the columns of this table.
     * 
     * @param columns the columns to set.
     */
    public void setColumns(List<ColumnMeta> columns) {
        // The given list is stored as it is, so later changes to it show up in the generated
        // statements.
        this.columns = columns;
    }

    /**
     * Get the columns of this table.
     * 
     * @return the columns.
     */
    public List<ColumnMeta> getColumns() {
        return this.columns;
    }

    /**
     * Get the key columns, i.e. the auto-increment columns collected by the
     * last call to {@link #getCreateStatement(DatabaseType)}.
     * 
     * @return the list of keys.
     */
    public List<String> getKeyColumns() {
        return this.keyColumns;
    }

    /**
     * Returns true or false if it has a geometry column
     * 
     * @return true if it has a geometry column.
     */
    public boolean hasGeometryColumn() {
        // Returns false for an empty column list.
        for (ColumnMeta col : columns) {
            if (col.isGeometryType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a generic CREATE TABLE statement for the table.
     * 
     * @param databaseType the target database type, used to map column types.
     * 
     * @return a table create statement.
     */
    public String getCreateStatement(DatabaseType databaseType) {
    	// keyColumns is replaced on every call, so getKeyColumns reports only the auto-increment
    	// columns of the last generated statement, and a second call does not add them twice.
    	keyColumns = new ArrayList<String>();
        SQLConcat SQL = new SQLConcat();

        SQL.append("CREATE TABLE ").appendTable(tableName).append(" (");

        for( int index = 0; index < columns.size(); index++ ) {
            ColumnMeta colMeta = columns.get(index);
            SQL.appendColumn(colMeta.getName()).append(" ");
            // The type name is upper-cased so that the contains checks below match whatever case
            // the source driver reports.
            String def = colMeta.getDataTypeName().toUpperCase();
            int columnSize = colMeta.getLength();
            // An auto-increment column gets a database-specific type instead of its source type.
            // Databases without a case here get INTEGER NOT NULL, as Altibase does. Every such
            // column is also collected for the primary key.
            if (colMeta.isAutoIncrement()) {
                switch (databaseType) {
                case PostgreSQL:
                    SQL.append(" SERIAL NOT NULL");
                    break;
                case SQLite:
					SQL.append(" INTEGER");
				break;
				case MicrosoftJET:
					SQL.append(" COUNTER");
				break;
				case Altibase:
					SQL.append(" INTEGER NOT NULL");
				break;
				default:
					SQL.append(" INTEGER NOT NULL");
					break;
                }
                keyColumns.add(colMeta.getName());
            } else if (def.contains("CHAR") && columnSize > 0) {
                // LONGCHAR never gets a length. It becomes TEXT on PostgreSQL and SQLite and stays
                // as it is elsewhere.
                if (def.contains("LONGCHAR")) {
                	switch(databaseType) {
                	case PostgreSQL:
                	case SQLite:
                		def = "TEXT";
                		break;
                	default:
                		break;
                    }
                	SQL.append(def);
                } else {
                SQL.append(def + "(" + columnSize + ")");
                }
            } else {
                // The first matching check wins, so the order matters. For example, SMALLINT
                // contains INT and takes the INT branch on Altibase and MicrosoftJET.
                switch (databaseType) {
                case PostgreSQL:
                    if ( def.contains("DOUBLE")) def = "DOUBLE PRECISION";
                    break;
                case MicrosoftJET:
                    if ( def.contains("INT")) def = "LONG";
                    else if ( def.contains("SHORT")) def = "LONG";
                    else if ( def.contains("FLOAT4")) def = "SINGLE";
                    else if ( def.contains("FLOAT8")) def = "DOUBLE";
                    else if ( def.contains("DOUBLE")) def = "DOUBLE";
                    break;
                case Altibase:
                    if ( def.contains("INT")) def = "INTEGER";
                    else if ( def.contains("SHORT")) def = "SMALLINT";
                    else if ( def.contains("FLOAT4")) def = "FLOAT";
                    else if ( def.contains("FLOAT8")) def = "DOUBLE";
                    else if ( def.contains("DOUBLE")) def = "DOUBLE";
                    else if ( def.contains("LONG")) def = "BIGINT";
                    else if ( def.contains("DATE")) def = "DATE";
                    break;
				default:
					break;
                }

                SQL.append( def );
            }

            // The separator goes only between columns, never after the last one.
            if( index < columns.size() - 1 ) {
                SQL.append(", ");
            }
        }
        // The constraint is named after the table plus "_pkey", e.g. "roads_pkey". It is written
        // only when at least one auto-increment column exists, and all of them form one composite
        // key.
        if (keyColumns.size() > 0) {
            SQL.append(", ").append("CONSTRAINT ").appendColumn(tableName + "_pkey");
			SQL.append(" PRIMARY KEY (");
			for (int idx = 0; idx < keyColumns.size(); idx++ ) {
				SQL.appendColumn(keyColumns.get(idx));
				if( idx < keyColumns.size() - 1 ) {
	                SQL.append(", ");
	            }
			}
			SQL.append(")");
        }
        SQL.append(")");
        return SQL.toString();
    }

    /**
     * Creates a generic PREPARED insert statement for filling the created table.
     * 
     * @return a prepared insert statement.
     */
    public String getPrepareStatement() {
        return getPrepareStatement(0);
    }

    /**
     * Creates a generic PREPARED insert statement for filling the created table.
     * 
     * @param firstDataIndex index of the first column to include.
     * @return a prepared insert statement.
     */
    public String getPrepareStatement(int firstDataIndex) {
        SQLConcat cSQL = new SQLConcat();

        cSQL.append("INSERT INTO ").appendTable(tableName)
            .append(" (");

        // Columns before firstDataIndex get neither a name nor a placeholder. The comma comes
        // before every included column except the first, so names and placeholders stay aligned
        // one to one.
        for(int index = firstDataIndex; index < columns.size(); index++ ) {
            ColumnMeta colMeta = columns.get(index);
            if (index != firstDataIndex) {
                 cSQL.append(", ");
            }
            cSQL.appendColumn(colMeta.getName());
        }
        cSQL.append(") VALUES (");
        for(int index = firstDataIndex; index < columns.size(); index++ ) {
            ColumnMeta colMeta = columns.get(index);
            if (index != firstDataIndex) {
                cSQL.append(", ");
            }
            // Geometry columns take WKB bytes through ST_GeomFromWKB, but they still use exactly
            // one placeholder, so parameter positions are unchanged.
            if (colMeta.isGeometryType()) {
                cSQL.append("ST_GeomFromWKB(?)");
            } else {
                cSQL.append("?");
            }
        }
        cSQL.append(")");

        return cSQL.toString();    	
    }

}
