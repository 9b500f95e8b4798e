/*
 * Runs one GeoTools process from the command line the way GeoServer's WPS would. The first
 * argument names the process, and the rest are param=value pairs plus the reserved out and srs.
 * main looks up the process and its parameter descriptions, and toValue turns each text into the
 * declared type: .csv, .asc and .xml files, CRS codes, ECQL, bounding boxes or plain conversions.
 * The process then runs with a listener that keeps failures. Each result goes to write, which
 * picks a file format by the result's type and falls back to the PPIO beans that ppios builds from
 * applicationContext.xml.
 */
package com.brinorex.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.media.jai.JAI;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import com.brinorex.process.ParamUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import it.geosolutions.jaiext.range.NoDataContainer;

import org.geoserver.wps.WPSStorageCleaner;
import org.geoserver.wps.ppio.BinaryPPIO;
import org.geoserver.wps.ppio.XStreamPPIO;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.util.CoverageUtilities;
import org.geotools.data.Parameter;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.filter.text.ecql.ECQL;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.gce.arcgrid.ArcGridWriter;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.Process;
import org.geotools.process.Processors;
import org.geotools.referencing.CRS;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.Rule;
import org.geotools.styling.Style;
import org.geotools.styling.Symbolizer;
import org.geotools.util.Converters;
import org.geotools.util.factory.Hints;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.filter.And;
import org.opengis.filter.BinaryComparisonOperator;
import org.opengis.filter.Filter;
import org.opengis.filter.PropertyIsBetween;
import org.opengis.filter.PropertyIsGreaterThan;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.PropertyName;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does GeoServer's part for one process run: RunProcess kopss:NAME [param=value ...] [out=file]
 * [srs=EPSG:nnnn]. Values become the types the factory declares; each result is written to a
 * file and summed up in one line on stdout.
 */
public class RunProcess {

	public static void main(String[] args) throws Exception {
		// With no arguments there is no process to name, so the run stops with exit status 1; a
		// failed process later exits with 2, so a caller can tell the two apart.
		if (args.length == 0) {
			System.err.println("usage: RunProcess <kopss:NAME> [param=value ...] [out=<file>] [srs=EPSG:nnnn]");
			System.exit(1);
		}
		// JAI reads the META-INF/registryFile.jai of the system class path alone, which under exec:java
		// is Maven's: as a host does, the runner reads those of the plug-in's jars (Vectorize)
		if (RunProcess.class.getClassLoader() != ClassLoader.getSystemClassLoader()) {
			for (URL file : Collections.list(RunProcess.class.getClassLoader().getResources("META-INF/registryFile.jai"))) {
				try (InputStream in = file.openStream()) {
					// Each file adds its operations to the default JAI instance's registry, which
					// the process's own JAI calls then use; under the system class loader this is
					// skipped, as JAI reads those files itself.
					JAI.getDefaultInstance().getOperationRegistry().updateFromStream(in);
				}
			}
		}
		// A qualified name splits at the first colon only: "kopss:A:B" gives namespace kopss and
		// local name "A:B"; with no colon the whole argument is the local name, with no namespace.
		String[] qname = args[0].split(":", 2);
		Name name = qname.length == 2 ? new NameImpl(qname[0], qname[1]) : new NameImpl(args[0]);
		// Processors gives null when no registered factory knows the name, so that case becomes an
		// error here rather than a NullPointerException at execute.
		Process process = Processors.createProcess(name);
		if (process == null) {
			throw new IllegalArgumentException("no process named " + args[0]);
		}
		Map<String, Parameter<?>> info = Processors.getParameterInfo(name);

		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			// The key ends at the first '=', so "expr=a=b" gives key expr and value "a=b"; a
			// repeated key keeps its last value, while the LinkedHashMap keeps first-seen order.
			int eq = args[i].indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("expected param=value: " + args[i]);
			}
			values.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		// out and srs are taken out before parameters are matched, so they never reach the
		// process. srs is decoded before any value is converted, so it applies to CSV, ASCII grid
		// and bounding-box values wherever it stands on the line. The true flag asks for
		// longitude-first (x, y) axis order.
		String out = values.remove("out");
		String srs = values.remove("srs");
		CoordinateReferenceSystem crs = srs == null ? null : CRS.decode(srs, true);

		Map<String, Object> input = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			Parameter<?> param = info.get(entry.getKey());
			if (param == null) {
				throw new IllegalArgumentException("unknown parameter " + entry.getKey() + "; known: " + info.keySet());
			}
			input.put(entry.getKey(), toValue(entry.getValue(), param.type, crs));
		}

		// A process reports a failure to its listener, which GeoServer passes on to its caller; the
		// process disposes of the listener at its end, so this one keeps what it was told.
		DefaultProgressListener listener = new DefaultProgressListener() {
			@Override
			public void dispose() {
			}
		};
		// The input map holds only the parameters given on the command line; nothing is filled in
		// for the others.
		Map<String, Object> result = process.execute(input, listener);
		if (listener.hasExceptions()) {
			// Checked before the null test so that a reported failure is printed even when the
			// result is also null; peek shows the first exception recorded.
			System.err.println(args[0] + " failed: " + listener.getExceptions().peek());
			System.exit(2);
		}
		if (result == null) {
			System.err.println(args[0] + " failed: no result");
			System.exit(2);
		}
		for (Map.Entry<String, Object> entry : result.entrySet()) {
			// Without out each result goes to a file named by its key in the working directory,
			// e.g. result.csv once write adds the extension; with out and a single result, out
			// itself is the name.
			String file = out == null ? entry.getKey() : out;
			if (out != null && result.size() > 1) {
				// With several results each key replaces out's extension: out=run/out.csv and keys
				// a, b give run/out_a and run/out_b, which write then extends by type. The class
				// [^./] keeps a dot in a directory name from being taken as the extension.
				file = out.replaceFirst("(\\.[^./]*)?$", "_" + entry.getKey());
			}
			System.out.println(entry.getKey() + ": " + write(entry.getValue(), file));
		}
	}

	static Object toValue(String text, Class<?> type, CoordinateReferenceSystem crs) throws Exception {
		// File suffixes are tested first, ignoring case, before the declared type, so any value
		// ending in .csv, .asc or .xml is read as a file whatever the parameter's type; only then
		// do CRS and Filter types take the text as a code or ECQL.
		String lower = text.toLowerCase();
		if (lower.endsWith(".csv")) {
			return readCsv(new File(text), crs);
		} else if (lower.endsWith(".asc")) {
			// the .prj beside it gives its CRS, or else srs, as for a CSV
			boolean prj = new File(text.substring(0, text.length() - 4) + ".prj").exists();
			// The default-CRS hint is passed only when there is no .prj and srs was given;
			// otherwise the reader gets no hints. read(null) uses the reader's default read
			// parameters.
			return new ArcGridReader(new File(text), prj || crs == null ? null : new Hints(Hints.DEFAULT_COORDINATE_REFERENCE_SYSTEM, crs)).read(null);
		} else if (lower.endsWith(".xml")) {
			// The XML must be in the form xstream writes for the declared type, its root element
			// named by the simple class name.
			return xstream(type).fromXML(new File(text));
		} else if (CoordinateReferenceSystem.class.isAssignableFrom(type)) {
			return CRS.decode(text, true);
		} else if (Filter.class.isAssignableFrom(type)) {
			return ECQL.toFilter(text);
		}
		// A bounding box (GeoServer's BoundingBoxData) as "minx,miny,maxx,maxy" in the srs crs.
		Object value = ReferencedEnvelope.class.equals(type) ? ParamUtil.getBoundingBox(text, crs) : Converters.convert(text, type);
		if (value == null) {
			throw new IllegalArgumentException("cannot read '" + text + "' as " + type.getSimpleName());
		}
		return value;
	}

	/** A header row; the geom column holds WKT, columns whose values all parse are Double. */
	static SimpleFeatureCollection readCsv(File file, CoordinateReferenceSystem crs) throws Exception {
		// The whole file is read into memory as UTF-8; blank lines after the header are dropped,
		// and every other row needs at least as many fields as the header.
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		String[] header = split(lines.get(0)).toArray(new String[0]);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String line : lines.subList(1, lines.size())) {
			if (!line.trim().isEmpty()) {
				rows.add(split(line));
			}
		}
		WKTReader wkt = new WKTReader();
		SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
		// The type name is the file name without its last extension: zones.csv gives zones,
		// a.b.csv gives a.b.
		tb.setName(file.getName().replaceFirst("\\.[^.]*$", ""));
		for (int c = 0; c < header.length; c++) {
			if (header[c].equals("geom")) {
				Class<?> binding = null;
				for (List<String> row : rows) {
					Class<?> cls = wkt.read(row.get(c)).getClass();
					// The binding is the geometry class shared by every row, e.g. Point when all
					// are points. A second class (Point then LineString) widens it to Geometry,
					// which then stays, and with no rows it is Geometry. Only this column gets the
					// srs CRS, which may be null.
					binding = binding == null || binding == cls ? cls : Geometry.class;
				}
				tb.add("geom", binding == null ? Geometry.class : binding, crs);
			} else {
				boolean numeric = true;
				for (List<String> row : rows) {
					// One cell that fails the pattern makes the whole column String: "-2.5", ".5"
					// and "1e3" match, but "5." and an empty cell do not. A header with no rows
					// gives Double.
					numeric &= row.get(c).matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");
				}
				tb.add(header[c], numeric ? Double.class : String.class);
			}
		}
		SimpleFeatureType schema = tb.buildFeatureType();
		ListFeatureCollection features = new ListFeatureCollection(schema);
		SimpleFeatureBuilder fb = new SimpleFeatureBuilder(schema);
		for (List<String> row : rows) {
			for (int c = 0; c < header.length; c++) {
				AttributeDescriptor ad = schema.getDescriptor(header[c]);
				// Each non-geometry cell goes through Converters to its column's binding, so
				// numeric columns hold Double values.
				fb.set(header[c], header[c].equals("geom") ? wkt.read(row.get(c)) : Converters.convert(row.get(c), ad.getType().getBinding()));
			}
			// A null id lets the builder generate one, and building clears the builder, so fb
			// serves the next row.
			features.add(fb.buildFeature(null));
		}
		return features;
	}

	static List<String> split(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		// Splits on commas outside double quotes. The quotes are dropped, and a doubled quote
		// inside a quoted field stands for one: a,"b,c","say ""hi""" gives the three fields a,
		// then b,c, then say "hi".
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				sb.append('"');
				i++;
			} else if (ch == '"') {
				quoted = !quoted;
			} else if (ch == ',' && !quoted) {
				fields.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		// The last field is added after the loop, so a trailing comma yields a final empty field:
		// "a," gives a and an empty string.
		fields.add(sb.toString());
		return fields;
	}

	/** Writes one result and gives its summary line. */
	static String write(Object value, String file) throws Exception {
		// Known result types are tried in order (features, grid, filter, style), then the PPIO
		// beans, then XStream for types with no toString of their own; anything else is returned
		// as its text with no file written.
		if (value instanceof SimpleFeatureCollection) {
			SimpleFeatureCollection features = (SimpleFeatureCollection) value;
			file = withExtension(file, ".csv");
			try (PrintWriter pw = new PrintWriter(file, "UTF-8"); SimpleFeatureIterator it = features.features()) {
				List<String> names = new ArrayList<String>();
				for (AttributeDescriptor ad : features.getSchema().getAttributeDescriptors()) {
					names.add(ad.getLocalName());
				}
				pw.println(String.join(",", names));
				while (it.hasNext()) {
					SimpleFeature feature = it.next();
					List<String> cells = new ArrayList<String>();
					for (Object attr : feature.getAttributes()) {
						String text = attr == null ? "" : attr.toString();
						// A cell holding a comma or a quote is quoted with quotes doubled, the
						// form split reads back; JTS geometries print as WKT, so a column named
						// geom reads back through readCsv.
						cells.add(text.contains(",") || text.contains("\"") ? '"' + text.replace("\"", "\"\"") + '"' : text);
					}
					pw.println(String.join(",", cells));
				}
			}
			return features.size() + " features, bounds " + features.getBounds() + " -> " + file;
		} else if (value instanceof GridCoverage2D) {
			GridCoverage2D coverage = (GridCoverage2D) value;
			file = withExtension(file, ".asc");
			Files.deleteIfExists(new File(file).toPath()); // the writer leaves a longer old file's tail
			ArcGridWriter writer = new ArcGridWriter(new File(file));
			writer.write(coverage, null);
			writer.dispose();
			java.awt.image.Raster raster = coverage.getRenderedImage().getData();
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			NoDataContainer noData = CoverageUtilities.getNoDataProperty(coverage);
			// Only band 0 is scanned, every sample as a double; NaN and the coverage's no-data
			// value, when it has one, are left out of the range.
			for (double v : raster.getSamples(raster.getMinX(), raster.getMinY(), raster.getWidth(), raster.getHeight(), 0, (double[]) null)) {
				if (!Double.isNaN(v) && (noData == null || v != noData.getAsSingleValue())) {
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
			}
			// If every sample was skipped, min and max keep their starting values and the line
			// reads "values Infinity .. -Infinity".
			return "grid " + raster.getWidth() + " x " + raster.getHeight() + ", values " + min + " .. " + max + " -> " + file;
		} else if (value instanceof Filter) {
			String cql = ECQL.toCQL((Filter) value);
			file = withExtension(file, ".txt");
			// The filter is saved as its ECQL text, the same form a Filter parameter takes on the
			// command line.
			Files.write(new File(file).toPath(), cql.getBytes(StandardCharsets.UTF_8));
			return "filter " + cql + " -> " + file;
		} else if (value instanceof Style) {
			Style style = (Style) value;
			file = withExtension(file, ".sld");
			int rules = 0;
			try (PrintWriter pw = new PrintWriter(file, "UTF-8")) {
				pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				pw.println("<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\" xmlns:ogc=\"http://www.opengis.net/ogc\">");
				pw.println(" <NamedLayer><Name>" + style.getName() + "</Name><UserStyle><Name>" + style.getName() + "</Name>");
				for (FeatureTypeStyle fts : style.featureTypeStyles()) {
					pw.println("  <FeatureTypeStyle>");
					for (Rule rule : fts.rules()) {
						rules++;
						pw.println("   <Rule><Name>" + rule.getName() + "</Name><Title>" + rule.getDescription().getTitle() + "</Title>");
						pw.println("    <ogc:Filter>" + ogc(rule.getFilter()) + "</ogc:Filter>");
						for (Symbolizer symbolizer : rule.symbolizers()) {
							// Every symbolizer is cast to PolygonSymbolizer, so only styles made
							// of polygon symbolizers can be written; fill colour, stroke colour
							// and stroke width become CssParameters.
							PolygonSymbolizer ps = (PolygonSymbolizer) symbolizer;
							pw.println("    <PolygonSymbolizer><Fill>" + css("fill", ps.getFill().getColor()) + "</Fill><Stroke>"
									+ css("stroke", ps.getStroke().getColor()) + css("stroke-width", ps.getStroke().getWidth()) + "</Stroke></PolygonSymbolizer>");
						}
						pw.println("   </Rule>");
					}
					pw.println("  </FeatureTypeStyle>");
				}
				pw.println(" </UserStyle></NamedLayer>");
				pw.println("</StyledLayerDescriptor>");
			}
			return "style with " + rules + " rules -> " + file;
		}
		// ppios parses applicationContext.xml and builds its beans again on every call; the first
		// bean in file order whose type accepts the value writes it.
		for (Object ppio : ppios()) {
			// getType is called by reflection because the beans are held as plain Objects; a null
			// value matches no bean.
			Class<?> type = (Class<?>) ppio.getClass().getMethod("getType").invoke(ppio);
			if (value == null || !type.isInstance(value)) {
				continue;
			}
			// A binary PPIO names its own file extension; any other bean is cast to XStreamPPIO
			// and emits SAX events.
			if (ppio instanceof BinaryPPIO) {
				file = withExtension(file, "." + ((BinaryPPIO) ppio).getFileExtension());
				try (OutputStream os = new FileOutputStream(file)) {
					((BinaryPPIO) ppio).encode(value, os);
				}
			} else {
				file = withExtension(file, ".xml");
				try (OutputStream os = new FileOutputStream(file)) {
					// An identity TransformerHandler turns the SAX events that encode emits into
					// indented XML on the stream; startDocument and endDocument bracket encode so
					// the document is complete.
					TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
					handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
					handler.setResult(new StreamResult(os));
					handler.startDocument();
					((XStreamPPIO) ppio).encode(value, handler);
					handler.endDocument();
				}
			}
			return value.getClass().getSimpleName() + " encoded by " + ppio.getClass().getSimpleName() + " -> " + file;
		}
		// A value with no text of its own (Object's toString), as GeoServer writes an XStream-annotated type.
		if (value != null && value.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
			file = withExtension(file, ".xml");
			Files.write(new File(file).toPath(), xstream(value.getClass()).toXML(value).getBytes(StandardCharsets.UTF_8));
			return value.getClass().getSimpleName() + " as XML -> " + file;
		}
		// Anything left, null included (as "null"), is summed up by its own text and no file is
		// written, e.g. a Double result prints as its number.
		return String.valueOf(value);
	}

	/** XStream of an annotated type, its root element named as the type; reads what it writes. */
	static XStream xstream(Class<?> type) {
		XStream xstream = new XStream(new DomDriver("UTF-8"));
		xstream.processAnnotations(type);
		// The alias makes the root element the simple class name, so a class Result is written and
		// read as <Result>.
		xstream.alias(type.getSimpleName(), type);
		// XStream rejects unlisted types when reading; allowing the type's package and every
		// package below it lets fromXML in toValue build the type and the types it holds from
		// there.
		xstream.allowTypesByWildcard(new String[] { type.getPackage().getName() + ".**" });
		return xstream;
	}

	static String css(String name, Expression value) {
		// The expression is evaluated against no feature, which suits literal values: a literal
		// colour #FF0000 gives that text.
		return "<CssParameter name=\"" + name + "\">" + value.evaluate(null, String.class) + "</CssParameter>";
	}

	/** OGC filter XML of the filters a graduated style holds: And, PropertyIsBetween, greater / less or equal. */
	static String ogc(Filter filter) {
		if (filter instanceof And) {
			StringBuilder sb = new StringBuilder();
			for (Filter child : ((And) filter).getChildren()) {
				sb.append(ogc(child));
			}
			return "<ogc:And>" + sb + "</ogc:And>";
		} else if (filter instanceof PropertyIsBetween) {
			PropertyIsBetween between = (PropertyIsBetween) filter;
			return "<ogc:PropertyIsBetween>" + ogc(between.getExpression()) + "<ogc:LowerBoundary>" + ogc(between.getLowerBoundary())
					+ "</ogc:LowerBoundary><ogc:UpperBoundary>" + ogc(between.getUpperBoundary()) + "</ogc:UpperBoundary></ogc:PropertyIsBetween>";
		}
		// Any comparison other than PropertyIsGreaterThan gets the PropertyIsLessThanOrEqualTo
		// tag, and a filter that is no BinaryComparisonOperator fails the cast below; a class such
		// as value > 10 AND value <= 20 becomes an ogc:And of the two.
		String tag = filter instanceof PropertyIsGreaterThan ? "ogc:PropertyIsGreaterThan" : "ogc:PropertyIsLessThanOrEqualTo";
		BinaryComparisonOperator comparison = (BinaryComparisonOperator) filter;
		return "<" + tag + ">" + ogc(comparison.getExpression1()) + ogc(comparison.getExpression2()) + "</" + tag + ">";
	}

	static String ogc(Expression expression) {
		// A property name becomes ogc:PropertyName; any other expression is evaluated against no
		// feature and its text written as a literal, e.g. 20.
		return expression instanceof PropertyName ? "<ogc:PropertyName>" + ((PropertyName) expression).getPropertyName() + "</ogc:PropertyName>"
				: "<ogc:Literal>" + expression.evaluate(null, String.class) + "</ogc:Literal>";
	}

	static String withExtension(String file, String extension) {
		// Only the file name is lowered for the test, so "out.CSV" keeps its name for ".csv" while
		// "out" becomes "out.csv"; the extension given must be lower case to match.
		return file.toLowerCase().endsWith(extension) ? file : file + extension;
	}

	/** The PPIO beans of applicationContext.xml, made as Spring makes them. */
	static List<Object> ppios() throws Exception {
		List<Object> beans = new ArrayList<Object>();
		try (InputStream in = RunProcess.class.getResourceAsStream("/applicationContext.xml")) {
			// getElementsByTagName searches the whole document, so a bean element at any depth is
			// made from its class attribute.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("bean");
			for (int i = 0; i < nodes.getLength(); i++) {
				Class<?> cls = Class.forName(((Element) nodes.item(i)).getAttribute("class"));
				// The first constructor that reflection reports is used, made accessible in case
				// it is not public.
				Constructor<?> ctor = cls.getDeclaredConstructors()[0];
				ctor.setAccessible(true);
				Object[] ctorArgs = new Object[ctor.getParameterCount()];
				for (int a = 0; a < ctorArgs.length; a++) {
					// Every parameter gets a fresh WPSStorageCleaner, so the constructor must take
					// none or only parameters that accept one; any other parameter type makes
					// newInstance throw.
					ctorArgs[a] = new WPSStorageCleaner();
				}
				beans.add(ctor.newInstance(ctorArgs));
			}
		}
		return beans;
	}
}
