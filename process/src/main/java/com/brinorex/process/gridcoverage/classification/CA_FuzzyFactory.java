/*
 * Describes the CA_Fuzzy raster process: its name, its optional parameters with their defaults,
 * and its title. Every parameter except inputCoverage is optional and occurs at most once. Its
 * default is what an absent input is meant to take. create hands each request a new
 * CA_FuzzyProcess bound to this factory.
 */
package com.brinorex.process.gridcoverage.classification;

import com.brinorex.process.gridcoverage.CA_AbstractFactory;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

/**
 * Factory for the CA_Fuzzy process. It adds the membership function and its control points to the
 * inputCoverage parameter inherited from CA_AbstractFactory.
 */
public class CA_FuzzyFactory extends CA_AbstractFactory {

    /**
     * The service name.
     */
    private static final String PROCESS_NAME = "CA_Fuzzy";

    /**
     * The membership functions: linear between the control points, or a sigmoidal curve.
     */
    public enum FuzzyType {
        LinearCutoff, SigmoidalCurve
    }

    public CA_FuzzyFactory() {
        // The process is published under the "kopss" namespace as CA_Fuzzy.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    /**
     * Each call returns a fresh process, which can execute only once.
     */
    protected org.geotools.process.Process create() {
        return new CA_FuzzyProcess(this);
    }

    /**
     * Arguments after the texts: not required, min 0, max 1 occurrence, then the default
     * (LinearCutoff here), then no metadata.
     */
    public static final Parameter<FuzzyType> fuzzyType = new Parameter<FuzzyType>("fuzzyType",
            FuzzyType.class, Text.text("Fuzzy membership type"),
            Text.text("The membership function: LinearCutoff, SigmoidalCurve"), false, 0, 1,
            FuzzyType.LinearCutoff, null);

    /**
     * The default range of 0 to 100 applies when neither bound is given.
     */
    public static final Parameter<Double> minValue = new Parameter<Double>("minValue", Double.class,
            Text.text("Minimum value"), Text.text("The value where the membership leaves 0 (or 1 when decreasing): default = 0"),
            false, 0, 1, 0.0, null);

    public static final Parameter<Double> maxValue = new Parameter<Double>("maxValue", Double.class,
            Text.text("Maximum value"), Text.text("The value where the membership reaches 1 (or 0 when decreasing, or of a symmetric function): default = 100"),
            false, 0, 1, 100.0, null);

    /**
     * With a middle value the function is symmetric, rising from minValue to midValue1 and falling
     * from midValue2 to maxValue.
     */
    public static final Parameter<Double> midValue1 = new Parameter<Double>("midValue1", Double.class,
            Text.text("First middle value"), Text.text("The value where a symmetric membership reaches 1: default = none"),
            false, 0, 1, Double.NaN, null);

    /**
     * Both middle values default to NaN, which marks them as not given. The text says an absent
     * midValue2 follows midValue1.
     */
    public static final Parameter<Double> midValue2 = new Parameter<Double>("midValue2", Double.class,
            Text.text("Second middle value"), Text.text("The value where a symmetric membership leaves 1: default = midValue1"),
            false, 0, 1, Double.NaN, null);

    /**
     * Full membership maps to this output value, 1.0 unless given.
     */
    public static final Parameter<Double> maxRange = new Parameter<Double>("maxRange", Double.class,
            Text.text("Maximum membership"), Text.text("The output value of a full membership: default = 1.0"),
            false, 0, 1, 1.0, null);

    /**
     * The default is TRUE, so an unconfigured monotonic membership falls as the value grows.
     */
    public static final Parameter<Boolean> isDecreasing = new Parameter<Boolean>("isDecreasing", Boolean.class,
            Text.text("Decreasing"), Text.text("Whether a monotonic membership falls as the value grows: default = true"),
            false, 0, 1, Boolean.TRUE, null);

    @Override
    protected void addParameters(Map<String, Parameter<?>> parameters) {
        // The order of these puts is the order the parameters are listed in. Any parameter left
        // out here is not advertised.
        parameters.put(inputCoverage.key, inputCoverage);
        parameters.put(fuzzyType.key, fuzzyType);
        parameters.put(minValue.key, minValue);
        parameters.put(maxValue.key, maxValue);
        parameters.put(midValue1.key, midValue1);
        parameters.put(midValue2.key, midValue2);
        parameters.put(maxRange.key, maxRange);
        parameters.put(isDecreasing.key, isDecreasing);
    }

    @Override
    public InternationalString getTitle() {
        // The title is the same text as PROCESS_NAME.
        return Text.text("CA_Fuzzy");
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Transforms the values of the input cells into fuzzy memberships");
    }

}
