/*
 * Lazily created singleton that sends signed JSON POST requests to the service set by init. post
 * builds a key-sorted map from appId, a random value and the caller's parameters. The random value
 * is fetched from the service when itpType is "4"; otherwise a generated id and a timestamp are
 * used. post then hashes the map with the secret appended into an MD5 sign and posts it with an
 * itpType header. The configuration fields are shared by every caller of getInstance and must be
 * set by init before post.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ItpAppIdInstance {
	
	private static final String SYNC = "SYNC"; 
	/**
	 * volatile, so the double-checked lock in getInstance hands other threads a fully constructed
	 * object.
	 */
	private static volatile ItpAppIdInstance instance = null;
	
	public static ItpAppIdInstance getInstance(){
		if(instance == null){
			// The second null check inside the lock stops two threads that both passed the outer
			// check from each creating an instance.
			synchronized(SYNC) {         //同步锁
				if(instance == null){
					instance = new ItpAppIdInstance();
				}
			}
			return instance;
		}
		return instance;
	}
	
	
	private String baseUrl = "";
	private String appId = "";
	private String secret = "";
	private String itpType = "";
	
	/**
	 * The three-argument form fixes itpType at "0", which takes the timestamp-and-generated-random
	 * branch in post.
	 */
	public void init(String baseUrl, String appId, String secret) {
		this.baseUrl = baseUrl;
		this.appId = appId;
		this.secret = secret;
		this.itpType = "0";
	}
	
	public void init(String baseUrl, String appId, String secret, String itpType) {
		this.baseUrl = baseUrl;
		this.appId = appId;
		this.secret = secret;
		this.itpType = itpType;
	}



	public String post(String url, Map<String , String> map) throws RenlatixServiceException {
		/*执行appid + secret的签名接口*/
		Map<String , String> mm = new TreeMap<String, String>();
		mm.put("appId", appId);
		// Type "4" asks the service for a random value first; a reply code other than "0000" is
		// returned unchanged and url is never called.
		if ("4".equals(itpType)) {
			/*获取随机数的接口*/
			String result = null;
			try {
				result = HttpUtilsCommon.postJson(baseUrl + UrlContants.PKI_RANDOM, "");
			} catch (Exception e) {
				throw new RenlatixServiceException("请求获取随机数异常：", e);
			}
			JSONObject json = JSON.parseObject(result);
			if (!"0000".equals(json.getString("code"))) {
				return result;
			}
			String random = json.getJSONObject("info").getString("random");
			mm.put("random", random);
		}
		else {
			mm.put("reqTime", DateUtil.currentTimestamp2String("yyyyMMddHHmmss"));
			mm.put("random", UUIDGenerator.nextId());
		}
		
		// Caller entries are put after the defaults, so a caller key such as "appId" or "random"
		// overrides them; null values become empty strings.
		for (String s : map.keySet()) {
			mm.put(s, map.get(s) == null ? "" : map.get(s));
		}
		
		StringBuffer sb = new StringBuffer();
		// TreeMap iterates keys in ascending order, e.g. {appId=a, b=1} is hashed as
		// "appId=a&b=1&key=" followed by the secret.
		for (String s : mm.keySet()) {
			sb.append(s).append("=").append(mm.get(s)).append("&");
		}
		sb.append("key=").append(this.secret);
		String sign = MD5Util.MD5(sb.toString(), "utf-8");
		mm.put("sign", sign);
		
		Map<String, String> headMap = new HashMap<String, String>();
		headMap.put("itpType", itpType);
		String result = null;
		try {
			result = HttpUtilsCommon.postJson(baseUrl + url, JSON.toJSONString(mm), headMap);
		} catch (Exception e) {
			throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
		}
		return result;
	}
	
	
	
}
