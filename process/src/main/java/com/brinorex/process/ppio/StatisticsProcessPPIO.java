/*
 * Encodes a StatisticsProcessResult as XML rooted at SA_Statistics for a WPS output, and refuses
 * to decode. Each encode builds a fresh XStream through buildXStream and marshals through a
 * SaxWriter into the supplied ContentHandler. The same replacer is passed to both the DomDriver
 * and the writer.
 */
package com.brinorex.process.ppio;

import com.brinorex.gxt.statistics.StatisticsProcessResult;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.SaxWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.InputStream;

import org.geoserver.wps.ppio.XStreamPPIO;
import org.xml.sax.ContentHandler;

public class StatisticsProcessPPIO extends XStreamPPIO {
    /**
     * With '$' mapped to "__" and '_' kept single, the alias SA_Statistics and underscored names
     * are written without doubled underscores.
     */
    final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("__", "_");
    
    
    protected StatisticsProcessPPIO() {
        super(StatisticsProcessResult.class);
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
                 // Name lookups go through UppercaseTagMapper before the rest of XStream's mapper
                 // chain.
                 return new UppercaseTagMapper(next);
             }
         };
         // Annotations are processed first, and the alias then fixes the root element name.
         xstream.processAnnotations(StatisticsProcessResult.class);
         xstream.alias("SA_Statistics", StatisticsProcessResult.class);
         return xstream;
	}

	@Override
	public void encode(Object object, ContentHandler contentHandler)
			throws Exception {
		// Nothing is cached between calls, because a new XStream is configured on every encode.
		XStream xstream = buildXStream();
		SaxWriter writer = new SaxWriter(replacer);
		writer.setContentHandler(contentHandler);
		xstream.marshal(object, writer);
	}

	@Override
	public Object decode(InputStream input) throws Exception {
		 // Only output is supported, so reading this type from a request always fails.
		 throw new UnsupportedOperationException("XML parsing is not supported");
	}
}
