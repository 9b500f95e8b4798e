/*
 * Runs the Google and Naver parsers against a local geocode stub that serves a gazetteer file.
 * Both parsers are pointed at the stub through system properties that are set once for the whole
 * class.
 */
package com.brinorex.gxt.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;

import com.brinorex.stubs.geocode.GeocodeServer;

public class GeoParserTest {

	static final String SEOUL = "서울특별시 중구 세종대로 110", BUSAN = "부산광역시 연제구 중앙대로 1001";

	static GeocodeServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is read back from the server rather than fixed in the URLs.
		server = new GeocodeServer(Paths.get("../stubs/data/gazetteer.csv"), 0, "testkey");
		String host = "http://localhost:" + server.getPort();
		System.setProperty("gxt.geocode.google.url", host + "/maps/api/geocode/xml?&sensor=false&language=ko&");
		System.setProperty("gxt.geocode.naver.url", host + "/api/geocode.php?encoding=utf-8&coord=latlng&key=");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Returns the message of the exception the call throws, or null when the call completes.
	 */
	static String failure(Callable<?> call) {
		try {
			call.call();
		} catch (Exception e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void googleGeocodesAndReverseGeocodes() throws Exception {
		GoogleParser parser = new GoogleParser();
		assertEquals(new Coordinate(126.978, 37.5665), parser.geocode(SEOUL));
		assertEquals(new Coordinate(129.075, 35.1798), parser.geocode(BUSAN, "ignored"));
		assertEquals("대전광역시 서구 둔산로 100", parser.reverseGeocode(127.38, 36.35));
		// An address missing from the gazetteer gives null, not an exception.
		assertNull(parser.geocode("제주특별자치도 제주시 없는로 1"));
	}

	@Test
	public void naverGeocodesWithStoredOrGivenKey() throws Exception {
		NaverParser parser = new NaverParser();
		parser.SetOpenKey("testkey");
		// A null key, and below an empty one, falls back to the key stored by SetOpenKey;
		// refinedAddress then holds the matched address.
		assertEquals(new Coordinate(126.978, 37.5665), parser.geocode(SEOUL, null));
		assertEquals(SEOUL, parser.refinedAddress);
		assertEquals(new Coordinate(129.075, 35.1798), parser.geocode(BUSAN, ""));
		assertNull(parser.geocode("제주특별자치도 제주시 없는로 1"));
		// A non-empty key is used instead of the stored one, and a key the stub does not know ends
		// in this message.
		assertEquals("Error! Status Code = Unregistered key", failure(() -> parser.geocode(SEOUL, "wrongkey")));
		assertEquals("Naver Open API does not support reverse geocoding!", failure(() -> parser.reverseGeocode(127.38, 36.35)));
	}
}
