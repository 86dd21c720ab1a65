/*
 * Holds one process-wide set of client settings (server, appId, key, secret, itpType) on a lazily
 * created singleton and uses them to call a remote service. Because every caller shares the
 * instance, any init method overwrites the settings for all of them, and one must run before post,
 * upload or down, which read the fields on each call. post and down build the same signed request:
 * appId, a nonce made locally or fetched from the server depending on itpType, the caller's
 * entries, then an MD5 over the key-sorted pairs plus the key. upload skips signing and sends
 * appId and secret as form fields beside the files.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContractSignInstance {
	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
	 * object to threads that skip the lock.
	 */
	private static volatile ContractSignInstance csi = null;
    private static final String SYNC = "SYNC";
    private String server = "";
    private String appId = "";
    private String key = "";
    private String secret = "";
    /**
     * Only "4" changes behaviour here: post and down then fetch the nonce from the server instead
     * of making reqTime and random locally; the value is also sent as the itpType header.
     */
    private String itpType = "0";
    
    /**
     * Checks once without the lock for speed, then again inside it, so two threads racing on the
     * first call still create a single instance.
     */
    public static ContractSignInstance getInstance(){  
        /* 当未获取到实例的时候进行初始化 */  
        if (csi == null) {  
            /* 同步代码块方法 */  
            synchronized (SYNC) {  
            	if (csi == null) {
            		csi = new ContractSignInstance();
            	}
                return csi;  
            }  
        }  
        /* 已经初始化后就返回已经获得的实例 */  
        return csi;  
    } 
    
    /**
     * Resets itpType to "0" and sets key, but leaves secret at whatever an earlier init stored.
     */
    public void initPost(String server, String appId, String key) {
    	this.server = server;
    	this.appId = appId;
    	this.key = key;
    	this.itpType = "0";
    	return;
    }
    
    /**
     * Leaves key unchanged, so post and down keep signing with any key set earlier.
     */
    public void initUpload(String server, String appId, String secret) {
    	this.server = server;
    	this.appId = appId;
    	this.secret = secret;
    	this.itpType = "0";
    	return;
    }
    
    /**
     * The only initializer that lets the caller choose itpType; any value other than "4" gives
     * local nonces.
     */
    public void init(String server, String appId, String secret, String key, String itpType) {
    	this.server = server;
    	this.appId = appId;
    	this.secret = secret;
    	this.key = key;
    	this.itpType = itpType;
    	return;
    }
    
    public void initByTime(String server, String appId, String secret, String key) {
    	this.server = server;
    	this.appId = appId;
    	this.secret = secret;
    	this.key = key;
    	this.itpType = "0";
    	return;
    }
    
    public void initByRandom(String server, String appId, String secret, String key) {
    	this.server = server;
    	this.appId = appId;
    	this.secret = secret;
    	this.key = key;
    	this.itpType = "4";
    	return;
    }
    
    /**
     * Returns the service's raw response text; transport failures become RenlatixServiceException
     * with the url in the message.
     */
    public String post(String url, Map<String, String> map) throws RenlatixServiceException {
    	Map<String,String> mm = new TreeMap<String,String>();
    	mm.put("appId", appId);
    	
    	// If the nonce call answers with a code other than "0000", that response is returned as-is
    	// and the real request is never sent.
    	if("4".equals(this.itpType)) {
	    	//一客户端随机数交互
	    	String result = null;
	    	try{
	    		result = HttpUtilsCommon.postJson(server + UrlContants.PKI_RANDOM, "");
			}catch(Exception e){
				throw new RenlatixServiceException("请求获取随机数异常：", e);
			}
	    	JSONObject json = JSON.parseObject(result);
	    	if(!"0000".equals(json.getString("code"))) {
	    		return result;
	    	}
	    	String random = json.getJSONObject("info").getString("random");
	    	mm.put("random", random);
    	} else {
    		//商户端造随机数
    		mm.put("reqTime", DateUtil.currentTimestamp2String("yyyyMMddHHmmss"));
    		mm.put("random", UUIDGenerator.nextId());
    	}
    	
    	// Caller entries go in after appId, random and reqTime, so a caller key of the same name
    	// replaces them; null values become "" so the signature string never contains "null".
    	for(String s : map.keySet()){
    	 	mm.put(s, map.get(s)==null?"":map.get(s));
    	}
    	// TreeMap yields keys in string order, e.g. {appId=A, random=R, reqTime=T, x=1} becomes
    	// "appId=A&random=R&reqTime=T&x=1&key=K" before hashing.
    	StringBuffer sb = new StringBuffer();
    	for(String s : mm.keySet()){
    		sb.append(s).append("=").append(mm.get(s)).append("&");
    	}
    	sb.append("key="+key);
    	String sign = MD5Util.MD5(sb.toString(), "utf-8");
    	// sign is added after hashing, so it is sent but never part of the signed string.
    	mm.put("sign", sign);
    	
    	Map<String,String> headMap = new HashMap<String,String>();
    	headMap.put("itpType", this.itpType);
    	String result = null;
    	try{
    		result = HttpUtilsCommon.postJson(server+url, JSON.toJSONString(mm), headMap);
    	}catch(Exception e){
    		throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
    	}
    	return result;
    }
    
    /**
     * Posts to the fixed upload path with appId and secret in plain form fields and no signature;
     * itpType and key play no part.
     */
    public String upload(List<String> filePathList, List<String> fileKeyList) throws RenlatixServiceException {
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("appId", appId);
    	map.put("secret", secret);
    			
    	String result = null;
    	try{
    		result = HttpUtilsCommon.postUp(server+"/itp/common/file/upload", 
    				map, filePathList, fileKeyList);
    	}catch(Exception e){
    		throw new RenlatixServiceException("请求上传文件接口服务异常：", e);
    	}
    	return result;
    }
    
    /**
     * Signs exactly as post does; the saveByte array and a one-element cd array are handed to
     * postJsonOnByte to fill.
     */
    public String down(String url, Map<String, String> map, byte[][] saveByte) throws RenlatixServiceException {
    	Map<String,String> mm = new TreeMap<String,String>();
    	mm.put("appId", appId);
    	
    	if("4".equals(this.itpType)) {
	    	//一客户端随机数交互
	    	String result = null;
	    	try{
	    		result = HttpUtilsCommon.postJson(server + UrlContants.PKI_RANDOM, "");
			}catch(Exception e){
				throw new RenlatixServiceException("请求获取随机数异常：", e);
			}
	    	JSONObject json = JSON.parseObject(result);
	    	if(!"0000".equals(json.getString("code"))) {
	    		return result;
	    	}
	    	String random = json.getJSONObject("info").getString("random");
	    	mm.put("random", random);
    	} else {
    		//商户端造随机数
    		mm.put("reqTime", DateUtil.currentTimestamp2String("yyyyMMddHHmmss"));
    		mm.put("random", UUIDGenerator.nextId());
    	}
    	
    	for(String s : map.keySet()){
    	 	mm.put(s, map.get(s)==null?"":map.get(s));
    	}
    	StringBuffer sb = new StringBuffer();
    	for(String s : mm.keySet()){
    		sb.append(s).append("=").append(mm.get(s)).append("&");
    	}
    	sb.append("key="+key);
    	String sign = MD5Util.MD5(sb.toString(), "utf-8");
    	mm.put("sign", sign);
    	
    	Map<String,String> headMap = new HashMap<String,String>();
    	headMap.put("itpType", this.itpType);
    	String result = null;
    	try{
    		String[] cd = new String[1];
    		result = HttpUtilsCommon.postJsonOnByte(server+url, JSON.toJSONString(mm), headMap, 
    				"application/octet-stream", saveByte, cd);
    		// A null result is turned into a success JSON via codeInfo0000 carrying cd[0] under
    		// "cd"; a non-null result is returned unchanged.
    		if(result == null) {
    			JSONObject info = new JSONObject();
    			info.put("cd", cd[0]);
    			result = JsonUtils.codeInfo0000(info);
    		}
    	}catch(Exception e){
    		throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
    	}
    	return result;
    }
}
