/*
 * Opens a folder of shapefiles as one ShapefileFolderStore, reading the .dbf text either in the
 * EUC-KR default charset or in a given one. The one-argument form only forwards to the
 * two-argument form.
 */
package com.brinorex.gxt;

import java.io.File;
import java.nio.charset.Charset;

import org.geotools.data.DataStore;
import org.geotools.data.shapefile.ShapefileFolderStore;

/**
 * Opens the data stores that the operations write to and read back from.
 */
public class DataStoreFactory {

    /**
     * The shapefiles of a folder as one store, one type per .shp file. The .dbf text is read as
     * EUC-KR, the charset ShapefileWriterOp writes by default.
     */
    public static DataStore getShapefileDataStore(String folder) {
        return getShapefileDataStore(folder, Charset.forName("EUC-KR"));
    }

    /** The shapefiles of a folder as one store, the .dbf text read in the given charset. */
    public static DataStore getShapefileDataStore(String folder, Charset charset) {
        return new ShapefileFolderStore(new File(folder), charset);
    }
}
