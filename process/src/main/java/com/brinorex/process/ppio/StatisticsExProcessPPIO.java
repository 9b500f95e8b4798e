/*
 * Serializes a StatisticsExResult, a list of DataStatisticsExOp.StatisticsEx entries, as XML
 * rooted at SA_StatisticsEx, and refuses to decode. encode builds a new XStream on each call and
 * marshals into the caller's ContentHandler through a SaxWriter that shares the escaping replacer.
 * Because of its annotation, each list entry is written as an Item element directly under the
 * root.
 */
package com.brinorex.process.ppio;

import com.brinorex.gxt.statistics.DataStatisticsExOp;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.SaxWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.geoserver.wps.ppio.XStreamPPIO;
import org.xml.sax.ContentHandler;

public class StatisticsExProcessPPIO extends XStreamPPIO {
    /**
     * '$' in names is written as "__", and '_' stays single, so both SA_StatisticsEx and any
     * underscored field names appear unescaped.
     */
    final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("__", "_");
    
    
    protected StatisticsExProcessPPIO() {
        super(StatisticsExResult.class);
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
                return new UppercaseTagMapper(next);
            }
        };
        // The annotation pass is required here; without it, the list would not be written as Item
        // elements.
        xstream.processAnnotations(StatisticsExResult.class);
        xstream.alias("SA_StatisticsEx", StatisticsExResult.class);
        return xstream;
	}

	@Override
	public void encode(Object object, ContentHandler contentHandler)
			throws Exception {
		XStream xstream = buildXStream();
		SaxWriter writer = new SaxWriter(replacer);
		writer.setContentHandler(contentHandler);
		xstream.marshal(object, writer);
	}

	@Override
	public Object decode(InputStream input) throws Exception {
		 throw new UnsupportedOperationException("XML parsing is not supported");
	}
	
	/**
	 * The value type this PPIO encodes; callers fill the list before passing it to encode.
	 */
	public static class StatisticsExResult{
		/**
		 * Implicit, so no wrapper element is written for the list; each entry becomes its own Item
		 * element under SA_StatisticsEx.
		 */
		@XStreamImplicit(itemFieldName="Item")
		List<DataStatisticsExOp.StatisticsEx> list;
		
		public StatisticsExResult(){
			// Starts with an empty list, so a new instance encodes to an empty root element and
			// toString returns an empty string.
			list = new ArrayList<DataStatisticsExOp.StatisticsEx>();
		}

		/**
		 * Returns the live list, so adding to it changes what is encoded.
		 */
		public List<DataStatisticsExOp.StatisticsEx> getList() {
			return list;
		}

		public void setList(List<DataStatisticsExOp.StatisticsEx> list) {
			this.list = list;
		}
		
		/**
		 * Writes each entry's toString followed by the platform line separator. On a '\n' system,
		 * two entries a and b give "a\nb\n". A null list set through setList makes this throw
		 * NullPointerException.
		 */
		public String toString(){
			String separator = System.getProperty("line.separator");
			StringBuffer sb = new StringBuffer();
			
			for(DataStatisticsExOp.StatisticsEx ex : list){
				sb.append(ex.toString()).append(separator);
			}
			
			return sb.toString();
		}
	}

}
