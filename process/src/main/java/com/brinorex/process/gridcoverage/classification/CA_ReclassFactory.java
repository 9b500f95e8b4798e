/*
 * Describes the CA_Reclass process for the GeoTools process framework: it names the process in the
 * kopss namespace, creates CA_ReclassProcess instances bound to this factory, and declares the
 * input coverage and the reclassify ranges as its two parameters.
 */
package com.brinorex.process.gridcoverage.classification;

import com.brinorex.process.gridcoverage.CA_AbstractFactory;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class CA_ReclassFactory extends CA_AbstractFactory {

    /**
     * The service name.
     */
    private static final String PROCESS_NAME = "CA_Reclass";

    public CA_ReclassFactory() {
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    protected org.geotools.process.Process create() {
        // Each call returns a new instance, since each process instance can execute only once.
        return new CA_ReclassProcess(this);
    }

    /**
     * Ranges used to reclassify the values of the input cells, for example
     *
     * <pre><code>
     * 0 30 1; 31 270 2; 271 365 3
     * </code></pre>
     */
    public static final Parameter<String> reclassifyRanges = new Parameter<String>(
            "reclassifyRanges",
            String.class,
            Text.text("A ranges that defines how the values will be reclassified."),
            Text.text("reclassifyRanges: 0.00 30.00 1; 31.00 270.00 2; 271.00 365.00 3"));

    @Override
    protected void addParameters(Map<String, Parameter<?>> parameters) {
        // inputCoverage is inherited from CA_AbstractFactory; entries go in this order, the
        // coverage first and then the ranges string.
        parameters.put(inputCoverage.key, inputCoverage);
        parameters.put(reclassifyRanges.key, reclassifyRanges);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text("CA_Reclass");
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Reclassifies the values of the input cells of a inputCoverage using ranges");
    }

}
