/*
 * Writes a RegressionResult as XML under the root element SA_Regression, for use as a WPS output,
 * and rejects decoding. encode builds a new XStream through buildXStream on each call and marshals
 * the result through a SaxWriter into the given ContentHandler. Both sides share the same replacer
 * instance.
 */
package com.brinorex.process.ppio;

import com.brinorex.gxt.statistics.RegressionResult;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.SaxWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.InputStream;

import org.geoserver.wps.ppio.XStreamPPIO;
import org.xml.sax.ContentHandler;

public class RegressionPPIO extends XStreamPPIO {
    /**
     * '$' in names is written as "__", and '_' is kept as one '_', so the alias SA_Regression is
     * not changed by escaping.
     */
    final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("__", "_");
    
    
    protected RegressionPPIO() {
        super(RegressionResult.class);
    }
    
    // define XStream instance for encoding
    @Override
    protected XStream buildXStream() {
    	 XStream xstream = new XStream(new DomDriver("UTF-8", replacer)) {
             @Override
             protected boolean useXStream11XmlFriendlyMapper() {
                 return true;
             }

             @Override
             protected MapperWrapper wrapMapper(MapperWrapper next) {
                 // Class and field names are routed through UppercaseTagMapper before the default
                 // mapper chain.
                 return new UppercaseTagMapper(next);
             }
         };
         // Annotations on RegressionResult are read before the root alias is set.
         xstream.processAnnotations(RegressionResult.class);
         xstream.alias("SA_Regression", RegressionResult.class);
         return xstream;
    }

	@Override
	public void encode(Object object, ContentHandler contentHandler)
			throws Exception {
		XStream xstream = buildXStream();
		// The SaxWriter needs the same replacer as the DomDriver, or names would be escaped
		// differently from XStream's configuration.
		SaxWriter writer = new SaxWriter(replacer);
		writer.setContentHandler(contentHandler);
		xstream.marshal(object, writer);
	}

	@Override
	public Object decode(InputStream input) throws Exception {
		 // Input parsing is not offered; only encoding into a response is supported.
		 throw new UnsupportedOperationException("XML parsing is not supported");
	}

}
