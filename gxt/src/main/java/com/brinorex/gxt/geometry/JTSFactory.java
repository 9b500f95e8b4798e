/*
 * Geometry helpers over JTS and GeoTools: reprojection to EPSG:4326, weighted centroids, linear
 * referencing and splitting, line merging, buffers, Delaunay and Voronoi builds, angles, affine
 * moves, set operations and hole removal. Most geometry-returning methods return a new geometry
 * that carries the input's user data. toWGS84 reads a CRS from that same slot, so results stay
 * tagged with their CRS. The instance holds a GeometryFactory for geometries built from bare
 * coordinates, plus MIN_AREA and quadrantSegments, which tune simplify(Geometry) and the
 * three-argument multipleRingBuffer. difference, intersect, clip and the unions end in
 * simplify(Geometry), which drops degenerate parts and may return null.
 */
package com.brinorex.gxt.geometry;

import com.brinorex.gxt.common.Constant;
import org.locationtech.jts.densify.Densifier;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.LineStringExtracter;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.linearref.LengthIndexedLine;
import org.locationtech.jts.linearref.LinearLocation;
import org.locationtech.jts.linearref.LocationIndexedLine;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.operation.distance.DistanceOp;
import org.locationtech.jts.operation.linemerge.LineMerger;
import org.locationtech.jts.operation.union.CascadedPolygonUnion;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.factory.GeoTools;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.referencing.CRS;
import org.geotools.referencing.operation.transform.AffineTransform2D;
import org.geotools.util.logging.Logging;
import org.opengis.geometry.DirectPosition;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * jts utility methods
 *
 */
public class JTSFactory {

    /**
     * Per-instance logger. The reprojection, scale and rotate methods catch library exceptions,
     * log them here and then return the unchanged source instead of throwing.
     */
    protected final Logger LOGGER = Logging.getLogger(JTSFactory.class);
    /**
     * Shared factory for geometries built from bare coordinates: the createPoint overloads,
     * createLineString(Coordinate, Coordinate), mergeLineStrings and the concave-hull helpers.
     * Most other methods call getFactory() on their input instead, so their results keep the
     * input's precision model and SRID while these do not.
     */
    GeometryFactory gf = JTSFactoryFinder.getGeometryFactory(GeoTools.getDefaultHints());

    /**
     * Area threshold for simplify(Geometry): a polygon whose area is at or below it is dropped. It
     * is in squared coordinate units, so 0.000002 matches a square of side about 0.0014; a 0.001
     * by 0.001 square (area 0.000001) is removed. The field is public and per instance, so
     * changing it affects only this factory.
     */
    public double MIN_AREA = 0.000002d;
    /**
     * Segments per quarter circle for the three-argument multipleRingBuffer, which passes it to
     * Geometry.buffer. The buffer methods that take a quadrantSegments parameter use that
     * parameter instead, because it shadows this field inside them.
     */
    public int quadrantSegments = 32;

    /**
     * Each call returns a separate factory, so MIN_AREA or quadrantSegments set on one does not
     * affect another.
     */
    public static JTSFactory newInstance() {
        JTSFactory factory = new JTSFactory();
        return factory;
    }

    /**
     * Debug dump to standard output that does nothing unless Constant.DEBUG_MODE is set. The Multi
     * types are tested before GeometryCollection because they extend it, and a LinearRing lands in
     * the LineString branch. isSimple and isValid are computed on every call, which can be slow on
     * large inputs. toLineString, difference, intersect and clip use it to report parts they
     * discard.
     */
    public static void printGeometry(Geometry source) {
        if (!Constant.DEBUG_MODE) {
            return;
        }
        String space = " | ";
        StringBuffer sb = new StringBuffer();
        sb.append(source.getGeometryType()).append(space);
        sb.append("Simple=").append(source.isSimple()).append(space);
        sb.append("Valid=").append(source.isValid()).append(space);
        sb.append("NumPoints=").append(source.getNumPoints()).append(space);

        if (source instanceof LineString) {
            LineString lineString = (LineString) source;
            sb.append("Closed=").append(lineString.isClosed()).append(space);
        } else if (source instanceof Polygon) {
            Polygon polygon = (Polygon) source;
            sb.append("InteriorRing=").append(polygon.getNumInteriorRing()).append(space);
        } else if (source instanceof MultiLineString) {
            MultiLineString ml = (MultiLineString) source;
            sb.append("NumGeometries=").append(ml.getNumGeometries()).append(space);
            sb.append("Closed=").append(ml.isClosed()).append(space);
        } else if (source instanceof MultiPolygon) {
            MultiPolygon mp = (MultiPolygon) source;
            sb.append("NumGeometries=").append(mp.getNumGeometries()).append(space);
        } else if (source instanceof GeometryCollection) {
            GeometryCollection gc = (GeometryCollection) source;
            sb.append("NumGeometries=").append(gc.getNumGeometries()).append(space);
        }

        sb.append(source.toText());
        System.out.println(sb.toString());
    }

    /**
     *
     * @param source
     * @return
     */
    public Geometry toWGS84(Geometry source) {
        // Longitude-first overload: in the EPSG:4326 result, x holds longitude and y holds
        // latitude.
        return toWGS84(source, Boolean.TRUE);
    }

    public Geometry toWGS84(Geometry source, Boolean longitudeFirst) {
        // Starts as the source itself, so every path that does not complete a transform returns
        // the very object passed in, with its user data untouched.
        Geometry wgs84Geometry = source;

        Object crs = source.getUserData();

        // The CRS is read from the geometry's user data, the slot the other methods copy onto
        // their results. A geometry with no CRS there is returned as is.
        if (crs != null && crs instanceof CoordinateReferenceSystem) {
            CoordinateReferenceSystem nativeCRS = (CoordinateReferenceSystem) crs;

            try {
                // epsg:4326
                Integer code = CRS.lookupEpsgCode(nativeCRS, true);

                // lookupEpsgCode with a full scan may still find no code. A CRS with some other
                // EPSG code is reprojected here. One already coded 4326, or one with no EPSG code
                // at all, goes to the else branch.
                if (code != null && code != 4326) {
                    // The flag sets the axis order of the decoded CRS: TRUE forces
                    // longitude/latitude, so x holds longitude in the result.
                    CoordinateReferenceSystem wgs84CRS = CRS.decode("EPSG:4326", longitudeFirst);

                    if (nativeCRS != null && wgs84CRS != null) {

                        // If the two CRSs match apart from metadata, nothing is transformed and
                        // the source comes back.
                        if (!CRS.equalsIgnoreMetadata(nativeCRS, wgs84CRS)) {
                            MathTransform transform = null;
                            try {
                                // A strict lookup is tried first. If it throws FactoryException,
                                // the lenient lookup (last argument true) lets GeoTools build a
                                // transform even when datum-shift information is missing, which
                                // can cost accuracy. If that also throws, the outer catch logs the
                                // failure and the source is returned.
                                transform = CRS.findMathTransform(nativeCRS, wgs84CRS, false);
                            } catch (FactoryException e1) {
                                transform = CRS.findMathTransform(nativeCRS, wgs84CRS, true);
                            }

                            if (transform != null) {
                                // JTS.transform builds a new geometry. Tagging it with the WGS84
                                // CRS means a second call finds code 4326 and takes the else
                                // branch.
                                wgs84Geometry = JTS.transform(source, transform);
                                wgs84Geometry.setUserData(wgs84CRS);
                            } else {
                                LOGGER.warning("cannot find math transform");
                            }

                        }

                    }
                } else {
                    // Here the geometry is transformed only when longitudeFirst is false. A
                    // transformed result is labelled with the decoded CRS, as above; otherwise
                    // source keeps nativeCRS. longitudeFirst must not be null, because it is unboxed.
                    if (!longitudeFirst && nativeCRS != null) {
                        CoordinateReferenceSystem wgs84CRS = CRS.decode("EPSG:4326", longitudeFirst);
                        MathTransform transform = null;
                        try {
                            transform = CRS.findMathTransform(nativeCRS, wgs84CRS, false);

                        } catch (FactoryException e1) {
                            transform = CRS.findMathTransform(nativeCRS, wgs84CRS, true);
                        }

                        if (transform != null) {
                            wgs84Geometry = JTS.transform(source, transform);
                            wgs84Geometry.setUserData(wgs84CRS);
                        } else {
                            LOGGER.warning("cannot find math transform");
                        }
                    }
                }

            } catch (FactoryException e) {
                // Each failure is logged and swallowed: factory problems at WARNING, and transform
                // or dimension problems only at FINER. wgs84Geometry is assigned only after a
                // transform returns, so the caller then gets the untransformed source.
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            } catch (MismatchedDimensionException e) {
                LOGGER.log(Level.FINER, e.getMessage(), e);
            } catch (TransformException e) {
                LOGGER.log(Level.FINER, e.getMessage(), e);
            }
        }

        return wgs84Geometry;
    }

    /**
     * 获取真实的几何形心（centroid）
     *
     * @param source
     * @return 形心
     */
    public Coordinate getTrueCentroid(Geometry source) {
        // Running sums for a weighted mean of part centroids. Single-part geometries return before
        // these are used.
        double sumX, sumY, weightSum;
        sumX = 0;
        sumY = 0;
        weightSum = 0;

        // Point, LineString and Polygon use the JTS centroid directly; a LinearRing is caught by
        // the LineString test because it extends LineString. The Multi types are checked before
        // GeometryCollection because they extend it.
        if (source instanceof Point) {
            // 单点
            return source.getCentroid().getCoordinate();
        }

        if (source instanceof LineString) {
            // 单线
            return source.getCentroid().getCoordinate();
        }

        if (source instanceof Polygon) {
            // 单面
            return source.getCentroid().getCoordinate();
        }

        if (source instanceof MultiPoint) {
            // 多点
            Coordinate cen;

            MultiPoint mp = (MultiPoint) source;

            // Every point has weight 1, which gives the plain mean. Example: (0,0), (2,0) and
            // (4,6) sum to (6,6) over weight 3, giving (2,2).
            for (int k = 0; k < mp.getNumGeometries(); k++) {
                cen = mp.getGeometryN(k).getCoordinate();
                weightSum += 1;
                sumX += cen.x;
                sumY += cen.y;
            }

            return new Coordinate(sumX / weightSum, sumY / weightSum);
        }

        if (source instanceof MultiLineString) {
            // 多线
            Coordinate cen;
            Geometry lineString;
            double length;

            MultiLineString ml = (MultiLineString) source;

            // Each part's centroid is weighted by the part's length. Example: a part of length 2
            // centred at (1,0) and one of length 6 centred at (10,0) give x = (1·2 + 10·6) / 8 =
            // 7.75 and y = 0.
            for (int k = 0; k < ml.getNumGeometries(); k++) {
                lineString = ml.getGeometryN(k);
                cen = lineString.getCentroid().getCoordinate();
                length = lineString.getLength();
                weightSum += length;
                sumX += cen.x * length;
                sumY += cen.y * length;
            }

            return new Coordinate(sumX / weightSum, sumY / weightSum);
        }

        if (source instanceof MultiPolygon) {
            // 多面
            Coordinate cen;
            Geometry polygon;
            double area;

            MultiPolygon mp = (MultiPolygon) source;

            // Each part's centroid is weighted by the part's area. Example: a square of area 1
            // centred at (0,0) and one of area 3 centred at (4,0) give x = (0·1 + 4·3) / 4 = 3 and
            // y = 0.
            for (int k = 0; k < mp.getNumGeometries(); k++) {
                polygon = mp.getGeometryN(k);
                cen = polygon.getCentroid().getCoordinate();
                area = polygon.getArea();
                weightSum += area;
                sumX += cen.x * area;
                sumY += cen.y * area;
            }

            return new Coordinate(sumX / weightSum, sumY / weightSum);

        }

        if (source instanceof GeometryCollection) {
            // 几何集合
            GeometryCollection gc = (GeometryCollection) source;

            // Each member counts once whatever its size. Its own centroid comes from a recursive
            // call, so a nested MultiPolygon is area-weighted inside but weighted 1 here. Example:
            // a point at (0,0) and a polygon centred at (10,10) give (5,5).
            for (int k = 0; k < gc.getNumGeometries(); k++) {
                Coordinate cen = getTrueCentroid(gc.getGeometryN(k));
                weightSum += 1;
                sumX += cen.x;
                sumY += cen.y;
            }

            return new Coordinate(sumX / weightSum, sumY / weightSum);

        }

        // Fallback for any Geometry subclass not matched above.
        return source.getCentroid().getCoordinate();
    }

    /**
     * Extracts a midpoint at the given location
     *
     * @param linearGeometry input geometry,LineString or MultiLineString
     * @param distance if use ratio, it is a value Between 0 and 1
     * @param asRatio if this is true, find a point on line (0~1);otherwise find
     * a point on line(start from 0, in geometry units)
     * @return midpoint
     */
    public Point extractPoint(Geometry linearGeometry, double distance, boolean asRatio) {
        // Positions are measured along the line's length, and for a MultiLineString the parts are
        // walked in order as one path. In JTS a negative index counts back from the end, and an
        // index past either end is clamped to that end.
        LengthIndexedLine lil = new LengthIndexedLine(linearGeometry);
        double index = distance;

        if (asRatio) {
            double linearLength = linearGeometry.getLength();
            // Ratio mode converts the ratio to a length first. Example: a line of length 200 with
            // distance 0.25 gives index 50.
            index = linearLength * index;
        }
        Coordinate midpoint = lil.extractPoint(index);
        // The point is built with the shared gf factory, not the line's factory, and receives the
        // line's user data.
        Point finalPoint = createPoint(midpoint);
        finalPoint.setUserData(linearGeometry.getUserData());
        return finalPoint;
    }

    /**
     * Extracts a line at the given location range
     *
     * @param linearGeometry
     * @param fromDistance
     * @param toDistance
     * @param asRatio
     * @return
     */
    public LineString extractLine(Geometry linearGeometry, double fromDistance, double toDistance, boolean asRatio) {
        // Uses the same length indexing as extractPoint, applied to both ends of the range.
        LengthIndexedLine lil = new LengthIndexedLine(linearGeometry);

        double startIndex;
        double endIndex;
        double linearLength = linearGeometry.getLength();
        if (asRatio) {
            // Example: a line of length 300 with ratios 0.1 and 0.5 gives the stretch from 30 to
            // 150. If the start index is greater than the end index, JTS returns the piece
            // reversed.
            startIndex = fromDistance * linearLength;
            endIndex = toDistance * linearLength;
        } else {
            startIndex = fromDistance;
            endIndex = toDistance;
        }

        LineString finalGeom = (LineString) lil.extractLine(startIndex, endIndex);
        finalGeom.setUserData(linearGeometry.getUserData());
        return finalGeom;
    }

    /**
     * Makes a line by connect a segment line to a line.
     *
     * @param segments
     * @return
     */
    public LineString buildLineString(Geometry segments) {
        // Joins the pieces end to end and keeps only the longest result.
        LineMerger lineMerger = new LineMerger();

        // LineMerger joins lines at endpoints shared by exactly two of them; lines meeting at a
        // node of three or more stay separate. Example: segments A-B, B-C and D-E merge into A-B-C
        // and D-E, and A-B-C is returned if it is longer.
        lineMerger.add(LineStringExtracter.getLines(segments));
        Collection<LineString> mergedLineStrings = lineMerger.getMergedLineStrings();

        LineString maxLine = null;
        // Double.MIN_VALUE is the smallest positive double, so a line must be strictly longer than
        // that to be picked. With equal lengths, the first one iterated wins. With no lines in the
        // input, null is returned.
        double maxLength = Double.MIN_VALUE;
        double line_length;

        Iterator<LineString> iter = mergedLineStrings.iterator();
        while (iter.hasNext()) {
            LineString lineString = iter.next();
            line_length = lineString.getLength();
            if (line_length > maxLength) {
                maxLength = line_length;
                maxLine = lineString;
            }
        }

        if (maxLine != null) {
            // Only the chosen line gets the input's user data; the shorter merged lines are
            // discarded.
            maxLine.setUserData(segments.getUserData());
        }
        return maxLine;
    }

    /**
     * Merge a collection of LineStrings
     *
     * @param lineStrings
     * @return
     */
    public MultiLineString mergeLineStrings(Collection lineStrings) {
        // The collection is copied into a LineString array, so every element must be a LineString.
        // The wrapper built here has no user data, so the result of the inner call carries none
        // either.
        return mergeLineStrings(gf.createMultiLineString(GeometryFactory.toLineStringArray(lineStrings)));
    }

    /**
     * Merge LineStrings that have shared endpoints and output as multiLineString
     *
     * @param segments
     * @return
     */
    public MultiLineString mergeLineStrings(Geometry segments) {
        LineMerger lineMerger = new LineMerger();

        // Unlike buildLineString, all merged lines are kept. Input with no lines gives an empty
        // MultiLineString.
        lineMerger.add(LineStringExtracter.getLines(segments));
        Collection<LineString> mergedLineStrings = lineMerger.getMergedLineStrings();

        MultiLineString mergeMls = gf.createMultiLineString(GeometryFactory.toLineStringArray(mergedLineStrings));

        if (mergeMls != null) {
            mergeMls.setUserData(segments.getUserData());
        }

        return mergeMls;
    }

    /**
     * convert a DirectPosition to a Point jts object
     *
     * @param dp
     * @return
     */
    public Point createPoint(DirectPosition dp) {
        // Only the first two ordinates of the position are used, and its CRS is not carried onto
        // the point.
        return createPoint(dp.getCoordinate());
    }

    /**
     * convert a Coordinate to a Point jts object
     *
     * @param coord
     * @return
     */
    public Point createPoint(Coordinate coord) {
        return createPoint(coord.x, coord.y);
    }

    /**
     * convert a double[] array to a Point jts object
     *
     * @param coords
     * @return
     */
    public Point createPoint(double[] coords) {
        // The array needs at least two entries; a third or later ordinate is ignored.
        return createPoint(coords[0], coords[1]);
    }

    /**
     * convert a coordinate parts to a Point jts object
     *
     * @param x
     * @param y
     * @return
     */
    public Point createPoint(double x, double y) {
        Coordinate coordinate = new Coordinate(x, y);
        // Every createPoint overload ends here, so all of them use gf and produce 2D points
        // without user data.
        return gf.createPoint(coordinate);
    }

    /**
     * Built with the factory of from, so the line matches that point's precision model and SRID;
     * to is read only for its coordinate. No user data is copied.
     */
    public LineString createLineString(Point from, Point to) {
        Coordinate[] coordinates = {from.getCoordinate(), to.getCoordinate()};
        return from.getFactory().createLineString(coordinates);
    }

    /**
     * Unlike the Point overload, this one uses the shared gf factory.
     */
    public LineString createLineString(Coordinate from, Coordinate to) {
        return gf.createLineString(new Coordinate[]{from, to});
    }

    /**
     * The array overload uses only indices 0 and 1.
     */
    public DirectPosition createDirectPosition(double[] coords, CoordinateReferenceSystem crs) {
        return createDirectPosition(coords[0], coords[1], crs);
    }

    /**
     * All overloads end here and produce a 2D position tagged with the given CRS, so any z value
     * of the input is dropped.
     */
    public DirectPosition createDirectPosition(double x, double y, CoordinateReferenceSystem crs) {
        return new DirectPosition2D(crs, x, y);
    }

    public DirectPosition createDirectPosition(Coordinate coord, CoordinateReferenceSystem crs) {
        return createDirectPosition(coord.x, coord.y, crs);
    }

    public DirectPosition createDirectPosition(Point coord, CoordinateReferenceSystem crs) {
        return createDirectPosition(coord.getX(), coord.getY(), crs);
    }

    /**
     * 简化几何要素
     *
     * @param source
     * @param distanceTolerance  允许的阈值
     * @return 简化后的几何图形
     */
    public Geometry simplify(Geometry source, double distanceTolerance) {
        // Douglas-Peucker removes vertices that lie within distanceTolerance, in coordinate units,
        // of the simplified outline. This two-argument overload reshapes the geometry, while the
        // one-argument simplify drops degenerate parts instead.
        Geometry finalGeom = DouglasPeuckerSimplifier.simplify(source, distanceTolerance);
        finalGeom.setUserData(source.getUserData());
        return finalGeom;
    }

    /**
     *
     * @param source
     * @param bufferDistance
     * @param endCapStyle
     * @param quadrantSegments
     * @return
     */
    public Geometry buffer(Geometry source, double bufferDistance, int endCapStyle,int quadrantSegments) {
        // endCapStyle is one of the BufferParameters cap constants (round 1, flat 2, square 3).
        // The join style stays at its default, and a quadrantSegments of zero or less keeps the
        // JTS default of 8. A negative distance shrinks polygonal input.
        BufferParameters bufParams = new BufferParameters();
        bufParams.setEndCapStyle(endCapStyle);
        if (quadrantSegments > 0) {
            bufParams.setQuadrantSegments(quadrantSegments);
        }
        Geometry finalGeom = BufferOp.bufferOp(source, bufferDistance, bufParams);
        finalGeom.setUserData(source.getUserData());
        return finalGeom;
    }

    public Geometry buffer(Geometry source, double distance, String endCapStyle, String joinStyle, int quadrantSegments) {
        // Round caps and round joins apply whenever a style string is null or not recognised.
        int capStyle = BufferParameters.CAP_ROUND;
        if (endCapStyle != null) {
            endCapStyle = endCapStyle.toUpperCase().trim();
            // Matching uses contains on the trimmed upper-case text, so "flat", "CAP_FLAT" and "2"
            // all select flat caps. The digits follow the JTS constant values.
            if (endCapStyle.contains("FLAT") || endCapStyle.equalsIgnoreCase("2")) {
                capStyle = BufferParameters.CAP_FLAT;
            } else if (endCapStyle.contains("SQUARE") || endCapStyle.equalsIgnoreCase("3")) {
                capStyle = BufferParameters.CAP_SQUARE;
            }
        }

        int join = BufferParameters.JOIN_ROUND;
        if (joinStyle != null) {
            joinStyle = joinStyle.toUpperCase().trim();
            // Joins follow the same scheme: "mitre" or "2" gives mitre joins, and "bevel" or "3"
            // gives bevel joins.
            if (joinStyle.contains("MITRE") || joinStyle.equalsIgnoreCase("2")) {
                join = BufferParameters.JOIN_MITRE;
            } else if (joinStyle.contains("BEVEL") || joinStyle.equalsIgnoreCase("3")) {
                join = BufferParameters.JOIN_BEVEL;
            }
        }

        // A count of zero or less is replaced with the JTS default of 8.
        quadrantSegments = quadrantSegments <= 0 ? BufferParameters.DEFAULT_QUADRANT_SEGMENTS : quadrantSegments;
        BufferParameters bufParams = new BufferParameters();
        bufParams.setEndCapStyle(capStyle);
        bufParams.setJoinStyle(join);

        if (quadrantSegments > 0) {
            bufParams.setQuadrantSegments(quadrantSegments);
        }

        Geometry bufferedGeometry = BufferOp.bufferOp(source, distance, bufParams);
        bufferedGeometry.setUserData(source.getUserData());
        return bufferedGeometry;
    }

    /**
     * 线的起始点移动(distance)距离后的点坐标
     *
     * @param lineString 原线段
     * @param distance 指定距离
     * @return 移动后的点
     */
    public Point getPointFromDistance(LineString lineString, double distance) {
        // Only the start and end points are used, so the result lies on the straight chord between
        // them whatever vertices lie in between. Example: start (0,0) and end (3,4) give a chord
        // of length 5, and distance 10 gives (6,8). A distance beyond the chord extrapolates, and
        // a negative one goes backwards from the start.
        Coordinate p1 = lineString.getStartPoint().getCoordinate();
        Coordinate p2 = lineString.getEndPoint().getCoordinate();

        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dist = Math.sqrt(dx * dx + dy * dy);
        double x3 = (distance) * (p2.x - p1.x) / dist + p1.x;
        double y3 = (distance) * (p2.y - p1.y) / dist + p1.y;

        Point finalGeom = createPoint(x3, y3);
        finalGeom.setUserData(lineString.getUserData());
        return finalGeom;
    }

    /**
     * 获取最短点之间的直线
     *
     * @param from
     * @param to
     * @return
     */
    public LineString getShortestLine(Geometry from, Geometry to) {
        // Uses the geometries as given, with no centroid substitution.
        return getShortestLine(from, to, false);
    }

    public LineString getShortestLine(Geometry from, Geometry to, boolean centroid) {

        Geometry from_geom = from;
        Geometry to_geom = to;

        // With centroid set, only polygonal inputs are replaced by their JTS centroid; points and
        // lines keep their full shape.
        if (centroid) {
            if (from instanceof Polygon || from instanceof MultiPolygon) {
                from_geom = from.getCentroid();
            }
            if (to instanceof Polygon || to instanceof MultiPolygon) {
                to_geom = to.getCentroid();
            }
        }

        // nearestPoints returns the point on from_geom first and the one on to_geom second, so the
        // line runs from the first geometry toward the second. Touching or overlapping inputs give
        // a line whose two coordinates are equal. The line uses the factory and user data of the
        // original from.
        Coordinate[] closetCoords = DistanceOp.nearestPoints(from_geom, to_geom);
        LineString shortestLine = from.getFactory().createLineString(closetCoords);
        shortestLine.setUserData(from.getUserData());
        return shortestLine;
    }

    public Geometry densify(Geometry lineOrPolygon, double distanceTolerance) {
        // Inserts vertices so that no segment is longer than distanceTolerance. JTS rejects a
        // tolerance of zero or less with IllegalArgumentException.
        Geometry finalGeom = Densifier.densify(lineOrPolygon, distanceTolerance);
        finalGeom.setUserData(lineOrPolygon.getUserData());
        return finalGeom;
    }

    /**
     * Computes the Delaunay triangulation of the vertices of the point set
     *
     * @param source input geometry
     * @param tolerance snapping tolerance
     * @param flags 0 returns the triangles, any other value returns the edges
     * @return triangles or edges of the triangulation
     */
    public Geometry getDelaunayTriangles(Geometry source, Double tolerance, Integer flags) {
        // All vertices of source become sites, whatever its type. The boxed tolerance and flags
        // are unboxed, so neither may be null.
        DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
        builder.setTolerance(tolerance);
        builder.setSites(source);
        Geometry result = null;

        // Both results use source's factory. The triangles come as a GeometryCollection of
        // polygons, and the edges as lines.
        if (flags == 0) {
            result = builder.getTriangles(source.getFactory());
        } else {
            result = builder.getEdges(source.getFactory());
        }

        result.setUserData(source.getUserData());
        return result;
    }

    /**
     *
     * @param source input Geometry which determines the area to
     * triangulate. Only the vertices of the Geometrys are used.
     * @param tolerance the distance tolerance below which points are
     * considered identical
     * @param flags 1 returns the boundaries of the polygons, any other value
     * returns the polygons
     * @return
     */
    public Geometry getThiessenPolygons(Geometry source, Double tolerance, Integer flags) {
        // Builds a Voronoi diagram with one cell per distinct vertex of source. tolerance and
        // flags are unboxed, so neither may be null.
        VoronoiDiagramBuilder builder = new VoronoiDiagramBuilder();
        builder.setTolerance(tolerance);
        // Cells are clipped to the bounding box of the input, so the outer cells end at the
        // input's extent.
        builder.setClipEnvelope(source.getEnvelopeInternal());
        builder.setSites(source);
        Geometry result = builder.getDiagram(source.getFactory());

        if (flags == 1) {
            result = result.getBoundary();
        }

        result.setUserData(source.getUserData());
        return result;
    }

    /**
     * Calculates the angle in radians between two points
     *
     * @param originPoint origin point
     * @param destPoint destination point
     * @return angle in radians
     */
    public double getAngle(Coordinate originPoint, Coordinate destPoint) {
        // atan2 measures counterclockwise from the positive x axis and returns values between -π
        // and π. Example: (0,0) to (0,1) gives π/2, and (0,0) to (-1,0) gives π. Equal points give
        // 0.
        double dx = destPoint.x - originPoint.x;
        double dy = destPoint.y - originPoint.y;
        return Math.atan2(dy, dx);
    }

    /**
     *
     * Calculates the angle in degree between two points, in the range of [0-360]
     *
     * @param originPoint origin point
     * @param destPoint destination point
     * @return angle in degree
     **/
    public double getAngleAsDegree(Coordinate originPoint, Coordinate destPoint) {
        double degree = getAngle(originPoint, destPoint) * (180d / Math.PI);

        // Degrees start between -180 and 180, and adding 360 to negative values moves them into
        // [0, 360). Example: (0,0) to (0,-1) gives -90, returned as 270.
        if (degree < 0) {
            degree = degree + 360;
        } else if (degree > 360) {
            degree = degree - 360;
        }

        return degree;
    }

    /**
     * Calculates the compass angle in degree between two points, in the range
     * of [0-360]
     *
     * @param originPoint
     * @param destPoint
     * @return
     */
    public double getAngleAsCompass(Coordinate originPoint, Coordinate destPoint) {
        double degree = getAngleAsDegree(originPoint, destPoint);

        // This maps the math angle d to 90 - d, clockwise from north, and then folds it into
        // (0, 360]. Worked values: east (0) gives 90, north (90) gives 0, which is reported as 360,
        // west (180) gives 270, and south (270) gives 180.
        degree = 90 - degree;

        if (degree == 0) {
            degree = 360;
        } else if (degree > 360) {
            degree = degree - 360;
        } else if (degree < 0) {
            degree = degree + 360;
        }

        return degree;
    }

    /**
     * Moves a coordinate by the given distance in the direction of the angle
     *
     * @param coordinate start coordinate
     * @param angle direction in radians
     * @param distance distance to move
     * @return moved coordinate
     */
    public Coordinate offset(Coordinate coordinate, double angle, double distance) {
        // angle is in radians, counterclockwise from the positive x axis, and a negative distance
        // moves the opposite way. Example: (1,1) with angle 0 and distance 2 gives (3,1); with
        // angle π/2 it gives (1,3).
        double newX = coordinate.x + distance * Math.cos(angle);
        double newY = coordinate.y + distance * Math.sin(angle);
        return new Coordinate(newX, newY);
    }

    /**
     * Extends the start and the end of a line along its first and last segment
     *
     * @param segment
     * @param fromOffset
     * @param toOffset
     * @return
     */
    public LineString exendLine(LineString segment, double fromOffset, double toOffset) {
        // Only the first and last segments set the direction: the start moves back along the first
        // segment and the end moves forward along the last. At least two coordinates are needed,
        // and an offset of 0 or less leaves its end as it is. Example: (0,0)-(10,0) with offsets 2
        // and 3 gives (-2,0)-(13,0). The ends are replaced in a copy of the array, which a line may
        // share with its coordinate sequence, so the given line is left as it is.
        Coordinate[] coordinates = segment.getCoordinates().clone();
        // A single LineSegment is reused for both ends, and its p0 and p1 are reassigned before
        // each angle() call.
        LineSegment line = new LineSegment();

        if (fromOffset > 0) {
            line.p0 = coordinates[0];
            line.p1 = coordinates[1];
            // angle() is the direction from p0 to p1, so moving p0 by -fromOffset pushes the start
            // backwards, away from p1.
            double angle = line.angle();
            Coordinate from = offset(line.p0, angle, -fromOffset);
            coordinates[0] = from;
        }

        if (toOffset > 0) {
            // With only two coordinates, index 0 here is the start that may already have been
            // moved above. The moved start still lies on the same straight line, so the angle is
            // unchanged.
            line.p0 = coordinates[coordinates.length - 2];
            line.p1 = coordinates[coordinates.length - 1];
            double angle = line.angle();
            Coordinate to = offset(line.p1, angle, toOffset);
            coordinates[coordinates.length - 1] = to;
        }

        return segment.getFactory().createLineString(coordinates);
    }

    /**
     * Splits a line into its two-point segments
     *
     * @param lineString
     * @return
     */
    public List<LineString> getLineSegments(Geometry lineString) {
        // Each component gives one segment per pair of consecutive coordinates: a 3-point line
        // gives 2 segments and a point gives none. Repeated consecutive coordinates yield
        // zero-length segments. All segments use the input's factory and carry no user data.
        List<LineString> segments = new ArrayList<LineString>();
        for (int index = 0; index < lineString.getNumGeometries(); index++) {
            Coordinate[] coordinates = lineString.getGeometryN(index).getCoordinates();
            for (int i = 0; i < coordinates.length - 1; i++) {
                LineSegment seg = new LineSegment(coordinates[i], coordinates[i + 1]);
                segments.add(seg.toGeometry(lineString.getFactory()));
            }
        }
        return segments;
    }

    /**
     * Computes the largest vertex distance from g1 to g2; returns 0 when the
     * geometries touch
     *
     * @param g1
     * @param g2
     * @return
     */
    public double hausdorffDistance(Geometry g1, Geometry g2) {
        // A directed measure from g1 to g2 that compares vertices only, not points along segments.
        // Example: for g1 the line (0,0)-(0,4) and g2 the point (3,0), the minimum distance is 3;
        // vertex (0,0) is 3 from the point and (0,4) is 5, so 5 is returned.
        Coordinate[] srcCoords = g1.getCoordinates();
        Coordinate[] refCoords = g2.getCoordinates();

        // The minimum distance between the shapes is the starting value. When it is 0, because the
        // shapes touch or overlap, the vertex scan is skipped.
        double hd = DistanceOp.distance(g1, g2);
        if (hd > 0) {
            for (Coordinate sCoord : srcCoords) {
                double minDistance = Double.MAX_VALUE;
                for (Coordinate rCoord : refCoords) {
                    double distance = sCoord.distance(rCoord);
                    minDistance = Math.min(distance, minDistance);
                    // An exact vertex match cannot be beaten, so the inner scan stops early.
                    if (minDistance == 0) {
                        break;
                    }
                }
                hd = Math.max(minDistance, hd);
            }
            return hd;
        }
        return hd;
    }

    /**
     * Manhattan distance between the nearest points of two geometries
     *
     * @param g1
     * @param g2
     * @return
     */
    public double manhattanDistance(Geometry g1, Geometry g2) {
        // The pair is the Euclidean nearest pair, and its coordinate differences are then summed.
        // Example: nearest points (0,0) and (3,4) give 3 + 4 = 7.
        Coordinate[] coords = DistanceOp.nearestPoints(g1, g2);
        double dx = Math.abs(coords[0].x - coords[1].x);
        double dy = Math.abs(coords[0].y - coords[1].y);
        return dx + dy;
    }

    /**
     * Performs the following translation on the Geometry: x = x + deltax y = y +
     * deltay
     *
     * @param source
     * @param deltax
     * @param deltay
     * @return
     */
    public Geometry translate(Geometry source, double deltax, double deltay) {
        // Unlike scale and rotate, no new geometry is built here: the filter is applied to source
        // and the same object is returned, so its user data stays.
        source.apply(new CoordinateTranslateFilter(deltax, deltay));
        return source;
    }

    /**
     * Performs a coordinate transformation on the object:</p> x = x * sx y = y
     * * sy
     *
     * @param source
     * @param sx
     * @param sy
     * @return
     */
    public Geometry scale(Geometry source, double sx, double sy) {
        // Scaling is about the origin (0,0), not the centroid, so shapes away from the origin also
        // move. Example: (2,3) with sx 2 and sy 0.5 becomes (4,1.5).
        AffineTransform affineTransform = AffineTransform.getScaleInstance(sx, sy);
        MathTransform mathTransform = new AffineTransform2D(affineTransform);

        Geometry finalGeom = source;
        try {
            // JTS.transform returns a new geometry. On failure the warning is logged and source
            // itself is returned.
            finalGeom = JTS.transform(source, mathTransform);
        } catch (MismatchedDimensionException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        } catch (TransformException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        finalGeom.setUserData(source.getUserData());
        return finalGeom;
    }

    /**
     *
     * @param source
     * @param anchorPoint
     * @param rotZRadians
     * @return
     */
    public Geometry rotate(Geometry source, Coordinate anchorPoint, double rotZRadians) {
        // Rotates about anchorPoint; a positive angle turns the positive x axis toward the
        // positive y axis. Example: (1,0) rotated by π/2 about (0,0) becomes about (0,1).
        AffineTransform affineTransform = AffineTransform.getRotateInstance(rotZRadians, anchorPoint.x, anchorPoint.y);
        MathTransform mathTransform = new AffineTransform2D(affineTransform);

        Geometry finalGeom = source;
        try {
            finalGeom = JTS.transform(source, mathTransform);
        } catch (MismatchedDimensionException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        } catch (TransformException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        finalGeom.setUserData(source.getUserData());
        return finalGeom;
    }

    /**
     *
     * @param source
     * @param rotZRadians
     * @return
     */
    public Geometry rotate(Geometry source, double rotZRadians) {
        // The pivot is the JTS centroid of the whole geometry, not getTrueCentroid.
        Coordinate ancorPoint = source.getCentroid().getCoordinate();
        return rotate(source, ancorPoint, rotZRadians);
    }

    /**
     * 多环缓冲
     *
     * @param source
     * @param bufferDistance 必须是升序数组，例如：double[]{100,200,300}
     * @param onlyOutside
     * @return
     */
    public Geometry[] multipleRingBuffer(Geometry source, double[] bufferDistance, Boolean onlyOutside) {
        // Each distance buffers the original source, not the previous ring, using the
        // quadrantSegments field. onlyOutside is unboxed, so it must not be null.
        Geometry[] bufferedList = new Geometry[bufferDistance.length];
        for (int index = 0; index < bufferDistance.length; index++) {
            bufferedList[index] = source.buffer(bufferDistance[index], quadrantSegments);
            bufferedList[index].setUserData(source.getUserData());
        }
        if (onlyOutside) {
            Geometry[] resultList = new Geometry[bufferedList.length];
            // Ring i is buffer i minus buffer i-1, and the first stays a full buffer. Example:
            // distances {100, 200} give a disk of radius 100 around the source and a band from 100
            // to 200.
            for (int index = 0; index < bufferedList.length; index++) {
                if (index == 0) {	//最小距离的圆
                    resultList[index] = bufferedList[index];
                } else {
                    resultList[index] = bufferedList[index].difference(bufferedList[index - 1]);
                    resultList[index].setUserData(source.getUserData());
                }
            }
            return resultList;
        } else {
            // Without onlyOutside the buffers are returned whole, so with ascending distances each
            // larger one contains the smaller ones.
            return bufferedList;
        }
    }

    /**
     * 多环缓冲
     *
     * @param source
     * @param bufferDistance 必须是升序数组，例如：double[]{100,200,300}
     * @param onlyOutside
     * @param param
     * @return
     */
    public Geometry[] multipleRingBuffer(Geometry source, double[] bufferDistance, Boolean onlyOutside, BufferParameters param) {
        // Works like the overload above, but the caller's BufferParameters set caps, joins and
        // segments, and the quadrantSegments field plays no part.
        Geometry[] bufferedList = new Geometry[bufferDistance.length];
        for (int index = 0; index < bufferDistance.length; index++) {
            bufferedList[index] = BufferOp.bufferOp(source, bufferDistance[index], param);
            bufferedList[index].setUserData(source.getUserData());
        }
        if (onlyOutside) {
            Geometry[] resultList = new Geometry[bufferedList.length];
            for (int index = 0; index < bufferedList.length; index++) {
                if (index == 0) {	//最小距离的圆
                    resultList[index] = bufferedList[index];
                } else {
                    resultList[index] = bufferedList[index].difference(bufferedList[index - 1]);
                    resultList[index].setUserData(source.getUserData());
                }
            }
            return resultList;
        } else {
            return bufferedList;
        }
    }

    /**
     * 合并几何数据（级联合并）
     *
     * @param geometries
     * @return
     */
    public Geometry union(Collection<Geometry> geometries) {
        return unionCascaded(geometries);
    }

    /**
     * 级联合并
     *
     * @param geometries
     * @return
     */
    public Geometry unionCascaded(Collection<Geometry> geometries) {
        // A lone geometry is returned as the very same object, without passing through simplify.
        // For larger collections, simplify may drop tiny or degenerate results and return null.
        if (geometries.size() == 1) {
            return geometries.iterator().next();
        }

        CascadedPolygonUnion unionOp = null;
        // CascadedPolygonUnion merges the inputs in groups along a tree, rather than folding them
        // one by one as unionIterated does.
        unionOp = new CascadedPolygonUnion(geometries);
        return simplify(unionOp.union());
    }

    /**
     * 迭代合并
     *
     * @param geometries
     * @return
     */
    public Geometry unionIterated(Collection<Geometry> geometries) {
        // The first geometry is the seed, and each later one is unioned into the running result.
        // An empty collection leaves it null, and simplify then returns null.
        Geometry unionGeometry = null;
        Geometry currentG;

        Iterator<Geometry> iter = geometries.iterator();
        while (iter.hasNext()) {
            currentG = iter.next();

            if (unionGeometry == null) {
                unionGeometry = currentG;
            } else {
                unionGeometry = unionGeometry.union(currentG);
            }
        }
        return simplify(unionGeometry);
    }

    /**
     * 用buffer(0)操作合并几何
     *
     * @param geometries
     * @return
     */
    public Geometry unionBuffered(Collection<Geometry> geometries) {
        // The factory comes from element 0, so the collection must not be empty. buffer(0)
        // dissolves overlapping polygons into one areal result, and points and lines add no area.
        Geometry[] arrGeom = new Geometry[geometries.size()];
        geometries.toArray(arrGeom);
        GeometryCollection geomCol = new GeometryCollection(arrGeom, arrGeom[0].getFactory());
        return simplify(geomCol.buffer(0));
    }

    /**
     * splits a polygon into parts
     *
     * @param srcGeometry
     * @param cutter
     * @return
     */
    public GeometryCollection cut(Geometry srcGeometry, LineString cutter) {
        // A new GeometrySplitter is made for each call, so no splitting state is kept between
        // calls.
        return new GeometrySplitter().split(srcGeometry, cutter);
    }

    /**
     * Cut a line by many points
     *
     * @param line LineString to be cut
     * @param at A MultiPoint with the points to cut the line
     * @return A List of LineStrings
     */
    public List<Geometry> splitLine(LineString line, MultiPoint at) {
        // Example: the line (0,0)-(10,0) cut at (7,0) and (3,0) gives the pieces (0,0)-(3,0),
        // (3,0)-(7,0) and (7,0)-(10,0). Points at the same location share one map key, so together
        // they make a single cut.
        List<Geometry> results = new ArrayList<Geometry>();
        LocationIndexedLine liLine = new LocationIndexedLine(line);

        SortedMap<LinearLocation,Coordinate>  sortedMap = new TreeMap<LinearLocation,Coordinate> ();

        //collect point location, sorted by location along the line
        for(int index=0;index<at.getNumGeometries();index++){
            Coordinate locator = at.getGeometryN(index).getCoordinate();
            LinearLocation midLoc = liLine.indexOf(locator);
            // This is keyed by the location on the line, so several cut points on one segment each
            // cut it. Each point is placed at its nearest position on the line, so points off the
            // line still cut it.
            sortedMap.put(midLoc, locator);
        }

        //start from line start
        LinearLocation lastIndex = liLine.getStartIndex();
        // The TreeMap iterates in line order, so pieces come out from start to end whatever the
        // order of points in at. Empty pieces, such as the one from a cut at the line's start, are
        // skipped.
        for (Map.Entry<LinearLocation, Coordinate> entry : sortedMap.entrySet()) {
            // The location is recomputed from the stored coordinate, which gives the map key
            // again. Each piece runs from the previous cut to this one.
            LinearLocation midIndex = liLine.indexOf(entry.getValue());
            Geometry left = liLine.extractLine(lastIndex, midIndex);
            if (left != null && !left.isEmpty()) {
                results.add(left);
            }
            lastIndex = midIndex;
        }

        // The last piece runs from the final cut to the end of the line.
        Geometry left = liLine.extractLine(lastIndex, liLine.getEndIndex());
        if (left != null && !left.isEmpty()) {
            results.add(left);
        }

        return results;
    }

    /**
     * Cut a line by a single point that lies between start and end point
     *
     * @param line LineString to be cut at the location of the point
     * @param at Point to cut the line
     * @return A List of LineStrings
     */
    public List<Geometry> splitLine(LineString line, Point at) {
        List<Geometry> results = new ArrayList<Geometry>();
        LocationIndexedLine liLine = new LocationIndexedLine(line);
        // Makes one cut at the point's nearest location on the line. Example: (0,0)-(10,0) with
        // point (4,2) cuts at (4,0), giving (0,0)-(4,0) and (4,0)-(10,0).
        LinearLocation midIndex = liLine.indexOf(at.getCoordinate());

        Geometry left = liLine.extractLine(liLine.getStartIndex(), midIndex);

        if (left != null && !left.isEmpty()) {
            results.add(left);
        }

        Geometry right = liLine.extractLine(midIndex, liLine.getEndIndex());

        if (right != null && !right.isEmpty()) {
            results.add(right);
        }

        return results;
    }

    /**
     *
     * @param lineString
     * @return
     */
    public Polygon lineStringToPolygon(LineString lineString) {
        // A closed line is copied as is, and an open one gets a copy of its first x,y appended,
        // with z not kept. Example: (0,0),(4,0),(4,3) becomes the ring (0,0),(4,0),(4,3),(0,0).
        // JTS rings need at least four coordinates, so an open line needs at least three. The
        // polygon has no holes and takes the line's factory and user data.
        Coordinate[] ringCoords = null;
        Coordinate[] coordinates = lineString.getCoordinates();

        if (lineString.isClosed()) {
            ringCoords = new Coordinate[coordinates.length];
            System.arraycopy(coordinates, 0, ringCoords, 0, coordinates.length);
        } else {
            //create ring
            ringCoords = new Coordinate[coordinates.length + 1];
            System.arraycopy(coordinates, 0, ringCoords, 0, coordinates.length);
            ringCoords[coordinates.length] = new Coordinate(coordinates[0].x, coordinates[0].y);
        }

        LinearRing linearRing = lineString.getFactory().createLinearRing(ringCoords);
        Polygon finalGeom = lineString.getFactory().createPolygon(linearRing, null);
        finalGeom.setUserData(lineString.getUserData());
        return finalGeom;
    }

    /**
     * Make a LineString as polygon if possible
     *
     * @param srcLineString
     * @return
     */
    public Geometry toPolygon(Geometry srcLineString) {
        // Only top-level parts are examined. Line parts are closed into polygons by
        // lineStringToPolygon, a MultiLineString nested in a collection is unpacked one level, and
        // parts of other types are skipped.
        GeometryFactory fac = srcLineString.getFactory();
        List<Polygon> polygons = new ArrayList<Polygon>();
        Geometry partGeom;

        for (int index = 0; index < srcLineString.getNumGeometries(); index++) {
            partGeom = srcLineString.getGeometryN(index);
            if (partGeom instanceof LineString) {
                polygons.add(lineStringToPolygon((LineString) partGeom));
            } else if (partGeom instanceof MultiLineString) {
                MultiLineString multiLine = (MultiLineString) partGeom;
                for (int k = 0; k < multiLine.getNumGeometries(); k++) {
                    LineString lineString = (LineString) multiLine.getGeometryN(k);
                    polygons.add(lineStringToPolygon(lineString));
                }
            } else if (partGeom instanceof LinearRing) {
                polygons.add(fac.createPolygon((LinearRing) partGeom, null));
            }

        }

        Geometry validGeom = null;

        // No usable part gives null, one part gives a Polygon, and several give a MultiPolygon on
        // the input's factory.
        if (polygons.size() == 0) {
            return validGeom;
        } else if (polygons.size() == 1) {
            validGeom = polygons.get(0);
        } else {
            validGeom = fac.createMultiPolygon(GeometryFactory.toPolygonArray(polygons));
        }

        validGeom.setUserData(srcLineString.getUserData());

        return validGeom;
    }

    /**
     * Make a Polygon as LineString
     *
     * @param srcPolygon
     * @return
     */
    public Geometry toLineString(Geometry srcPolygon) {
        // Polygons are turned into their rings: the exterior first, then each hole in order. Parts
        // that are neither rings nor polygons are reported through printGeometry and left out.
        // Example: a polygon with one hole gives a MultiLineString of two closed lines.
        GeometryFactory fac = srcPolygon.getFactory();
        List<LineString> lines = new ArrayList<LineString>();
        Geometry partGeom;

        for (int index = 0; index < srcPolygon.getNumGeometries(); index++) {
            partGeom = srcPolygon.getGeometryN(index);

            if (partGeom instanceof LinearRing) {

                lines.add((LinearRing) partGeom);

            } else if (partGeom instanceof Polygon) {
                Polygon poly = ((Polygon) partGeom);
                lines.add(poly.getExteriorRing());
                for (int k = 0; k < poly.getNumInteriorRing(); k++) {
                    lines.add(poly.getInteriorRingN(k));
                }
            } else if (partGeom instanceof MultiPolygon) {
                MultiPolygon multiPoly = (MultiPolygon) partGeom;

                for (int k = 0; k < multiPoly.getNumGeometries(); k++) {
                    Polygon poly = (Polygon) multiPoly.getGeometryN(k);

                    lines.add(poly.getExteriorRing());

                    for (int k2 = 0; k2 < poly.getNumInteriorRing(); k2++) {
                        lines.add(poly.getInteriorRingN(k2));
                    }
                }
            } else {
                printGeometry(partGeom);
            }

        }

        Geometry validGeom = null;

        // No rings give null. A single ring is rebuilt as a plain LineString from its coordinate
        // sequence, and several are kept as they are inside one MultiLineString.
        if (lines.size() == 0) {
            return validGeom;
        } else if (lines.size() == 1) {
            validGeom = lines.get(0);
            if (validGeom instanceof LinearRing) {
                validGeom = fac.createLineString(((LinearRing) validGeom).getCoordinateSequence());
            }
        } else {
            validGeom = fac.createMultiLineString(GeometryFactory.toLineStringArray(lines));
        }

        validGeom.setUserData(srcPolygon.getUserData());

        return validGeom;
    }

    /**
     * Removes the interior rings from a polygon
     *
     * @param inputPolygon
     * @return
     */
    public Geometry removeHoles(Geometry inputPolygon) {
        // getClass is compared exactly, so only Polygon and MultiPolygon themselves are rewritten;
        // any other type is returned unchanged as the same object.
        Class<?> geomBinding = inputPolygon.getClass();

        Geometry finalGeom = inputPolygon;

        if (Polygon.class.equals(geomBinding)) {
            finalGeom = removeHoles((Polygon) inputPolygon);
        } else if (MultiPolygon.class.equals(geomBinding)) {

            List<Polygon> polygons = new ArrayList<Polygon>();
            for (int index = 0; index < inputPolygon.getNumGeometries(); index++) {
                Polygon polygon = (Polygon) inputPolygon.getGeometryN(index);
                polygons.add((Polygon) removeHoles(polygon));
            }

            // Each part loses its holes, and the parts are gathered into a new MultiPolygon that
            // carries the input's user data.
            finalGeom = inputPolygon.getFactory().createMultiPolygon(GeometryFactory.toPolygonArray(polygons));
            finalGeom.setUserData(inputPolygon.getUserData());

        }

        return finalGeom;
    }

    /**
     * Removes the interior rings from a polygon
     *
     * @param polygon
     * @return
     */
    public Geometry removeHoles(Polygon polygon) {

        GeometryFactory factory = polygon.getFactory();

        // Only the exterior ring is carried over, so every hole is filled.
        Geometry exteriorRing = polygon.getExteriorRing();

        // isRing is false when the ring is not closed or not simple. In that case the start
        // coordinate is appended before the ring is rebuilt as a LinearRing.
        if (!((LineString) exteriorRing).isRing()) {
            List<Coordinate> coordList = new ArrayList<Coordinate>(Arrays.asList(((LineString) exteriorRing).getCoordinates()));
            coordList.add(((LineString) exteriorRing).getStartPoint().getCoordinate());
            Coordinate[] coords = new Coordinate[coordList.size()];
            coordList.toArray(coords);
            exteriorRing = factory.createLinearRing(coords);
        }

        Geometry finalGeom = factory.createPolygon((LinearRing) exteriorRing, null);

        finalGeom.setUserData(polygon.getUserData());

        return finalGeom;
    }

    /**
     * Remove small interior rings
     *
     * @param inputPolygon
     * @param areaTolerance
     * @return
     */
    public Geometry removeSmallHoles(Geometry inputPolygon, double areaTolerance) {
        Class<?> geomBinding = inputPolygon.getClass();

        Geometry finalGeom = inputPolygon;
        if (Polygon.class.equals(geomBinding)) {
            finalGeom = removeSmallHoles((Polygon) inputPolygon, areaTolerance);
        } else if (MultiPolygon.class.equals(geomBinding)) {

            List<Polygon> polygons = new ArrayList<Polygon>();

            for (int index = 0; index < inputPolygon.getNumGeometries(); index++) {
                Polygon polygon = (Polygon) inputPolygon.getGeometryN(index);
                polygons.add((Polygon) removeSmallHoles(polygon, areaTolerance));
            }

            finalGeom = inputPolygon.getFactory().createMultiPolygon(
                    GeometryFactory.toPolygonArray(polygons));

            finalGeom.setUserData(inputPolygon.getUserData());

        }

        return finalGeom;
    }

    /**
     * Removes the interior rings whose area is smaller than the tolerance
     *
     * @param polygon
     * @param areaTolerance
     * @return
     */
    public Geometry removeSmallHoles(Polygon polygon, double areaTolerance) {
        // The exterior is handled as in removeHoles; only the holes are filtered.
        GeometryFactory factory = polygon.getFactory();
        Geometry exteriorRing = polygon.getExteriorRing();

        if (!((LineString) exteriorRing).isRing()) {
            List<Coordinate> coordList = new ArrayList<Coordinate>(Arrays.asList(((LineString) exteriorRing).getCoordinates()));
            coordList.add(((LineString) exteriorRing).getStartPoint().getCoordinate());
            Coordinate[] coords = new Coordinate[coordList.size()];
            coordList.toArray(coords);
            exteriorRing = factory.createLinearRing(coords);
        }

        // A hole survives only if isRing holds and its area is at least areaTolerance. The area is
        // read from a temporary polygon built on the hole. Example: with tolerance 5, a hole of
        // area 4 is removed and a hole of area 5 is kept.
        List<LinearRing> interiorRingList = new ArrayList<LinearRing>();
        for (int index = 0; index < polygon.getNumInteriorRing(); index++) {
            LineString interiorRing = polygon.getInteriorRingN(index);

            // 过滤掉 不闭合的环或小环
            if (interiorRing.isRing()
                    && Math.abs(factory.createPolygon((LinearRing) interiorRing, null).getArea()) >= areaTolerance) {
                interiorRingList.add((LinearRing) interiorRing);
            }
        }

        // With no surviving holes, null is passed, which gives a polygon without interior rings.
        LinearRing[] holes = null;
        if (interiorRingList.size() > 0) {
            holes = GeometryFactory.toLinearRingArray(interiorRingList);
        }

        Geometry finalGeom = factory.createPolygon((LinearRing) exteriorRing, holes);
        finalGeom.setUserData(polygon.getUserData());

        return finalGeom;
    }

    /**
     * Computes the Geometry representing the points in the interior of the
     * source but not in the comparison
     *
     * @param base
     * @param comparison
     * @return difference between two geometries
     */
    public Geometry difference(Geometry base, Geometry comparison) {
        // The difference is filtered by the dimension of base: point bases keep points, line bases
        // keep lines and polygon bases keep polygons. Parts of another dimension in a mixed result
        // are reported through printGeometry and dropped. A base of any other type yields null.
        GeometryFactory factory = base.getFactory();
        Geometry finalGeometry = null;

        Geometry difference = base.difference(comparison);

        if (base instanceof Point || base instanceof MultiPoint) {
            // For a point base, the result goes through simplify, which returns null when nothing
            // is left.
            finalGeometry = simplify(difference);
        } else if (base instanceof LineString || base instanceof MultiLineString) {
            if (difference instanceof LineString || difference instanceof MultiLineString) {
                //check validity,MINIMUM_VALID of 2 points for a LineString
                finalGeometry = simplify(difference);
            } else if (difference instanceof GeometryCollection) {
                // Each part is cleaned on its own, and parts that simplify to null, such as
                // zero-length lines, are skipped.
                List<LineString> geometries = new ArrayList<LineString>();
                for (int index = 0; index < difference.getNumGeometries(); index++) {
                    Geometry partGeom = simplify(difference.getGeometryN(index));

                    if (partGeom == null) {
                        continue;
                    }

                    if (partGeom instanceof LineString) {
                        geometries.add((LineString) partGeom);
                    } else if (partGeom instanceof MultiLineString) {
                        for (int partN = 0; partN < partGeom.getNumGeometries(); partN++) {
                            geometries.add((LineString) partGeom.getGeometryN(partN));
                        }
                    } else {
                        printGeometry(partGeom);
                    }
                }

                // An empty list still produces an empty MultiLineString here, not null.
                finalGeometry = factory.createMultiLineString(GeometryFactory.toLineStringArray(geometries));
            }
        } else if (base instanceof Polygon || base instanceof MultiPolygon) {
            if (difference instanceof Polygon || difference instanceof MultiPolygon) {
                //check validity,MINIMUM_VALID of 3 points for a Polygon
                finalGeometry = simplify(difference);
            } else if (difference instanceof GeometryCollection) {
                // Polygon parts, and the members of any MultiPolygon part, are flattened into one
                // list of polygons.
                List<Polygon> geometries = new ArrayList<Polygon>();
                for (int index = 0; index < difference.getNumGeometries(); index++) {
                    Geometry partGeom = simplify(difference.getGeometryN(index));

                    if (partGeom == null) {
                        continue;
                    }

                    if (partGeom instanceof Polygon) {
                        geometries.add((Polygon) partGeom);
                    } else if (partGeom instanceof MultiPolygon) {
                        for (int partN = 0; partN < partGeom.getNumGeometries(); partN++) {
                            geometries.add((Polygon) partGeom.getGeometryN(partN));
                        }
                    } else {
                        printGeometry(partGeom);
                    }
                }

                // The polygons are gathered into one MultiPolygon even when only one remains, and
                // an empty list gives an empty MultiPolygon.
                finalGeometry = factory.createMultiPolygon(GeometryFactory.toPolygonArray(geometries));
            }
        }

        if (finalGeometry != null) {
            finalGeometry.setUserData(base.getUserData());
        }

        return finalGeometry;
    }

    /**
     * 求几何交集
     *
     * @param base
     * @param comparison
     * @return 交集部分
     */
    public Geometry intersect(Geometry base, Geometry comparison) {
        // Applies the same dimension filtering as difference to the intersection of base with
        // comparison.
        GeometryFactory factory = base.getFactory();
        Geometry finalGeometry = null;

        Geometry intersection = base.intersection(comparison);

        if (base instanceof Point || base instanceof MultiPoint) {
            finalGeometry = simplify(intersection);
        } else if (base instanceof LineString || base instanceof MultiLineString) {
            if (intersection instanceof LineString || intersection instanceof MultiLineString) {
                //check validity,MINIMUM_VALID of 2 points for a LineString
                finalGeometry = simplify(intersection);
            } else if (intersection instanceof GeometryCollection) {
                List<LineString> geometries = new ArrayList<LineString>();
                for (int index = 0; index < intersection.getNumGeometries(); index++) {
                    Geometry partGeom = simplify(intersection.getGeometryN(index));

                    if (partGeom == null) {
                        continue;
                    }

                    if (partGeom instanceof LineString) {
                        geometries.add((LineString) partGeom);
                    } else if (partGeom instanceof MultiLineString) {
                        for (int partN = 0; partN < partGeom.getNumGeometries(); partN++) {
                            geometries.add((LineString) partGeom.getGeometryN(partN));
                        }
                    } else {
                        printGeometry(partGeom);
                    }
                }

                finalGeometry = factory.createMultiLineString(GeometryFactory.toLineStringArray(geometries));
            }
        } else if (base instanceof Polygon || base instanceof MultiPolygon) {
            // Two polygons touching only along an edge intersect in a LineString, and touching at
            // a corner gives a Point; neither matches these branches, so null is returned. An
            // overlap plus a shared edge comes as a GeometryCollection, whose polygon is kept and
            // whose line is reported and dropped.
            if (intersection instanceof Polygon || intersection instanceof MultiPolygon) {
                //check validity,MINIMUM_VALID of 3 points for a Polygon
                finalGeometry = simplify(intersection);
            } else if (intersection instanceof GeometryCollection) {
                List<Polygon> geometries = new ArrayList<Polygon>();
                for (int index = 0; index < intersection.getNumGeometries(); index++) {
                    Geometry partGeom = simplify(intersection.getGeometryN(index));

                    if (partGeom == null) {
                        continue;
                    }

                    if (partGeom instanceof Polygon) {
                        geometries.add((Polygon) partGeom);
                    } else if (partGeom instanceof MultiPolygon) {
                        for (int partN = 0; partN < partGeom.getNumGeometries(); partN++) {
                            geometries.add((Polygon) partGeom.getGeometryN(partN));
                        }
                    } else {
                        printGeometry(partGeom);
                    }
                }

                finalGeometry = factory.createMultiPolygon(GeometryFactory.toPolygonArray(geometries));
            }
        }

        if (finalGeometry != null) {
            finalGeometry.setUserData(base.getUserData());
        }

        return finalGeometry;
    }

    /**
     * 根据边界clipPolygon裁切图形source
     *
     * @param source
     * @param clipPolygon
     * @return clip result geometry
     */
    public Geometry clip(Geometry source, Geometry clipPolygon) {
        // Keeps the part of source inside clipPolygon, filtered to source's own dimension as in
        // intersect. Example: a line that enters and leaves a square gives the piece inside the
        // square as a LineString.
        GeometryFactory factory = source.getFactory();
        Geometry finalGeometry = null;

        Geometry intersection = source.intersection(clipPolygon);

        if (source instanceof Point || source instanceof MultiPoint) {
            finalGeometry = simplify(intersection);
        } else if (source instanceof LineString || source instanceof MultiLineString) {
            if (intersection instanceof LineString || intersection instanceof MultiLineString) {
                //check validity,MINIMUM_VALID of 2 points for a LineString
                finalGeometry = simplify(intersection);
            } else if (intersection instanceof GeometryCollection) {
                List<LineString> geometries = new ArrayList<LineString>();
                for (int index = 0; index < intersection.getNumGeometries(); index++) {
                    Geometry partGeom = simplify(intersection.getGeometryN(index));

                    if (partGeom == null) {
                        continue;
                    }

                    if (partGeom instanceof LineString) {
                        geometries.add((LineString) partGeom);
                    } else if (partGeom instanceof MultiLineString) {
                        for (int partN = 0; partN < partGeom.getNumGeometries(); partN++) {
                            geometries.add((LineString) partGeom.getGeometryN(partN));
                        }
                    } else {
                        printGeometry(partGeom);
                    }
                }

                finalGeometry = factory.createMultiLineString(GeometryFactory.toLineStringArray(geometries));
            }
        } else if (source instanceof Polygon || source instanceof MultiPolygon) {
            if (intersection instanceof Polygon || intersection instanceof MultiPolygon) {
                //check validity,MINIMUM_VALID of 3 points for a Polygon
                finalGeometry = simplify(intersection);
            } else if (intersection instanceof GeometryCollection) {
                List<Polygon> geometries = new ArrayList<Polygon>();
                for (int index = 0; index < intersection.getNumGeometries(); index++) {
                    Geometry partGeom = simplify(intersection.getGeometryN(index));

                    if (partGeom == null) {
                        continue;
                    }

                    if (partGeom instanceof Polygon) {
                        geometries.add((Polygon) partGeom);
                    } else if (partGeom instanceof MultiPolygon) {
                        for (int partN = 0; partN < partGeom.getNumGeometries(); partN++) {
                            geometries.add((Polygon) partGeom.getGeometryN(partN));
                        }
                    } else {
                        printGeometry(partGeom);
                    }
                }

                finalGeometry = factory.createMultiPolygon(GeometryFactory.toPolygonArray(geometries));
            }
        }

        if (finalGeometry != null) {
            finalGeometry.setUserData(source.getUserData());
        }

        return finalGeometry;
    }

    /**
     * 清除无效几何
     *
     * @param inputGeometry
     * @return
     */
    public Geometry simplify(Geometry inputGeometry) {
        // Drops degenerate parts rather than reshaping the geometry, and returns null when nothing
        // remains. Null or empty input gives null.
        if (inputGeometry == null || inputGeometry.isEmpty()) {
            return null;
        }

        int numGeometries = inputGeometry.getNumGeometries();

        if (numGeometries == 0) {
            return null;
        }

        GeometryFactory factory = inputGeometry.getFactory();
        Geometry validGeometry = inputGeometry;
        Geometry partPoly;

        // Points and MultiPoints are passed through unchanged.
        if (inputGeometry instanceof Point) {
            validGeometry = inputGeometry;
        } else if (inputGeometry instanceof MultiPoint) {
            validGeometry = inputGeometry;
        } else if (inputGeometry instanceof LineString) {
            //check validity,MINIMUM_VALID of 2 points for a LineString
            if (inputGeometry.getNumPoints() < 2 || inputGeometry.getLength() == 0) {
                // A line needs two points and a non-zero length, so a line whose points all
                // coincide gives null.
                return null;
            }
        } else if (inputGeometry instanceof MultiLineString) {
            List<LineString> lineStrings = new ArrayList<LineString>();

            for (int k = 0; k < numGeometries; k++) {
                // Each part is checked through the LineString branch, so the cast below only sees
                // LineStrings.
                partPoly = simplify(inputGeometry.getGeometryN(k));

                if (partPoly == null) {
                    continue;
                }

                lineStrings.add((LineString) partPoly);
            }

            // If no line is left the result is null, if one is left it is returned as a plain
            // LineString, and more stay a MultiLineString.
            if (lineStrings.size() == 0) {
                return null;
            } else if (lineStrings.size() == 1) {
                validGeometry = lineStrings.get(0);
            } else {
                validGeometry = factory
                        .createMultiLineString(GeometryFactory.toLineStringArray(lineStrings));
            }
        } else if (inputGeometry instanceof Polygon) {
            //check validity,MINIMUM_VALID of 3 points for a Polygon
            if (inputGeometry.getNumPoints() < 3 || inputGeometry.getArea() <= MIN_AREA) {
                // Fewer than three points, or an area at or below MIN_AREA, gives null. Example:
                // with the default 0.000002, a 0.001 by 0.001 square (area 0.000001) is removed.
                return null;
            }

            if (inputGeometry.getArea() < 0) {
                validGeometry = inputGeometry.reverse();
            }
        } else if (inputGeometry instanceof MultiPolygon) {
            // Each polygon is checked through the Polygon branch. The kept ones are gathered into
            // a new MultiPolygon, which stays a MultiPolygon even with one member.
            List<Polygon> polygons = new ArrayList<Polygon>();

            for (int k = 0; k < numGeometries; k++) {
                partPoly = simplify(inputGeometry.getGeometryN(k));

                if (partPoly == null || partPoly.isEmpty()) {
                    continue;
                }

                if (partPoly instanceof Polygon) {
                    polygons.add((Polygon) partPoly);
                } else if (partPoly instanceof MultiPolygon) {
                    Geometry poly;
                    for (int i = 0; i < partPoly.getNumGeometries(); i++) {
                        poly = simplify(partPoly.getGeometryN(i));
                        if (poly == null || poly.isEmpty()) {
                            continue;
                        }
                        polygons.add((Polygon) poly);
                    }
                }
            }

            if (polygons.size() == 0) {
                return null;
            } else {
                validGeometry = factory.createMultiPolygon(
                        GeometryFactory.toPolygonArray(polygons));
            }

        }

        // Other types, such as a GeometryCollection, fall through unchanged, and every returned
        // geometry gets the input's user data.
        if (validGeometry != null) {
            validGeometry.setUserData(inputGeometry.getUserData());
        }
        return validGeometry;

    }

    /**
     * A Set of line segments (as LINESTRINGs) representing the polygon, or an
     * empty list if no polygon is found
     *
     * @param points
     * @param alpha
     * @return
     */
    private List<LineString> getConcaveHull(List<Point> points, double alpha) {

        // Builds boundary edges from point neighbourhoods. Each point is paired with its nearby
        // points, and an edge is kept when a circle of radius alpha through both points holds none
        // of the other neighbours. The random generator only sets the order in which neighbours
        // are tried; each test is independent, so the set of kept edges does not depend on it.
        Random rand = new Random();

        // The neighbour search uses twice alpha, the largest distance at which two points can both
        // lie on a circle of radius alpha.
        double alpha2 = 2d * alpha;

        // 1. compute point distances
        // create spatial index for points, so we can efficiently compute a
        // set of neighbour points within a give distance of each point
        STRtree index = new STRtree();

        // Every point goes into an STRtree keyed by its own envelope, and build() must run before
        // any query.
        for (Point p : points) {
            index.insert(p.getEnvelopeInternal(), p);
        }

        index.build();

        // 2. compute border
        List<LineString> edges = new ArrayList<LineString>();

        // A copy is used as the work list, so the caller's list is left unchanged while points are
        // removed from the front.
        List<Point> candidates = new ArrayList<Point>();
        candidates.addAll(points);

        while (!candidates.isEmpty()) {

            Point p1 = candidates.remove(0);  // get next point

            // Square query window of half-width 2α around p1. The PointVisitor, built from p1 and
            // 2α, is handed the index hits, and its PointList is read below.
            Envelope qEnv = new Envelope(p1.getX() - alpha2, p1.getX() + alpha2,
                    p1.getY() - alpha2, p1.getY() + alpha2);

            // get a set of points within a radius of the current point
            // 这里有可能会找到多个点
            PointVisitor visitor = new PointVisitor(p1, alpha2);
            index.query(qEnv, visitor);

            // Fewer than two entries stops the whole scan: break leaves the outer loop, so the
            // edges found so far are returned and the remaining candidates are not visited.
            if (visitor.PointList.size() < 2) {

                // have a single point with no near neighbors - isolated point!!
                System.out.println("isolated point");
                break;
            }

            // p1 is removed so that only its neighbours remain in the list. Points stay in the
            // index, so a pair can be tested again from the other end and give the same edge
            // reversed.
            visitor.PointList.remove(p1);

            boolean[] used = new boolean[visitor.PointList.size()];
            Arrays.fill(used, false);

            // choose each of the neighbour points next to p1 in random order
            // 随机从找到的点集中选择一个点
            int numPts = visitor.PointList.size();

            // An index is drawn until an unused one comes up, so each neighbour is tried exactly
            // once, and numPts counts down to end the loop.
            while (numPts > 0) {
                int pindex = -1;
                while (true) {
                    pindex = rand.nextInt(visitor.PointList.size());
                    if (!used[pindex]) {
                        break;
                    }
                }

                Point p2 = visitor.PointList.get(pindex);

                used[pindex] = true;
                numPts--;

                // Centre of a circle of radius alpha that passes through p1 and p2.
                Point pcentre = createCircle(p1, p2, alpha);

                // 遍历其它所有在范围内的点
                boolean onBoundary = true;
                // The edge is rejected as soon as another neighbour lies inside or on the circle.
                // p2 is skipped by identity, and p1 was already removed from the list.
                for (Point vp : visitor.PointList) {
                    // 若vp != p2 且在圆内，则p1-p2不是边界
                    if (vp != p2) {
                        if (pcentre.distance(vp) <= alpha) {
                            onBoundary = false;
                            break;
                        }
                    }
                }

                // Edges are built with the shared gf factory and carry no user data.
                if (onBoundary) {
                    // got a border edge - add to list
                    edges.add(gf.createLineString(new Coordinate[]{
                        p1.getCoordinate(), p2.getCoordinate()
                    }));
                }

            }  // get next point
        }// iterate until all candidates have been removed

        return edges;
    }

    /**
     * Returns the centre of a circle of radius alpha through p1 and p2: the chord's midpoint moved
     * along the perpendicular (dy, -dx) by h, where h = sqrt(α²/s² - 1/4) and s² is the squared
     * chord length. The offset distance is therefore sqrt(α² - s²/4), and the centre chosen is the
     * one to the right of p1→p2. Example: p1 (0,0), p2 (2,0) and α = √2 give s² = 4, h = 0.5 and
     * centre (1,-1). Points more than 2α apart make the root negative and the centre NaN.
     */
    public Point createCircle(Point p1, Point p2, double alpha) {
        Coordinate center = new Coordinate();
        double h, dx, dy, s2;

        dx = p2.getX() - p1.getX();
        dy = p2.getY() - p1.getY();
        s2 = dx * dx + dy * dy;
        h = Math.sqrt((alpha * alpha / s2 - 0.25));

        //获取中心点
        center.x = p1.getX() + dx / 2 + h * dy;
        center.y = p1.getY() + dy / 2 + h * (p1.getX() - p2.getX());
        Point circle = gf.createPoint(center);

        return circle;
    }

}
