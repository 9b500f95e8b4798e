/*
 * Turns an address into a coordinate, and a coordinate into an address, by building a request URL,
 * fetching the XML reply through the inherited getDocument and reading fields with getContent.
 * Both public paths first reset the inherited refinedAddress and coordinate fields. They then call
 * parseXML and return whichever field it filled, so each result lives in instance state between
 * calls. The overloads that take a key ignore it.
 */
package com.brinorex.gxt.geocode;

import org.locationtech.jts.geom.Coordinate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;
import org.w3c.dom.Document;

public class GoogleParser extends AbstractGeoParser {
	protected static final Logger LOGGER = Logging.getLogger(GoogleParser.class);
	
	/**
	 * The system property can override this base URL; it ends with "&" so that the address or
	 * latlng parameter can be appended directly.
	 */
	static final String BaseURL=System.getProperty("gxt.geocode.google.url", "http://maps.googleapis.com/maps/api/geocode/xml?&sensor=false&language=ko&");
	/**
	 * Result types precise enough to accept. parseXML only calls containsKey, so the values are
	 * never read and "intersection" is accepted just like the others.
	 */
	static final Map<String, String> propertyMap = new HashMap<String, String>();
	
	static {
		propertyMap.put("street_address", "street_address");
		propertyMap.put("route", "route");
		propertyMap.put("intersection", "route");
		propertyMap.put("political", "political");
		propertyMap.put("country", "country");
	}
	
	/**
	 * Requests to this service carry no key, so the key is discarded.
	 */
	@Override
	public void SetOpenKey(String openKey) {
	}
	
	@Override
	public Coordinate geocode(String address, String openKey) throws Exception {
		return geocode(address);
	}
	
	@Override
	public Coordinate geocode(String address) throws Exception {
		try {
			// Both fields are reset so that an early return in parseXML (ZERO_RESULTS,
			// INVALID_REQUEST or a too-broad type) yields null rather than the previous call's
			// coordinate.
			refinedAddress = null;
			coordinate = null;
			
			//구글지도 geocoding url
			String requestURL = BaseURL + "address=" + URLEncoder.encode(address, "utf-8");
			// parseXML throws when no document comes back or on the quota and denied statuses, and
			// those exceptions reach the caller; only the encoding failure is turned into null.
			parseXML(requestURL);
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
			return null;
		}
		
		return coordinate;
	}

	@Override
	public String reverseGeocode(double lon, double lat) throws Exception {
		try {
			refinedAddress = "";
			// refinedAddress starts empty, so a reply without formatted_address, or an early
			// return, gives "" rather than null. The input coordinate is kept only if parseXML
			// returns before reaching the geometry step.
			coordinate = new Coordinate(lon, lat);
			
			//구글 api의 reverse geocoding url
			String requestURL = BaseURL + "latlng=" + 
					URLEncoder.encode(lat + "," + lon, "utf-8");
			// Latitude goes first: lon 127.0 and lat 37.5 give latlng=37.5%2C127.0, because
			// URLEncoder encodes the comma.
			parseXML(requestURL);
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
			return "";
		}
		
		return refinedAddress;
	}

	@Override
	public String reverseGeocode(double lon, double lat, String openKey) throws Exception {
		return reverseGeocode(lon, lat);
	}
	
	/**
	 * Reads only the first result, in this order: status check, type gate, formatted address, then
	 * geometry; each step can end the call early.
	 */
	private void parseXML(String requestURL) throws Exception {
		Document xmlDoc = getDocument(requestURL);
		if (xmlDoc == null)	{
			throw new Exception("cannot connect : "+requestURL);
		}
		
		String content = null;
		
		//<status> <!-- ok, ZERO_RESULTS, OVER_QUERY_LIMIT, REQUEST_DENIED, INVALID_REQUEST -->
		content = getContent(xmlDoc, "/GeocodeResponse/status");
		// "OK", any unlisted status and a missing status element all fall through to parsing.
		if (content != null){
			//The geocode was successful but returned no results.
			if (content.equalsIgnoreCase("ZERO_RESULTS")){
				LOGGER.log(Level.INFO, "Error! Status Code = " + getStatusDescription(content));
				return; //no data
			}
			else if (content.equalsIgnoreCase("OVER_QUERY_LIMIT")){
				// Quota and denied statuses throw, while ZERO_RESULTS and INVALID_REQUEST only log
				// and leave the fields as reset.
				throw new Exception("Error! Status Code = " + getStatusDescription(content));
			}
			else if (content.equalsIgnoreCase("REQUEST_DENIED")){
				throw new Exception("Error! Status Code = " + getStatusDescription(content));
			}
			else if (content.equalsIgnoreCase("INVALID_REQUEST")){
				LOGGER.log(Level.INFO, "Error! Status Code = " + getStatusDescription(content));
				return; //no data
			}
		}
		
		//<type> <!-- street_address, route, intersection, political, country -->
		content = getContent(xmlDoc, "/GeocodeResponse/result[1]/type");
		if (content != null){
			// Lowercased so the lookup ignores case, e.g. "ROUTE" is accepted.
			content = content.toLowerCase();
			if (!propertyMap.containsKey(content)){ //지나치게 포괄적인 주소 유형임
				LOGGER.log(Level.WARNING, "Warning! = " + getAccuracyDescription(content));
				// With useCorrectAddress set, a broad type such as "locality" stops before
				// coordinate is created, so geocode returns null; otherwise it is only a warning.
				if (useCorrectAddress) return; //no data	
			}
		}
		
		//<formatted_address>
		content = getContent(xmlDoc, "/GeocodeResponse/result[1]/formatted_address");
		if (content != null){
			// Removes the literal country-name text wherever it occurs, then trims the leftover
			// spaces.
			refinedAddress = content.replace("대한민국", "").trim();
		}
		
		//<geometry>
		coordinate = new Coordinate();
		
		//<lat>
		content = getContent(xmlDoc, "/GeocodeResponse/result[1]/geometry/location/lat");
		// y holds latitude and x longitude; a missing element leaves 0.0 on that axis, and
		// non-numeric text makes parseDouble throw to the caller.
		if (content != null){
			coordinate.y = Double.parseDouble(content);
		}	
		//<lng>
		content = getContent(xmlDoc, "/GeocodeResponse/result[1]/geometry/location/lng");
		if (content != null){
			coordinate.x = Double.parseDouble(content);
		}
	}
	
	/**
	 * Gives the warning log a text for a type code; unknown codes give "".
	 */
	private String getAccuracyDescription(String accuracyCode){
		String desc = "";
		accuracyCode = accuracyCode.toLowerCase();
		if ("street_address".equalsIgnoreCase(accuracyCode)){
			desc = "정확한 번지수를 나타냅니다.";
		}
		else if ("route".equalsIgnoreCase(accuracyCode)){
			desc = "이름이 지정된 경로(예: 'US 101')를 나타냅니다.";
		}
		else if ("intersection".equalsIgnoreCase(accuracyCode)){
			desc = "일반적으로 두 주요 도로의 주요 교차로를 나타냅니다.";
		}
		else if ("political".equalsIgnoreCase(accuracyCode)){
			desc = "정치적 엔티티를 나타냅니다. 일반적으로 이 유형은 특정 도시 행정구역의 폴리곤을 나타냅니다.";
		}
		else if ("country".equalsIgnoreCase(accuracyCode)){
			desc = "국가 정치적 엔티티를 나타내고 일반적으로 지오코더에 의해 반환되는 최고 유형입니다.";
		}
		else if ("administrative_area_level_1".equalsIgnoreCase(accuracyCode)){
			desc = "국가 수준 아래 첫 번째 도시 엔티티를 나타냅니다.";
		}
		else if ("administrative_area_level_2".equalsIgnoreCase(accuracyCode)){
			desc = "국가 수준 아래 두 번째 도시 엔티티를 나타냅니다.";
		}
		else if ("administrative_area_level_3".equalsIgnoreCase(accuracyCode)){
			desc = "국가 수준 아래 세 번째 도시 엔티티를 나타냅니다.";
		}
		else if ("colloquial_area".equalsIgnoreCase(accuracyCode)){
			desc = "엔티티에 일반적으로 사용되는 대체 이름을 나타냅니다.";
		}
		else if ("locality".equalsIgnoreCase(accuracyCode)){
			desc = "편입된 시/군/구 정치적 엔티티를 나타냅니다.";
		}
		else if ("sublocality".equalsIgnoreCase(accuracyCode)){
			desc = "locality 아래 첫 번째 도시 엔티티를 나타냅니다.";
		}
		else if ("neighborhood".equalsIgnoreCase(accuracyCode)){
			desc = "이름이 지정된 인근 지역을 나타냅니다.";
		}
		else if ("premise".equalsIgnoreCase(accuracyCode)){
			desc = "이름이 지정된 위치, 일반적으로 공통 이름을 가진 건물 또는 여러 건물을 나타냅니다.";
		}
		else if ("subpremise".equalsIgnoreCase(accuracyCode)){
			desc = "이름이 지정된 위치 아래 첫 번째 엔티티, 일반적으로 공통 이름을 가진 여러 건물 내 한 건물을 나타냅니다.";
		}
		else if ("postal_code".equalsIgnoreCase(accuracyCode)){
			desc = "국가 내에서 우편을 보낼 때 주소로 사용되는 우편번호를 나타냅니다.";
		}
		else if ("natural_feature".equalsIgnoreCase(accuracyCode)){
			desc = "특정 자연지물을 나타냅니다.";
		}
		else if ("airport".equalsIgnoreCase(accuracyCode)){
			desc = "공항을 나타냅니다.";
		}
		else if ("park".equalsIgnoreCase(accuracyCode)){
			desc = "이름이 지정된 공원을 나타냅니다.";
		}
		else if ("point_of_interest".equalsIgnoreCase(accuracyCode)){
			desc = "이름이 지정된 관심 장소를 나타냅니다.";
		}
		
		return desc;
	}

	/**
	 * Gives the log and exception messages a text for a status code; unknown codes give "".
	 */
	private String getStatusDescription(String statusCode){
		String desc = "";
		statusCode = statusCode.toUpperCase();
		if ("OK".equalsIgnoreCase(statusCode)){
			desc = "주소가 성공적으로 파싱되었고 최소 한 개의 지오코드가 반환되었습니다.";
		}
		else if ("ZERO_RESULTS".equalsIgnoreCase(statusCode)){
			desc = "지오코딩이 성공했지만 반환된 결과가 없음을 나타냅니다.";
		}
		else if ("OVER_QUERY_LIMIT".equalsIgnoreCase(statusCode)){
			desc = "할당량을 초과했음을 나타냅니다.";
		}
		else if ("REQUEST_DENIED".equalsIgnoreCase(statusCode)){
			desc = "요청이 거부되었음을 나타냅니다. 일반적인 이유는 sensor 매개변수가 없기 때문입니다.";
		}
		else if ("INVALID_REQUEST".equalsIgnoreCase(statusCode)){
			desc = "일반적으로 쿼리(address 또는 latlng)가 누락되었음을 나타냅니다.";
		}
		return desc;
	}
}
