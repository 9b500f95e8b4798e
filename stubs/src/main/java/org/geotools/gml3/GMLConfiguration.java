/*
 * Stand-in for the GML 3 configuration of GeoTools' gt-xsd-gml3 (not served). It carries
 * nothing: GML parsing is not available in this build.
 */
package org.geotools.gml3;

import org.geotools.xml.Configuration;

public class GMLConfiguration extends Configuration {
}
