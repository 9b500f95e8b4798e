/*
 * Turns a feature collection into a zipped shapefile and streams the zip bytes to a WPS response.
 * encode writes the shapefile into the WPSStorageCleaner's storage folder using a name built from
 * the schema type name plus a timestamp. It then zips whichever of the .shp, .shx, .dbf and .prj
 * parts exist, copies the zip into the output stream, and deletes both the parts and the zip. The
 * Shapefile holder is the value type for both input and output, but decode does not read anything.
 */
package com.brinorex.process.ppio;

import com.brinorex.geoprocessing.conversion.ShapefileWriterOp;
import com.brinorex.gxt.util.ZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geoserver.wps.WPSStorageCleaner;
import org.geoserver.wps.ppio.BinaryPPIO;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.util.logging.Logging;

public class ShapefilePPIO extends BinaryPPIO {
    protected static final Logger LOGGER = Logging.getLogger(ShapefilePPIO.class);
    /**
     * Supplies the folder where the shapefile parts and the temporary zip are written.
     */
    WPSStorageCleaner storage;
    /**
     * A holder for the feature collection to export; encode reads its only field and nothing else.
     */
    public static class Shapefile {
        SimpleFeatureCollection simpleFeatureCollection;

        public SimpleFeatureCollection getSimpleFeatureCollection() {
            return simpleFeatureCollection;
        }

        public void setSimpleFeatureCollection(
                SimpleFeatureCollection simpleFeatureCollection) {
            this.simpleFeatureCollection = simpleFeatureCollection;
        }

        
    }
    
    protected ShapefilePPIO(WPSStorageCleaner storage) {
        // Shapefile serves as both the external and the internal type, and the output is declared
        // as application/zip.
        super(Shapefile.class, Shapefile.class, "application/zip");
        this.storage = storage;
    }
    
    @Override
    public void encode(Object value, OutputStream os)
        throws Exception {
        Shapefile shapeFile = (Shapefile) value;
        SimpleFeatureCollection inputFeatures = shapeFile.getSimpleFeatureCollection();
        String processFolder = storage.getStorage().getAbsolutePath();
        SimpleFeatureSource shpSfs = null;
        String outputName = null;
        
        try {
            // set output file name by input typeName 
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_S");
            // The pattern ends in milliseconds, so for a type name "roads" the name is "roads_"
            // followed by date, time and milliseconds. Two encodes of the same type within the
            // same millisecond produce the same name.
            String serialID = dataFormat.format(Calendar.getInstance().getTime());
            outputName = new StringBuilder(String.valueOf(inputFeatures.getSchema().getTypeName())).append("_").append(serialID).toString();
            
            ShapefileWriterOp exportOp = new ShapefileWriterOp();
            // The zip step below expects this call to leave files named outputName plus each
            // extension inside processFolder.
            shpSfs = exportOp.execute(inputFeatures, processFolder, outputName);
        } catch (Exception e) {
            // Failures are logged at FINEST and passed on, so the caller does not take an empty
            // response for the shapefile.
            LOGGER.log(Level.FINEST, e.getMessage(), e);
            throw e;
        }        

        // When the writer returns null, nothing is written to the output stream and no files are
        // removed.
        if (shpSfs != null) {
            // output to zip
            File zipFile = File.createTempFile(outputName, ".zip", storage.getStorage());
            
            String[] shpExts = {".shp", ".shx", ".dbf", ".prj" };
            String archiveName = zipFile.getAbsolutePath();
            ZipArchive zipArchive = new ZipArchive();

            // If the archive cannot be created, nothing is copied to the output stream and nothing
            // is deleted.
            if (zipArchive.createArchive(archiveName)) {
                for (int i = 0; i < shpExts.length; i++) {
                    String inputPath = new StringBuilder(processFolder).append(File.separator).append(outputName).append(shpExts[i]).toString();
                    File inputFile = new File(inputPath);

                    // Parts that were not produced, such as a missing .prj, are skipped instead of
                    // failing the archive.
                    if (inputFile.exists()) {
                        zipArchive.addFile(inputPath);
                    }
                }
                zipArchive.closeArchive();

                // return to output stream
                int BUFFER_SIZE = 2048;
                FileInputStream fileInputStream = null;

                fileInputStream = new FileInputStream(zipFile);

                byte[] byteBuf = new byte[BUFFER_SIZE];
                int bytesRead;

                try {
                    // read returns -1 at end of file; each chunk of up to 2048 bytes is written
                    // with its exact length, so the last partial buffer is not padded.
                    while ((bytesRead = fileInputStream.read(byteBuf)) != -1) {
                        os.write(byteBuf, 0, bytesRead);
                    }
                } finally {
                    // The zip is closed even if writing to the response fails, so the deletes
                    // below can still act on it in later cleanup.
                    fileInputStream.close();
                }
                os.flush();

                // remove files in shapefile
                for (int j = 0; j < shpExts.length; j++) {
                    String inputPath = new StringBuilder(processFolder).append(File.separator).append(outputName).append(shpExts[j]).toString();
                    File inputFile = new File(inputPath);

                    if (inputFile.exists()) {
                        inputFile.delete();
                    }
                }
                zipFile.delete();
            }
        } 
    }

    @Override
    public Object decode(InputStream input) throws Exception {
        // The input stream is not read, and any input decodes to null.
        return null;
    }
    @Override
    public String getFileExtension() {
        // Matches the application/zip type given to the constructor.
        return "zip";
    }

}
