/*
 * Holds one table column as read from JDBC metadata and tells whether its type is spatial.
 */
package com.brinorex.gxt.jdbc;

/**
 * Column metadata: name, data type name, length and auto-increment flag.
 */
public class ColumnMeta {

    private String name;
    private String dataTypeName;
    private int length;
    private boolean autoIncrement;

    public ColumnMeta(String name, String dataTypeName, int length, boolean autoIncrement) {
        this.name = name;
        this.dataTypeName = dataTypeName;
        // The COLUMN_SIZE JDBC reports; its meaning depends on the type.
        this.length = length;
        this.autoIncrement = autoIncrement;
    }

    public String getName() {
        return name;
    }

    /**
     * Get the data type name as the database reports it, e.g. VARCHAR or geometry.
     * 
     * @return the data type name.
     */
    public String getDataTypeName() {
        return dataTypeName;
    }

    public int getLength() {
        return length;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    /**
     * Returns true if the data type is a spatial one (GEOMETRY, GEOGRAPHY or an OGC geometry type).
     * 
     * @return true for a geometry column.
     */
    public boolean isGeometryType() {
        // A case-insensitive whole-name match: "multipolygon" and "GeometryCollection" match, but
        // "POINTM" and "GEOMETRYZ" do not. A null type name throws NullPointerException.
        return dataTypeName.toUpperCase().matches(
                "GEOMETRY(COLLECTION)?|GEOGRAPHY|(MULTI)?(POINT|LINESTRING|POLYGON)");
    }
}
