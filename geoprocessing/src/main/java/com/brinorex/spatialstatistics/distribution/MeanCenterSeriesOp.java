/*
 * Computes, for each case group, one weighted mean center per series field, and writes each one as
 * its own point row labelled with the field's name. execute stores the series fields on the
 * instance because compute needs them to know how many rows to make and where each column sits. So
 * execute must set them before compute runs. Events hold x and y, then one weight column per
 * series field, then the dimension value.
 */
package com.brinorex.spatialstatistics.distribution;

import com.brinorex.gxt.FeatureTypes;
import org.locationtech.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Mean center series: for each case group, one mean center weighted by each of the series fields
 * (for example the populations of several years), as MeanCenterOp computes it.
 */
public class MeanCenterSeriesOp extends AbstractDistributionOperator {

    /**
     * Set by execute and read by compute; it keeps the fields of the last call.
     */
    private String[] seriesFields;

    /**
     * Writes one point for each case group and series field, with Series (the field's name),
     * XCoord, YCoord and, when a dimension field is given, the mean of its values weighted by
     * the series field. A feature that misses a number in any series field is left out of all.
     * 
     * @param seriesFields numeric fields, each weighting one mean center
     * @param caseField field whose values group the features, or null for one group
     * @param dimensionField numeric field to average, or null
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures,
            String[] seriesFields, String caseField, String dimensionField) throws IOException {
        this.seriesFields = seriesFields;
        SimpleFeatureType schema = FeatureTypes.add(
                buildSchema(inputFeatures.getSchema(), caseField, Point.class), "Series",
                String.class);
        schema = addFields(schema, "XCoord", "YCoord", dimensionField);
        // With three series fields, event columns 2, 3 and 4 are the weights and column 5 is the
        // dimension value, which is why compute reads index seriesFields.length + 2.
        return execute(inputFeatures, caseField, join(seriesFields, dimensionField), schema);
    }

    @Override
    protected List<Object[]> compute(List<double[]> events) {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int i = 0; i < seriesFields.length; i++) {
            double[] mean = mean(events, i + 2);
            // The series name is trimmed of surrounding spaces before it is written, so the Series
            // value can differ from the field name as passed.
            rows.add(new Object[] { createPoint(mean[0], mean[1]), seriesFields[i].trim(),
                    mean[0], mean[1], mean[seriesFields.length + 2] });
        }
        return rows;
    }
}
