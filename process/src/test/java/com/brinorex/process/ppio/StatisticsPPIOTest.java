/*
 * Serializes statistics results through XStreamPPIO subclasses into SAX events, collects them as
 * XML text and compares the strings tag by tag. classBreaks first runs the SA_ClassifyFeatures
 * process on ten values, encodes its result with ClassifyProcessPPIO and parses the break values
 * back out of the CLASSBREAK elements. Each classification method is thus checked end to end, from
 * process to XML.
 */
package com.brinorex.process.ppio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brinorex.gridcoverage.statistics.RasterReclassStatisticsOp;
import com.brinorex.gxt.enumeration.ClassifyMethod;
import com.brinorex.gxt.statistics.DataStatisticsExOp;
import com.brinorex.gxt.statistics.RegressionResult;
import com.brinorex.gxt.statistics.StatisticsProcessResult;
import com.brinorex.spatialstatistics.pattern.SpatialCrossAnalysisOp;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.geoserver.wps.ppio.XStreamPPIO;
import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.process.Processors;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeatureType;

public class StatisticsPPIOTest {

	/**
	 * Feeds the PPIO's SAX events to an identity TransformerHandler writing into a StringWriter;
	 * startDocument and endDocument bracket encode, and the XML declaration is left out so results
	 * compare from the root tag.
	 */
	private static String encode(XStreamPPIO ppio, Object value) throws Exception {
		StringWriter xml = new StringWriter();
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		handler.setResult(new StreamResult(xml));
		handler.startDocument();
		ppio.encode(value, handler);
		handler.endDocument();
		return xml.toString();
	}

	/** Values 1, 2, 3, 10, 11, 12, 20, 21, 22, 40 in four classes, encoded and read back. */
	private static double[] classBreaks(String method) throws Exception {
		SimpleFeatureType type = DataUtilities.createType("parcels", "pop:Double");
		ListFeatureCollection features = new ListFeatureCollection(type);
		// Values are added out of order, so the expected breaks hold only if the process sorts
		// them; they sum to 142, a mean of 14.2.
		for (double pop : new double[] { 22, 1, 11, 40, 2, 20, 3, 12, 10, 21 }) {
			features.add(SimpleFeatureBuilder.build(type, new Object[] { pop }, null));
		}
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", features);
		// The field is asked for as POP while the schema says pop; the PROPERTYNAME check below
		// expects the schema's spelling back.
		input.put("fieldName", "POP");
		input.put("methodName", ClassifyMethod.valueOf(method));
		input.put("numClasses", 4);
		input.put("deviationInterval", 0.5);
		Object result = Processors.createProcess(new NameImpl("kopss", "SA_ClassifyFeatures")).execute(input, null).get("result");

		String xml = encode(new ClassifyProcessPPIO(), result);
		assertEquals("<SA_CLASSIFYFEATURES><PROPERTYNAME>pop</PROPERTYNAME><METHOD>" + method + "</METHOD>",
				xml.substring(0, xml.indexOf("<CLASSBREAK>")));
		Matcher matcher = Pattern.compile("<CLASSBREAK>([^<]*)</CLASSBREAK>").matcher(xml);
		// Four classes give five breaks: the minimum, three inner bounds and the maximum. find is
		// not checked, so with fewer matches group throws IllegalStateException.
		double[] breaks = new double[5];
		for (int i = 0; i < breaks.length; i++) {
			matcher.find();
			breaks[i] = Double.parseDouble(matcher.group(1));
		}
		return breaks;
	}

	@Test
	public void classifyFeaturesGivesTheBreaksOfEachMethod() throws Exception {
		// Equal interval: (40 - 1) / 4 = 9.75, added to the minimum again and again.
		assertArrayEquals(new double[] { 1, 10.75, 20.5, 30.25, 40 }, classBreaks("EqualInterval"), 1e-9);
		// a quarter of the ten values each: the 2.5th, 5th and 7.5th values end the classes
		assertArrayEquals(new double[] { 1, 3, 11, 21, 40 }, classBreaks("Quantile"), 1e-9);
		// the groups {1,2,3} {10,11,12} {20,21,22} {40} leave the least squared deviation (6)
		assertArrayEquals(new double[] { 1, 3, 12, 22, 40 }, classBreaks("NaturalBreaks"), 1e-9);
		// mean 14.2, standard deviation sqrt(128.76) = 11.3472; breaks half of it apart
		assertArrayEquals(new double[] { 1, 8.5264, 14.2, 19.8736, 40 }, classBreaks("StandardDeviation"), 1e-4);
	}

	@Test
	public void statisticsResultsWriteUpperCaseTags() throws Exception {
		// The constructor arguments appear as count, minimum, maximum, sum, mean and standard
		// deviation; the count prints as an integer, the others as doubles.
		assertEquals("<SA_STATISTICS><COUNT>3</COUNT><MINIMUM>1.0</MINIMUM><MAXIMUM>5.0</MAXIMUM><SUM>9.0</SUM>"
				+ "<MEAN>3.0</MEAN><STANDARDDEVIATION>2.0</STANDARDDEVIATION></SA_STATISTICS>",
				encode(new StatisticsProcessPPIO(), new StatisticsProcessResult(3, 1, 5, 9, 3, 2)));

		StatisticsExProcessPPIO.StatisticsExResult exResult = new StatisticsExProcessPPIO.StatisticsExResult();
		exResult.getList().add(new DataStatisticsExOp.StatisticsEx("north", 2, 1, 3, 4, 2, 1));
		// In the extended form the NAME element follows the numbers inside each ITEM.
		assertEquals("<SA_STATISTICSEX><ITEM><COUNT>2</COUNT><MINIMUM>1.0</MINIMUM><MAXIMUM>3.0</MAXIMUM><SUM>4.0</SUM>"
				+ "<MEAN>2.0</MEAN><STANDARDDEVIATION>1.0</STANDARDDEVIATION><NAME>north</NAME></ITEM></SA_STATISTICSEX>",
				encode(new StatisticsExProcessPPIO(), exResult));

		assertEquals("<SA_REGRESSION><OBSERVATIONS>10</OBSERVATIONS><INTERCEPT>1.5</INTERCEPT><SLOPE>2.0</SLOPE>"
				+ "<RSQUARED>0.9</RSQUARED></SA_REGRESSION>",
				encode(new RegressionPPIO(), new RegressionResult(10, 1.5, 2, 0.9)));

		// each histogram item is an ITEM right under the root
		String item = "<COUNT>2</COUNT><MINIMUM>1.0</MINIMUM><MAXIMUM>3.0</MAXIMUM><SUM>4.0</SUM><MEAN>2.0</MEAN>"
				+ "<STANDARDDEVIATION>1.0</STANDARDDEVIATION>";
		assertEquals("<CA_RECLASSSTATISTICS><ITEM>" + item + "</ITEM><ITEM>" + item + "</ITEM></CA_RECLASSSTATISTICS>",
				encode(new ReclassStatisticsProcessPPIO(), new RasterReclassStatisticsOp.ReclassStatisticsResult(
						List.of(new StatisticsProcessResult(2, 1, 3, 4, 2, 1), new StatisticsProcessResult(2, 1, 3, 4, 2, 1)))));
		// A result holding nothing still writes its root, as an empty element.
		assertEquals("<SA_SPATIALCROSSANALYSIS/>",
				encode(new SpatialCrossAnalysisPPIO(), new SpatialCrossAnalysisOp.SpatialCrossResult()));
	}
}
