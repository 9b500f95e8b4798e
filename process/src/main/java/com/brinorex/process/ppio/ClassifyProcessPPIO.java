/*
 * Writes a classification result as XML through XStream and cannot read it back. buildXStream sets
 * up the element names, the uppercase mapper and the implicit list. encode streams the marshalled
 * object as SAX events into the given handler, using the same name replacer as the driver.
 */
package com.brinorex.process.ppio;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.SaxWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.InputStream;
import java.util.List;

import org.geoserver.wps.ppio.XStreamPPIO;
import org.xml.sax.ContentHandler;

/**
 * Handles ClassifyProcessResult values with SA_ClassifyFeatures as the root element.
 */
public class ClassifyProcessPPIO extends XStreamPPIO {
    /**
     * Underscores pass through unchanged and "$" becomes "__", so SA_ClassifyFeatures keeps one
     * underscore.
     */
    final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("__", "_");

    protected ClassifyProcessPPIO() {
        // Registers ClassifyProcessResult as the type this PPIO handles.
        super(ClassifyProcessResult.class);
    }

    @Override
    protected XStream buildXStream() {
        // The driver uses the same replacer as the SAX writer in encode, so names are escaped the
        // same way on both paths.
        XStream xstream = new XStream(new DomDriver("UTF-8", replacer)) {
            @Override
            protected boolean useXStream11XmlFriendlyMapper() {
                return true;
            }

            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                // Every name lookup goes through UppercaseTagMapper before the default mappers.
                return new UppercaseTagMapper(next);
            }
        };
        // Needed for the @XStreamImplicit on classBreaks to take effect. Without it the list would
        // be written inside a wrapper element.
        xstream.processAnnotations(ClassifyProcessResult.class);
        xstream.alias("SA_ClassifyFeatures", ClassifyProcessResult.class);
        return xstream;
    }

    @Override
    public void encode(Object object, ContentHandler contentHandler) throws Exception {
        // A new XStream is built on every encode.
        XStream xstream = buildXStream();
        SaxWriter writer = new SaxWriter(replacer);
        writer.setContentHandler(contentHandler);
        // Marshalling sends SAX events into the handler rather than returning text.
        xstream.marshal(object, writer);
    }

    @Override
    public Object decode(InputStream input) throws Exception {
        // Any attempt to read input fails here.
        throw new UnsupportedOperationException("XML parsing is not supported");
    }

    /**
     * The class breaks of a numeric field: the minimum, the upper bound of each class, the maximum.
     * Each break becomes a ClassBreak element directly under SA_ClassifyFeatures.
     */
    public static class ClassifyProcessResult {
        /**
         * Written as a child element of the root, like method below.
         */
        String propertyName;

        String method;

        @XStreamImplicit(itemFieldName = "ClassBreak")
        List<Double> classBreaks;

        public ClassifyProcessResult(String propertyName, String method, List<Double> classBreaks) {
            this.propertyName = propertyName;
            this.method = method;
            this.classBreaks = classBreaks;
        }
    }
}
