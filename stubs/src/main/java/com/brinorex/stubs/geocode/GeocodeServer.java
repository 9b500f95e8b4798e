/*
 * Stand-in for the Google and Naver geocoding services (outside servers that cannot be reached
 * here). An HTTP server on the loopback address answers, on the paths of those services, in the
 * XML shapes that GoogleParser and NaverParser read. The answers come from a gazetteer CSV (a
 * header row, then address,x,y with x the longitude and y the latitude): a geocode request gets the
 * entries whose address equals the query, ignoring case, a reverse geocode request the entry
 * nearest to the point. Naver requests must carry the key the server was started with.
 *
 * Start: GeocodeServer <gazetteer.csv> <port, 0 for a free one> <naverKey>
 */
package com.brinorex.stubs.geocode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeocodeServer {

	private static class Entry {
		String address;
		double x, y;
	}

	private final List<Entry> gazetteer = new ArrayList<Entry>();

	private final String key;

	private final HttpServer server;

	/** Reads the gazetteer and starts answering on the loopback address at the port. */
	public GeocodeServer(Path gazetteerCsv, int port, String naverKey) throws IOException {
		List<String> lines = Files.readAllLines(gazetteerCsv, StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			int j = line.lastIndexOf(','), i = line.lastIndexOf(',', j - 1);
			if (i < 0) continue;
			Entry entry = new Entry();
			entry.address = line.substring(0, i).trim();
			entry.x = Double.parseDouble(line.substring(i + 1, j).trim());
			entry.y = Double.parseDouble(line.substring(j + 1).trim());
			gazetteer.add(entry);
		}
		key = naverKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/maps/api/geocode/xml", exchange -> answer(exchange, google(query(exchange))));
		server.createContext("/api/geocode.php", exchange -> answer(exchange, naver(query(exchange))));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String google(Map<String, String> query) {
		Entry entry;
		if (query.containsKey("latlng")) {
			String[] latlng = query.get("latlng").split(",");
			// A reverse request always gets the nearest entry, however far away, while the Google
			// Geocoding API can answer ZERO_RESULTS for a point it cannot place.
			entry = nearest(Double.parseDouble(latlng[1]), Double.parseDouble(latlng[0]));
		} else {
			// Only the first entry whose address equals the query, ignoring case, is answered, and
			// no key is checked. The Google Geocoding API matches loosely, may return several
			// results and rejects requests without a valid key.
			List<Entry> found = matching(query.get("address"));
			entry = found.isEmpty() ? null : found.get(0);
		}
		if (entry == null) {
			return "<GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>";
		}
		return "<GeocodeResponse><status>OK</status><result><type>street_address</type><formatted_address>"
				+ escape(entry.address) + "</formatted_address><geometry><location><lat>" + entry.y + "</lat><lng>"
				+ entry.x + "</lng></location></geometry></result></GeocodeResponse>";
	}

	private String naver(Map<String, String> query) {
		if (!key.equals(query.get("key"))) {
			return "<geocode><error_code>16</error_code></geocode>";
		}
		List<Entry> found = matching(query.get("query"));
		StringBuilder xml = new StringBuilder("<geocode><total>").append(found.size()).append("</total>");
		for (Entry entry : found) {
			xml.append("<item><point><x>").append(entry.x).append("</x><y>").append(entry.y).append("</y></point><address>")
					.append(escape(entry.address)).append("</address></item>");
		}
		return xml.append("</geocode>").toString();
	}

	private List<Entry> matching(String address) {
		List<Entry> found = new ArrayList<Entry>();
		for (Entry entry : gazetteer) {
			if (entry.address.equalsIgnoreCase(address)) found.add(entry);
		}
		return found;
	}

	/** The entry nearest to (x, y), or null when the gazetteer is empty. */
	private Entry nearest(double x, double y) {
		Entry nearest = null;
		for (Entry entry : gazetteer) {
			if (nearest == null || Math.hypot(entry.x - x, entry.y - y) < Math.hypot(nearest.x - x, nearest.y - y)) {
				nearest = entry;
			}
		}
		return nearest;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return query;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}

	private static void answer(HttpExchange exchange, String xml) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		GeocodeServer server = new GeocodeServer(Paths.get(args[0]), Integer.parseInt(args[1]), args[2]);
		System.out.println("geocoding stand-in on http://localhost:" + server.getPort());
	}
}
