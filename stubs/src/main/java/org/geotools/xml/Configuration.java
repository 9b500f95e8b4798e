/*
 * Stand-in for the XML parser configuration of GeoTools' gt-xsd (not served). It carries nothing:
 * GML parsing is not available in this build.
 */
package org.geotools.xml;

/**
 * Empty here, unlike gt-xsd's abstract class.
 */
public abstract class Configuration {
}
