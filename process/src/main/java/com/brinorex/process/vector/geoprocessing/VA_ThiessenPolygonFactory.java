/*
 * Declares the VA_ThiessenPolygon process in the kopss namespace. It adds two optional inputs, an
 * attribute mode and a clip geometry, to the parameter map it is given, and create hands back a
 * fresh VA_ThiessenPolygonProcess.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.enumeration.ThiessenAttributeMode;
import com.brinorex.process.vector.VA_AbstractFactory;
import org.locationtech.jts.geom.Geometry;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class VA_ThiessenPolygonFactory extends VA_AbstractFactory {
	private static final String PROCESS_NAME = "VA_ThiessenPolygon";

	public VA_ThiessenPolygonFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	/**
	 * Not required; the process passes ThiessenAttributeMode.ONLY_FID as its fallback when the key
	 * is absent.
	 */
	public static final Parameter<ThiessenAttributeMode> attributes = new Parameter<ThiessenAttributeMode>(
	"attributes", ThiessenAttributeMode.class, Text.text("Attributes : ONLY_FID(default), ALL"),
	Text.text("ONLY_FID(Default), ALL"), false, 0, 1, ThiessenAttributeMode.ONLY_FID, null);

	/**
	 * Declared without a default, and the process passes null as its fallback, so
	 * ThiessenPolygonOp.setClipArea may receive null.
	 */
	public static final Parameter<Geometry> clipArea = new Parameter<Geometry>(
	"clipArea", Geometry.class, Text.text("Clip area polygon"),
	Text.text("clip area polygon"), false, 0, 1, null, null);

	@Override
	protected void addParameters(Map<String, Parameter<?>> parameters) {
		parameters.put(clipArea.key, clipArea);
		parameters.put(attributes.key, attributes);
	}

	@Override
	protected org.geotools.process.Process create() {
		return new VA_ThiessenPolygonProcess(this);
	}

	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	protected InternationalString getDescription() {
		return Text.text("Creates Thiessen polygons from point input features.");
	}
}
