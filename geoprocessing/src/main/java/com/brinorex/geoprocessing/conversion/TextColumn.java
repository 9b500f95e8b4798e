/*
 * Describes one field of a delimited text line and offers two helpers: reservedMap gives
 * String.split a usable pattern for a named or regex-special splitter, and removeDoubleQuote
 * cleans a raw value. Escaping matters: "a|b".split("|") splits between every character, and
 * "a.b".split(".") returns an empty array.
 */
package com.brinorex.geoprocessing.conversion;

import java.util.Map;

/**
 * A column of a delimited text file: its position in a line and the table column it fills.
 */
public class TextColumn
{
    /**
     * Splitter names and splitters that are regular expression characters, with the pattern
     * String.split needs for each.
     */
    public static final Map<String, String> reservedMap = Map.of("TAB", "\t", "SPACE", " ",
            "COMMA", ",", "PIPE", "\\|", "|", "\\|", ".", "\\.");

    private String name;
    private int columnIndex;
    private String type;
    private int length;

    /**
     * @param name the name of the table column.
     * @param columnIndex the position of the value in a line, starting from 0.
     * @param type the SQL data type name, e.g. VARCHAR, INTEGER, DOUBLE or DATE.
     * @param length the length of a character type, 0 for none.
     */
    public TextColumn(String name, int columnIndex, String type, int length)
    {
        this.name = name;
        this.columnIndex = columnIndex;
        this.type = type;
        this.length = length;
    }

    public String getName()
    {
        return name;
    }

    public int getColumnIndex()
    {
        return columnIndex;
    }

    public String getType()
    {
        return type;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * Trims a value and removes the double quotes around it; doubled quotes inside become one.
     */
    public static String removeDoubleQuote(String value)
    {
        String text = value.trim();
        // A length above 1 keeps a lone quote character as it is. The text "" of two quotes
        // becomes empty.
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
        {
            // For the raw text "a ""b""" with its outer quotes, stripping those leaves a ""b"",
            // and undoubling the quotes then gives a "b".
            text = text.substring(1, text.length() - 1).replace("\"\"", "\"");
        }
        return text;
    }
}
