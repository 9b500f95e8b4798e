/*
 * Collects SQL in one StringBuilder: append adds text exactly as given, while table and column
 * names are wrapped in double quotes.
 */
package com.brinorex.gxt.util;

/**
 * Builds an SQL statement piece by piece, quoting table and column names.
 */
public class SQLConcat {

    private final StringBuilder sql = new StringBuilder();

    /**
     * Appends plain SQL text.
     * 
     * @param text the text to append.
     * @return this builder.
     */
    public SQLConcat append(String text) {
        sql.append(text);
        return this;
    }

    /**
     * Appends a table name as a quoted identifier.
     * 
     * @param name the table name.
     * @return this builder.
     */
    public SQLConcat appendTable(String name) {
        // Tables and columns share one quoting rule.
        return appendColumn(name);
    }

    /**
     * Appends a column name as a quoted identifier; embedded double quotes are doubled.
     * 
     * @param name the column name.
     * @return this builder.
     */
    public SQLConcat appendColumn(String name) {
        // Doubling keeps the name a single identifier: the name a"b becomes "a""b".
        sql.append('"').append(name.replace("\"", "\"\"")).append('"');
        return this;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
