/*
 * Loads CSV files into tables of a SQLite file database through TextfileToTableOp. It checks typed
 * columns, empty fields becoming NULL, a second load into an existing table throwing, a
 * LIKE-pattern lookalike name not blocking a table, and a header-only file loading no rows.
 */
package com.brinorex.geoprocessing.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextfileToTableOpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void executeLoadsCsvIntoNewTableAndRefusesExistingTable() throws Exception {
        File csv = tmp.newFile("cities.csv");
        // A quoted first field, an empty founded for Busan and an empty pop for Incheon.
        Files.write(csv.toPath(), Arrays.asList("name,pop,area,founded", "\"서울\",9500000,605.2,1949-08-15",
                "Busan,3400000,770.0,", "Incheon,,1063.3,1981-07-01"), StandardCharsets.UTF_8);
        // Column names need not match the header: field 0, headed name, loads into city.
        List<TextColumn> columns = Arrays.asList(new TextColumn("city", 0, "VARCHAR", 20),
                new TextColumn("pop", 1, "INTEGER", 0), new TextColumn("area", 2, "DOUBLE", 0),
                new TextColumn("founded", 3, "DATE", 0));
        // The JDBC URL creates the database file on first connection.
        try (Connection cx = DriverManager.getConnection("jdbc:sqlite:" + new File(tmp.getRoot(), "t.db"))) {
            TextfileToTableOp op = new TextfileToTableOp(cx);
            // true skips the header, so 3 data rows load.
            assertEquals(3, op.execute(csv, StandardCharsets.UTF_8, "COMMA", true, columns, "cities"));

            StringBuilder rows = new StringBuilder();
            try (Statement st = cx.createStatement();
                    ResultSet rs = st.executeQuery("SELECT city, pop, area, founded FROM cities ORDER BY area")) {
                while (rs.next()) {
                    // getObject keeps a NULL pop as null, where getInt would give 0.
                    rows.append(rs.getString(1)).append(',').append(rs.getObject(2)).append(',')
                            .append(rs.getDouble(3)).append(',').append(rs.getDate(4)).append(';');
                }
            }
            assertEquals("서울,9500000,605.2,1949-08-15;Busan,3400000,770.0,null;Incheon,null,1063.3,1981-07-01;",
                    rows.toString());

            // Any Exception type satisfies this check.
            assertThrows(Exception.class,
                    () -> op.execute(csv, StandardCharsets.UTF_8, ",", true, columns, "cities"));

            // a table whose name matches st_1 as a LIKE pattern does not make st_1 exist
            try (Statement st = cx.createStatement()) {
                // In a LIKE pattern, _ matches any one character, so stx1 would match st_1.
                st.execute("CREATE TABLE stx1 (a INTEGER)");
            }
            // st_1 is still created and filled.
            assertEquals(3, op.execute(csv, StandardCharsets.UTF_8, "COMMA", true, columns, "st_1"));

            // a file of its header alone loads no row
            File header = tmp.newFile("header.csv");
            Files.write(header.toPath(), Arrays.asList("name,pop,area,founded"), StandardCharsets.UTF_8);
            // Only the header line, so 0 rows.
            assertEquals(0, op.execute(header, StandardCharsets.UTF_8, "COMMA", true, columns, "none"));
        }
    }
}
