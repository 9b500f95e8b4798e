/*
 * Geocodes an address through a keyed XML endpoint and keeps the refined address and coordinate in
 * inherited fields; reverse geocoding is not offered. A non-empty key passed per call overrides
 * the instance key, which holds a placeholder until SetOpenKey is called. The reply's total count
 * and first item decide whether a coordinate comes back.
 */
package com.brinorex.gxt.geocode;

import org.locationtech.jts.geom.Coordinate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;
import org.w3c.dom.Document;

public class NaverParser extends AbstractGeoParser {
	protected static final Logger LOGGER = Logging.getLogger(NaverParser.class); 
	/**
	 * The URL ends with "key=", so the key is appended directly, followed by "&query=".
	 */
	static final String BaseURL=System.getProperty("gxt.geocode.naver.url", "http://openapi.map.naver.com/api/geocode.php?encoding=utf-8&coord=latlng&key=");
	
	public NaverParser(){
		OpenKey = "YOUR_NAVER_API_KEY";
	}
	
	@Override
	public void SetOpenKey(String openKey) {
		OpenKey = openKey;
	}

	@Override
	public Coordinate geocode(String address) throws Exception {
		return geocode(address, OpenKey);
	}
	
	@Override
	public Coordinate geocode(String address, String openKey) throws Exception {
		refinedAddress = null;
		coordinate = null;
		
		if (address == null || address.isEmpty()) {
			return null;
		}
		
		// A null or empty key passed per call falls back to the instance key.
		if (openKey == null || openKey.isEmpty()) {
			openKey = OpenKey;
		}
		
		//네이버지도 geocoding url
		String requestURL = "";
		try {
			requestURL = BaseURL + openKey+"&query="+URLEncoder.encode(address, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		Document xmlDoc = getDocument(requestURL);
		if (xmlDoc == null)	{
			throw new Exception("cannot connect : "+requestURL);
		}
		
		String content = null;
		int resultCount = 0; //결과 개수, 첫 결과가 주소와 일치하면 1
		
		//total이 없으면 오류임
		//error_code 8 : 쿼리 요청 회수가 할당량을 초과함
		//error_code 16 : 인증되지 않은 키임
		//error_code 9 : 올바르지 않은 요청
		content = getContent(xmlDoc, "/geocode/total");
		// A missing total means failure: error_code 8 or 16 throws, and any other code (e.g. 9) is
		// logged and gives null.
		if (content == null){
			//failed
			
			content = getContent(xmlDoc, "/geocode/error_code");
			int errorCode = Integer.parseInt(content);
			if (errorCode == 8 || errorCode == 16){
				throw new Exception("Error! Status Code = " + getStatusDescription(errorCode));
			}
			else {
				LOGGER.log(Level.INFO, "Error! Status Code = " + getStatusDescription(errorCode));
				return null; //no data
			}
		}
		else {
			//OK, parsing required
			resultCount = Integer.parseInt(content); //total result
			// A total of 0 returns null with both fields still reset.
			if (resultCount == 0){
				return null; //no data
			}
		}
		
		//total 값이 0이 아닌 경우
		content = getContent(xmlDoc, "/geocode/item[1]/address"); 
		if (content != null){
			//주소 끝에 -0 이 붙는 것에 대응하기 위한 전처리
			if (content.length() >= 2 && content.substring(content.length()-2).equalsIgnoreCase("-0")){
				content = content.substring(0, content.length()-2);
			}
			
			refinedAddress = content;
			
			// An exact, case-insensitive match counts as a single result, which lets it pass the
			// ambiguity check below.
			if (address.equalsIgnoreCase(refinedAddress)){
				//address가 일치하는 경우에는 total count를 1로 변경한다.
				resultCount = 1;
			}
		}
		
		// With useCorrectAddress set, a total of 3 and no match gives null, while a total of 2 or
		// a matched address carries on.
		if (useCorrectAddress && resultCount > 2){
			//중복 매핑이면서 일치값이 없을 때 정제를 위해서 NULL 리턴
			LOGGER.log(Level.INFO, "Warning! Too many results! " + resultCount + " count responsed");
			return null;
		}
		
		coordinate = new Coordinate();
		
		//<point>
			content = getContent(xmlDoc, "/geocode/item[1]/point/y");
			if (content != null){
				// The service is asked for latlng order, so y holds latitude and x longitude; a
				// missing element leaves 0.0.
				coordinate.y = Double.parseDouble(content);
			}
			
			content = getContent(xmlDoc, "/geocode/item[1]/point/x");
			if (content != null){
				coordinate.x = Double.parseDouble(content);
			}	
		
		return coordinate;
	}

	@Override
	public String reverseGeocode(double lon, double lat) throws Exception {
		return reverseGeocode(lon, lat, OpenKey);
	}
	
	@Override
	public String reverseGeocode(double lon, double lat, String openKey)
			throws Exception {
		// Throws on every call, whatever the key.
		throw new Exception("Naver Open API does not support reverse geocoding!");
	}
	
	/**
	 * Unlisted codes give an empty description.
	 */
	private String getStatusDescription(int statusCode){
		String desc = "";
		switch(statusCode){
		case 16:
			desc = "Unregistered key";
			break;
		case 8:
			desc = "Your query request count is over the limit";
			break;
		case 9:
			desc = "Incorrect query request";
			break;
		case 200:
			desc = "Reserved"; 
			break;
		default:
			break;
		}
		return desc;
	}
}
