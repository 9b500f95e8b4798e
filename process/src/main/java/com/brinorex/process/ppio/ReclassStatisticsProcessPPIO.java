/*
 * Serializes a RasterReclassStatisticsOp.ReclassStatisticsResult into XML for a WPS response, and
 * refuses to decode. Each encode call builds a new XStream through buildXStream and marshals the
 * result through a SaxWriter straight into the caller's ContentHandler. The replacer field is
 * given to both the DomDriver and the SaxWriter, so element names are escaped the same way on both
 * paths.
 */
package com.brinorex.process.ppio;

import com.brinorex.gridcoverage.statistics.RasterReclassStatisticsOp;
import com.brinorex.gxt.statistics.StatisticsProcessResult;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.SaxWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.InputStream;

import org.geoserver.wps.ppio.XStreamPPIO;
import org.xml.sax.ContentHandler;

public class ReclassStatisticsProcessPPIO extends XStreamPPIO  {
    /**
     * XStream's XmlFriendlyReplacer takes the replacement for '$' first and for '_' second, so '$'
     * becomes "__" and '_' stays a single '_'. Aliases such as CA_ReclassStatistics therefore
     * appear in the XML as written.
     */
    final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("__", "_");
    
    protected ReclassStatisticsProcessPPIO() {
        super(RasterReclassStatisticsOp.ReclassStatisticsResult.class);
    }
    
    
    @Override
    protected XStream buildXStream() {
		XStream xstream = new XStream(new DomDriver("UTF-8", replacer)) {
            @Override
            protected boolean useXStream11XmlFriendlyMapper() {
                return true;
            }

            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                // Every mapper lookup passes through UppercaseTagMapper before reaching the rest
                // of XStream's mapper chain.
                return new UppercaseTagMapper(next);
            }
        };
        
        // Annotations on both classes are read first, and the explicit aliases below then set the
        // root element name and the element name for each StatisticsProcessResult.
        xstream.processAnnotations(RasterReclassStatisticsOp.ReclassStatisticsResult.class);
        xstream.processAnnotations(StatisticsProcessResult.class);
        
        xstream.alias("CA_ReclassStatistics", RasterReclassStatisticsOp.ReclassStatisticsResult.class);
        xstream.alias("Item", StatisticsProcessResult.class);
        // histogramItems is an implicit collection, so its elements sit directly under
        // CA_ReclassStatistics with no wrapper element named after the field.
        xstream.addImplicitCollection(RasterReclassStatisticsOp.ReclassStatisticsResult.class, "histogramItems");
        return xstream;
	}

	@Override
	public void encode(Object object, ContentHandler contentHandler)
			throws Exception {
		// A fresh XStream is built on every call, so no mapper or alias state carries over between
		// encodes.
		XStream xstream = buildXStream();
		SaxWriter writer = new SaxWriter(replacer);
		writer.setContentHandler(contentHandler);
		xstream.marshal(object, writer);
	}
	
    @Override
    public Object decode(InputStream input) throws Exception {
        // This type is output only, and any request that tries to read it fails here.
        throw new UnsupportedOperationException("XML parsing is not supported");
    }

}
