/*
 * Copies SQLite tables between files in a temporary folder with TableToTableOp and compares the
 * target with a dump of the source under each NamePolicy. It also checks that geometry and system
 * tables are refused and that a name matching another as a LIKE pattern does not pull that table
 * in. It further checks that BIGINT values survive and that a failed copy leaves no table.
 */
package com.brinorex.gxt.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brinorex.gxt.enumeration.NamePolicy;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableToTableOpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection open(String name) throws SQLException {
        // Each name is its own database file, removed along with the temporary folder.
        return DriverManager.getConnection("jdbc:sqlite:" + new File(tmp.getRoot(), name));
    }

    private static String inCase(NamePolicy policy, String name) {
        return policy == NamePolicy.UPPERCASE ? name.toUpperCase()
                : policy == NamePolicy.LOWERCASE ? name.toLowerCase() : name;
    }

    /** The column labels, then the rows ordered by the first column, one line each. */
    private static String dump(Connection cx, String table) throws SQLException {
        StringBuilder sb = new StringBuilder();
        // ORDER BY 1 fixes the row order; the table name is not quoted, so SQLite matches it
        // whatever its case.
        try (Statement st = cx.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
            int n = rs.getMetaData().getColumnCount();
            for (int i = 1; i <= n; i++) sb.append(rs.getMetaData().getColumnLabel(i)).append(',');
            while (rs.next()) {
                sb.append('\n');
                // A NULL column prints as null, as StringBuilder does for a null String, and every
                // value ends with a comma.
                for (int i = 1; i <= n; i++) sb.append(rs.getString(i)).append(',');
            }
        }
        return sb.toString();
    }

    @Test
    public void convertCopiesTableUnderEachNamePolicyAndRefusesSystemAndGeometryTables() throws Exception {
        try (Connection src = open("src.db")) {
            try (Statement st = src.createStatement()) {
                st.execute("CREATE TABLE roads (id INTEGER PRIMARY KEY AUTOINCREMENT, Name VARCHAR(20), "
                        + "lanes INTEGER, width REAL, opened DATE)");
                // The NULLs in lanes and opened check that missing values copy as missing.
                st.execute("INSERT INTO roads (Name, lanes, width, opened) VALUES ('Main St', 4, 12.5, '2020-05-01'),"
                        + " ('Side Rd', NULL, 6.25, '2021-01-31'), ('Ring', 2, 7.0, NULL)");
                // A table with a POINT column, which convert must refuse.
                st.execute("CREATE TABLE parcels (id INTEGER, geom POINT)");
            }
            // A limit of 2 splits the dump into the header line and all the rows, since only the
            // header changes case.
            String[] expected = dump(src, "roads").split("\n", 2);
            for (NamePolicy policy : NamePolicy.values()) {
                try (Connection dst = open(policy + ".db")) {
                    assertEquals(TableMeta.DatabaseType.SQLite, JdbcUtilities.getDatabaseType(dst));
                    TableToTableOp op = new TableToTableOp(dst, JdbcUtilities.getDatabaseType(dst));
                    op.setNamePolicy(policy);
                    // convert returns the number of rows copied.
                    assertEquals(3, op.convert(src, "roads", "Roads_Copy"));
                    // NORMAL keeps the input names; the others take the output name, all in their case
                    String table = policy == NamePolicy.NORMAL ? "roads" : "Roads_Copy";
                    assertEquals(inCase(policy, expected[0]) + "\n" + expected[1], dump(dst, table));
                    // The primary key survives the copy, named in the policy's case.
                    try (ResultSet rs = dst.getMetaData().getPrimaryKeys(null, null, table)) {
                        rs.next();
                        assertEquals(inCase(policy, "id"), rs.getString("COLUMN_NAME"));
                    }
                    try (ResultSet rs = dst.getMetaData().getTables(null, null, table, null)) {
                        rs.next();
                        assertEquals(inCase(policy, table), rs.getString("TABLE_NAME"));
                    }
                    // geometry_columns is never created in src, yet convert must still throw an
                    // SQLException.
                    assertThrows(SQLException.class, () -> op.convert(src, "geometry_columns", "g"));
                    assertThrows(SQLException.class, () -> op.convert(src, "parcels", "p"));
                }
            }
            // Targets without an auto-increment form of their own (Oracle, MySQL, DB2, ...) give the key a type
            assertTrue(JdbcUtilities.getTableMetaData(src, "roads").getCreateStatement(TableMeta.DatabaseType.Oracle)
                    .startsWith("CREATE TABLE \"roads\" (\"id\"  INTEGER NOT NULL, "));
        }
    }

    @Test
    public void convertTakesTheNamedTableAloneAndKeepsBigintValues() throws Exception {
        try (Connection src = open("src.db"); Connection dst = open("dst.db")) {
            try (Statement st = src.createStatement()) {
                // axb matches a_b as a LIKE pattern
                st.execute("CREATE TABLE a_b (id INTEGER, big BIGINT)");
                // 5000000000 is above the int maximum of 2147483647, so a value read as an int
                // would not survive.
                st.execute("INSERT INTO a_b VALUES (1, 7), (2, 5000000000)");
                st.execute("CREATE TABLE axb (other INTEGER)");
            }
            // Only the two rows of a_b come over; the dump below shows no column from axb.
            assertEquals(2, new TableToTableOp(dst, TableMeta.DatabaseType.SQLite).convert(src, "a_b", "a_b"));
            assertEquals("id,big,\n1,7,\n2,5000000000,", dump(dst, "a_b"));

            // 2.5 does not parse as an integer: the copy fails rather than repeat the row before's 2
            try (Statement st = src.createStatement()) {
                st.execute("CREATE TABLE rates (id INTEGER, n INTEGER)");
                // SQLite keeps 2.5 as a real in the INTEGER column, so the source really holds a
                // non-integer.
                st.execute("INSERT INTO rates VALUES (1, 2), (2, 2.5)");
            }
            // A failed copy returns -1 and leaves no partial table behind.
            assertEquals(-1, new TableToTableOp(dst, TableMeta.DatabaseType.SQLite).convert(src, "rates", "rates"));
            assertFalse(JdbcUtilities.existTable(dst, "rates"));
        }
    }
}
