/*
 * Writes a feature collection to a shapefile set (.shp, .shx, .dbf and optionally .prj),
 * optionally reprojecting it to a target CRS, then reopens the result as a feature source. Each
 * feature's geometry and attributes are streamed through GeoTools low-level writers. execute
 * drives the run: init resets counters, opens storage files and writes placeholder headers; the
 * loop writes records while tracking file length, record count and bounds; writerPrj adds the
 * projection; close rewrites the real headers and moves the storage files onto their final names.
 * createDbaseHeader decides through writeFlags which attributes become dbf columns, and
 * writerAttributes follows those flags for each feature. All run state lives in instance fields,
 * so one instance can serve only one run at a time.
 */
package com.brinorex.geoprocessing.conversion;

import com.brinorex.gxt.DataStoreFactory;
import com.brinorex.gxt.enumeration.NamePolicy;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.DataStore;
import org.geotools.data.Query;
import org.geotools.data.shapefile.ShpFileType;
import org.geotools.data.shapefile.ShpFiles;
import org.geotools.data.shapefile.StorageFile;
import org.geotools.data.shapefile.dbf.DbaseFileException;
import org.geotools.data.shapefile.dbf.DbaseFileHeader;
import org.geotools.data.shapefile.dbf.DbaseFileWriter;
import org.geotools.data.shapefile.shp.JTSUtilities;
import org.geotools.data.shapefile.shp.ShapeHandler;
import org.geotools.data.shapefile.shp.ShapeType;
import org.geotools.data.shapefile.shp.ShapefileWriter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.FeatureTypes;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public class ShapefileWriterOp
{
    protected static final Logger LOGGER = Logging.getLogger(ShapefileWriterOp.class);

    /**
     * Case applied both to the output file name and to every dbf column name; NORMAL leaves names
     * as given.
     */
    private NamePolicy namePolicy = NamePolicy.NORMAL;
    /**
     * Storage files for SHP, SHX, DBF and PRJ. init fills this map, the run writes to the files,
     * and close moves them onto the real file names and then clears the map.
     */
    private Map<ShpFileType, StorageFile> storageFiles;

    private ShapeType shapeType;
    /**
     * Running .shp length in bytes. It starts at the 100-byte file header and grows by each
     * record's content length plus its 8-byte record header; init resets it.
     */
    private int shapefileLength = 100;
    /**
     * Count of records actually written, so features with null or empty geometry are not counted;
     * close rewrites the headers only when it is above zero.
     */
    private int numberOfFeatures = 0;
    /**
     * Shape handler for shapeType, used here only to measure each geometry's record length; it is
     * set together with shapeType when createDbaseHeader meets a geometry attribute.
     */
    private ShapeHandler handler;

    private ShapefileWriter shpWriter;

    private DbaseFileWriter dbfWriter;
    private FileChannel dbfChannel;
    /**
     * Default dbf text encoding; execute passes the same charset when it reopens the written
     * shapefile, so attribute text is read back in the encoding it was written with.
     */
    private Charset dbfCharset = Charset.forName("EUC-KR");
    private TimeZone dbfTimeZone = TimeZone.getDefault();
    private DbaseFileHeader dbfHeader;
    /**
     * One entry per schema attribute: 1 where the attribute became a dbf column, 0 for geometry
     * and unsupported types.
     */
    private byte[] writeFlags;
    /**
     * Row buffer reused for every feature, sized to the number of dbf columns.
     */
    private Object[] transferCache;

    /**
     * Union of the envelopes of the written geometries, measured after any reprojection; close
     * writes it into the .shp header.
     */
    private Envelope bounds;

    public void setNamePolicy(NamePolicy namePolicy)
    {
        this.namePolicy = namePolicy;
    }

    public NamePolicy getNamePolicy()
    {
        return namePolicy;
    }

    public Charset getDbfCharset()
    {
        return dbfCharset;
    }

    public void setDbfCharset(Charset dbfCharset)
    {
        this.dbfCharset = dbfCharset;
    }

    public void executeBatch(DataStore sourceStore, String outputFolder) throws IOException
    {
        executeBatch(sourceStore, outputFolder, null);
    }

    /**
     * Converts each feature type of the store into a shapefile of the same local name in
     * outputFolder, skipping types without a geometry and types with a zero count. A failure in
     * one type is logged and the loop moves on, so one bad layer does not stop the batch; progress
     * and timing go to standard output.
     */
    public void executeBatch(DataStore sourceStore, String outputFolder, CoordinateReferenceSystem targetCRS) throws IOException
    {
        SimpleFeatureSource out = null;
        List<Name> sourceNames = sourceStore.getNames();

        for (Name sourceName : sourceNames)
        {
            SimpleFeatureSource in = sourceStore.getFeatureSource(sourceName);
            SimpleFeatureType schema = in.getSchema();
            String outputName = sourceName.getLocalPart();

            if (schema.getGeometryDescriptor() == null)
            {
                System.out.println(outputName + " is a attribute table");
            }
            else
            {
                // Counts with a FID-only query; a zero count skips the layer before any files are
                // created.
                int featureCount = in.getCount(Query.FIDS);

                if (featureCount == 0)
                {
                    System.out.println(outputName + " feature count = 0");
                }
                else
                {
                    long startTime = System.currentTimeMillis();

                    try
                    {
                        out = execute(in.getFeatures(), outputFolder, outputName, targetCRS);
                        
                        // Elapsed seconds, e.g. 2350 ms becomes 2.35.
                        double processTime = (System.currentTimeMillis() - startTime) / 1000.0;
                        // Counts records in the reopened shapefile, which can be lower than
                        // featureCount because features without geometry are skipped.
                        int outputCount = out.getCount(Query.FIDS);
                        System.out.println(sourceName + " = " + outputCount + ", process time = " + processTime);
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.WARNING, e.getLocalizedMessage(), e);
                    }
                }
            }
        }
    }
    
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String dataStore, String outptuName) throws IOException
    {
        return execute(inputFeatures, dataStore, outptuName, null);
    }

    /**
     * Returns null without creating files when the collection is empty. With a targetCRS,
     * geometries are reprojected from the schema's CRS. If getMathTransform gives null, geometries
     * are written unchanged and the source CRS goes into the .prj.
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String dataStore, String outptuName, CoordinateReferenceSystem targetCRS) throws IOException
    {
        if (inputFeatures.size() == 0)
        {
            System.out.println(outptuName + " feature count = 0");
            return null;
        }
        else
        {
            SimpleFeatureType inputSchema = inputFeatures.getSchema();
            CoordinateReferenceSystem sourceCRS = inputSchema.getCoordinateReferenceSystem();
            MathTransform transform = null;

            if (targetCRS != null)
            {
                transform = getMathTransform(sourceCRS, targetCRS);
            }

            // The case policy applies to the file name, not to the folder; the written file is
            // reopened under that name.
            switch (namePolicy)
            {
            case UPPERCASE:
                outptuName = outptuName.toUpperCase();
                break;
            case LOWERCASE:
                outptuName = outptuName.toLowerCase();
                break;
            }

            // init must run before the loop: it creates the writers and, through
            // createDbaseHeader, sets the shapeType and handler that the loop relies on.
            init(inputSchema, dataStore, outptuName);
            bounds = new Envelope();
            SimpleFeatureIterator featureIter = null;

            try
            {
                featureIter = inputFeatures.features();
                while (featureIter.hasNext())
                {
                    SimpleFeature feature = featureIter.next();                    
                    Geometry geometry = (Geometry) feature.getDefaultGeometry();

                    // Null or empty geometries produce neither a .shp record nor a dbf row, so the
                    // two files keep the same record count.
                    if (geometry == null || geometry.isEmpty())
                    {
                        continue;
                    }

                    if (transform == null)
                    {
                        // Coerces the geometry into the collection form expected for shapeType, so
                        // every record matches the shape type in the header.
                        geometry = JTSUtilities.convertToCollection(geometry, shapeType);
                    }
                    else
                    {
                        try
                        {
                            // Reprojection comes before the collection conversion, so length and
                            // bounds are measured on the coordinates actually written.
                            geometry = JTS.transform(geometry, transform);
                            geometry = JTSUtilities.convertToCollection(geometry, shapeType);
                        }
                        catch (MismatchedDimensionException e)
                        {
                            // Both reprojection failures are rethrown as IOException; the finally
                            // block still closes and moves the partly written files.
                            throw new IOException(e.getMessage(), e);
                        }
                        catch (TransformException e)
                        {
                            throw new IOException(e.getMessage(), e);
                        }
                    }

                    // Adds the record's content length plus 8 bytes of record header, e.g. a first
                    // record of 120 content bytes moves the length from 100 to 228.
                    shapefileLength += handler.getLength(geometry) + 8;
                    shpWriter.writeGeometry(geometry);
                    bounds.expandToInclude(geometry.getEnvelopeInternal());
                    // The dbf row is written right after its geometry, so row n matches record n.
                    writerAttributes(feature);
                    numberOfFeatures++;
                }

                // The .prj describes the coordinates actually written; it names the target CRS
                // only when a transform was applied.
                if (transform == null)
                {
                    writerPrj(sourceCRS);
                }
                else
                {
                    writerPrj(targetCRS);
                }
            }
            finally
            {
                if (featureIter != null)
                {
                    featureIter.close();
                }
                // Runs even after a failure, so headers are finalised and storage files moved for
                // partial output too.
                close();
            }

            // Reopens the result by the case-adjusted name, without the .shp suffix that init
            // appends only for its own path.
            return DataStoreFactory.getShapefileDataStore(dataStore, dbfCharset).getFeatureSource(outptuName);
        }
    }

    /**
     * Returns null when either CRS is missing, when the two are equal apart from metadata, or when
     * no transform can be found. Lenient mode is off, so a missing datum shift fails instead of
     * being approximated.
     */
    private MathTransform getMathTransform(CoordinateReferenceSystem sourceCRS, CoordinateReferenceSystem targetCRS)
    {
        if (sourceCRS != null && targetCRS != null)
        {
            if (CRS.equalsIgnoreMetadata(sourceCRS, targetCRS))
            {
                LOGGER.log(Level.WARNING, "Input and Output Coordinate Reference Systems are equal!");
                return null;
            }

            MathTransform transform = null;

            try
            {
                transform = CRS.findMathTransform(sourceCRS, targetCRS, false);
            }
            catch (FactoryException e1)
            {
                LOGGER.log(Level.WARNING, e1.getMessage(), 1);
            }

            return transform;
        }
        else
        {
            LOGGER.log(Level.WARNING, "Input CoordinateReferenceSystem is Unknown Coordinate System!");
            return null;
        }
    }

    /**
     * Copies only the flagged attributes, in schema order, into transferCache. For a schema
     * [the_geom, name:String, code:Integer, data:byte[]] the flags are [0,1,1,0], so name goes to
     * slot 0 and code to slot 1.
     */
    private void writerAttributes(SimpleFeature feature) throws DbaseFileException, IOException
    {
        int pos = 0;
        for (int index = 0; index < writeFlags.length; index++)
        {
            if (writeFlags[index] > 0)
            {
                transferCache[pos++] = feature.getAttribute(index);
            }
        }

        dbfWriter.write(transferCache);
    }

    /**
     * With at least one record, the placeholder headers from init are replaced with the real
     * bounds, count and length. The dbf header is rewritten at offset 0 with the record count
     * while the channel is still open. With no records the placeholder headers stay as they are.
     * The writers are then closed and the storage files replace any files with the final names.
     */
    private void close() throws IOException
    {
        if (numberOfFeatures > 0)
        {
            shpWriter.writeHeaders(bounds, shapeType, numberOfFeatures, shapefileLength);
            dbfHeader.setNumRecords(numberOfFeatures);
            dbfChannel.position(0L);
            dbfHeader.writeHeader(dbfChannel);
        }

        shpWriter.close();
        dbfWriter.close();

        shpWriter = null;
        dbfWriter = null;

        StorageFile.replaceOriginals(storageFiles.values().toArray(new StorageFile[0]));
        storageFiles.clear();
    }

    /**
     * Resets the counters, deletes any existing shapefile set at the target path and opens write
     * channels on its storage files. The dbf header is built before the .shp header is written
     * because building it sets shapeType.
     */
    private void init(SimpleFeatureType featureType, String dataStore, String outptuName) throws IOException
    {
        this.shapefileLength = 100;
        this.numberOfFeatures = 0;

        // The suffix is added only to the local path; the caller keeps its own name.
        if (!outptuName.toLowerCase().endsWith(".shp"))
        {
            outptuName += ".shp";
        }

        // Inserts a separator only when the folder lacks a trailing one, e.g. folder out and name
        // roads give out, a separator, then roads.shp.
        String shapeFileName = dataStore + outptuName;
        if (!dataStore.endsWith(File.separator))
        {
            shapeFileName = dataStore + File.separatorChar + outptuName;
        }

        ShpFiles shpFiles = new ShpFiles(shapeFileName);
        // Removes any earlier files of this shapefile name before writing.
        shpFiles.delete();

        this.storageFiles = new HashMap<ShpFileType, StorageFile>();
        this.storageFiles.put(ShpFileType.SHP, shpFiles.getStorageFile(ShpFileType.SHP));
        this.storageFiles.put(ShpFileType.SHX, shpFiles.getStorageFile(ShpFileType.SHX));
        this.storageFiles.put(ShpFileType.DBF, shpFiles.getStorageFile(ShpFileType.DBF));
        this.storageFiles.put(ShpFileType.PRJ, shpFiles.getStorageFile(ShpFileType.PRJ));

        this.dbfHeader = createDbaseHeader(featureType);

        FileChannel shpChannel = this.storageFiles.get(ShpFileType.SHP).getWriteChannel();
        FileChannel shxChannel = this.storageFiles.get(ShpFileType.SHX).getWriteChannel();
        this.shpWriter = new ShapefileWriter(shpChannel, shxChannel);

        // create the .dbf writer
        this.dbfChannel = this.storageFiles.get(ShpFileType.DBF).getWriteChannel();
        this.dbfWriter = new DbaseFileWriter(this.dbfHeader, this.dbfChannel, dbfCharset, dbfTimeZone);

        // writing header
        this.shpWriter.writeHeaders(new Envelope(), this.shapeType, this.numberOfFeatures, this.shapefileLength);
    }

    /**
     * Writes the CRS as WKT directly into the PRJ storage file, which close later moves into
     * place. A null CRS produces no .prj and only logs a warning.
     */
    private void writerPrj(CoordinateReferenceSystem crs) throws IOException
    {
        if (crs == null)
        {
            LOGGER.warning("PRJ file not generated for null CoordinateReferenceSystem");
            return;
        }

        FileWriter prjWriter = new FileWriter(this.storageFiles.get(ShpFileType.PRJ).getFile());

        try
        {
            // Drops newlines and removes each pair of spaces, flattening the indented WKT onto one
            // line.
            String wkt = crs.toWKT().replaceAll("\n", "").replaceAll("  ", "");
            prjWriter.write(wkt);
        }
        finally
        {
            prjWriter.close();
        }
    }

    /**
     * Besides building the dbf columns from the schema, this sets writeFlags and transferCache,
     * and sets shapeType and handler from a geometry attribute. With several geometry attributes,
     * the last one wins.
     */
    private DbaseFileHeader createDbaseHeader(SimpleFeatureType featureType) throws IOException, DbaseFileException
    {
        DbaseFileHeader header = new DbaseFileHeader();

        int attributeCount = featureType.getAttributeCount();
        this.writeFlags = new byte[attributeCount];
        int dbfFieldCount = 0;

        for (int index = 0; index < attributeCount; index++)
        {
            AttributeDescriptor descriptor = featureType.getDescriptor(index);
            Class<?> binding = descriptor.getType().getBinding();
            String columnName = descriptor.getLocalName();

            switch (namePolicy)
            {
            case UPPERCASE:
                columnName = columnName.toUpperCase();
                break;
            case LOWERCASE:
                columnName = columnName.toLowerCase();
                break;
            }

            // Only a warning is logged here; the name is passed on unchanged.
            if (columnName.length() > 10)
            {
                LOGGER.warning(columnName + " has more than 10 characters, and truncated");
            }

            if (Geometry.class.isAssignableFrom(binding))
            {
                this.shapeType = JTSUtilities.getShapeType(binding);
                this.handler = this.shapeType.getShapeHandler(new GeometryFactory());
                continue;
            }

            // An unknown length (-1) is taken as 255 and then capped per type below.
            int fieldLen = FeatureTypes.getFieldLength(descriptor);
            if (fieldLen == -1)
            {
                fieldLen = 255;
            }

            if (binding == Integer.class || binding == Short.class || binding == Byte.class)
            {
                // Integer types get at most 9 digits and no decimals, e.g. the 255 default becomes
                // width 9.
                header.addColumn(columnName, 'N', Math.min(fieldLen, 9), 0);
            }
            else if (binding == Long.class)
            {
                header.addColumn(columnName, 'N', Math.min(fieldLen, 19), 0);
            }
            else if (binding == BigInteger.class)
            {
                header.addColumn(columnName, 'N', Math.min(fieldLen, 33), 0);
            }
            else if (Number.class.isAssignableFrom(binding))
            {
                // Other numbers get a width of up to 33 with two fewer places as decimals, e.g.
                // 255 gives width 33 with 31 decimals, and width 1 gives 0 decimals.
                int l = Math.min(fieldLen, 33);
                int d = Math.max(l - 2, 0);
                header.addColumn(columnName, 'N', l, d);
            }
            else if (Date.class.isAssignableFrom(binding) && Boolean.getBoolean("org.geotools.shapefile.datetime"))
            {
                header.addColumn(columnName, '@', fieldLen, 0);
            }
            else if (Date.class.isAssignableFrom(binding) || Calendar.class.isAssignableFrom(binding))
            {
                header.addColumn(columnName, 'D', fieldLen, 0);
            }
            else if (binding == Boolean.class)
            {
                header.addColumn(columnName, 'L', 1, 0);
            }
            else if (CharSequence.class.isAssignableFrom(binding) || binding == UUID.class)
            {
                // Text and UUID columns are capped at 254 characters.
                header.addColumn(columnName, 'C', Math.min(254, fieldLen), 0);
            }
            else
            {
                // skip
                LOGGER.warning("Unable to write : " + binding.getName());
                // No column is added and the flag stays 0, so writerAttributes skips this
                // attribute for every feature.
                continue;
            }

            dbfFieldCount++;
            this.writeFlags[index] = 1;
        }

        this.transferCache = new Object[dbfFieldCount];
        return header;
    }
}
