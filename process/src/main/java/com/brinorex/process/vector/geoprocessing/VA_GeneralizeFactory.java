/*
 * Describes the VA_Generalize process: it adds a simplification method and a tolerance to the
 * parameter map the superclass builds, and creates a VA_GeneralizeProcess bound to this factory.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.enumeration.SimplifyMethod;
import com.brinorex.process.vector.VA_AbstractFactory;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class VA_GeneralizeFactory extends VA_AbstractFactory {

    private static final String PROCESS_NAME = "VA_Generalize";

    public VA_GeneralizeFactory() {
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    // Input params
    public static final Parameter<SimplifyMethod> simplifyMethod = new Parameter<SimplifyMethod>("simplifyMethod", SimplifyMethod.class,
            Text.text("Simplify Method"),
            Text.text("JTS simplify Method: DouglasPeucker(default), TopologyPreserving"),
            true, 0, 1, SimplifyMethod.DouglasPeucker, null);

    /**
     * The maximum offset in the units of the input coordinates; the process falls back to 0.0 when
     * it is absent.
     */
    public static final Parameter<Double> tolerance = new Parameter<Double>("tolerance", Double.class, Text.text("Tolerance"),
            Text.text("The tolerance sets the maximum allowable offset, which will determine the degree of simplification."));

    @Override
    protected void addParameters(Map<String, Parameter<?>> parameterInfo) {
        // simplifyMethod allows at most one value and defaults to DouglasPeucker; the process
        // turns on topology preservation only for TopologyPreserving.
        parameterInfo.put(simplifyMethod.key, simplifyMethod);
        parameterInfo.put(tolerance.key, tolerance);
    }

    @Override
    protected org.geotools.process.Process create() {
        // Returns a new process on every call, because a process instance can execute only once.
        return new VA_GeneralizeProcess(this);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text(PROCESS_NAME);
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Simplifies the input features using the Douglas-Peucker "
                + "simplification algorithm with a specified maximum offset tolerance. "
                + "The output features will contain a subset of the original input vertices.");
    }
}
