/*
 * Encodes a SpatialCrossAnalysisOp.SpatialCrossResult as XML rooted at SA_SpatialCrossAnalysis for
 * a WPS output, and rejects any decoding. On each encode, buildXStream creates a new XStream and
 * the result is marshalled through a SaxWriter into the supplied ContentHandler. The same replacer
 * instance is used on both paths, so names are escaped consistently.
 */
package com.brinorex.process.ppio;

import com.brinorex.spatialstatistics.pattern.SpatialCrossAnalysisOp;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.SaxWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.InputStream;

import org.geoserver.wps.ppio.XStreamPPIO;
import org.xml.sax.ContentHandler;

public class SpatialCrossAnalysisPPIO extends XStreamPPIO {
    /**
     * '$' becomes "__" while '_' is left as a single character, so the underscore in
     * SA_SpatialCrossAnalysis survives unescaped.
     */
    final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("__", "_");
    
    
    protected SpatialCrossAnalysisPPIO() {
        super(SpatialCrossAnalysisOp.SpatialCrossResult.class);
    }
    
    // define XStream instance for encoding
    @Override
    protected XStream buildXStream() {
    	 XStream xstream = new XStream(new DomDriver("UTF-8", replacer)) {
             @Override
             protected boolean useXStream11XmlFriendlyMapper() {
                 // Selects XStream's 1.1-compatible XML-friendly name handling for this instance.
                 return true;
             }

             @Override
             protected MapperWrapper wrapMapper(MapperWrapper next) {
                 // UppercaseTagMapper is placed in front of the default mapper chain for every
                 // name lookup.
                 return new UppercaseTagMapper(next);
             }
         };
         // Annotations are read before the explicit root alias is registered.
         xstream.processAnnotations(SpatialCrossAnalysisOp.SpatialCrossResult.class);
         xstream.alias("SA_SpatialCrossAnalysis", SpatialCrossAnalysisOp.SpatialCrossResult.class);
         return xstream;
    }

	@Override
	public void encode(Object object, ContentHandler contentHandler)
			throws Exception {
		XStream xstream = buildXStream();
		SaxWriter writer = new SaxWriter(replacer);
		writer.setContentHandler(contentHandler);
		// The result goes straight to the ContentHandler as SAX events, without building an
		// intermediate string or DOM.
		xstream.marshal(object, writer);
	}

	@Override
	public Object decode(InputStream input) throws Exception {
		 throw new UnsupportedOperationException("XML parsing is not supported");
	}

}
