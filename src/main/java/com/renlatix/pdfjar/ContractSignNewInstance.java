/*
 * Keeps one shared client configuration (server, appId, key, itpType) on a lazily created
 * singleton and sends signed requests to a remote service. An init method must run first, and
 * since the instance is shared, each call to one changes the settings for every caller. post and
 * down sign a key-sorted map of appId, a nonce and the caller's entries with MD5 plus the key,
 * choosing a local or server-fetched nonce by itpType. upload always uses a local nonce and signs
 * an MD5 of each file's bytes, keyed by its field name, instead of sending a secret.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContractSignNewInstance {
	private static final String SYNC = "SYNC";
	/**
	 * Volatile so the double-checked creation in getInstance is seen fully built by threads that
	 * do not take the lock.
	 */
	private static volatile ContractSignNewInstance csi = null;
	private String server = "";
    private String appId = "";
    private String key = "";
    /**
     * "4" makes post and down fetch the nonce from the server; the value is always sent as the
     * itpType header, upload included.
     */
    private String itpType = "0";
    
    public static ContractSignNewInstance getInstance() {
        /* 当未获取到实例的时候进行初始化 */  
        if (csi == null) {  
            /* 同步代码块方法 */  
            synchronized (SYNC) {  
            	if (csi == null) {
            		csi = new ContractSignNewInstance();
            	}
                return csi;  
            }  
        }  
        /* 已经初始化后就返回已经获得的实例 */  
        return csi;  
    } 
    
    /**
     * Sets key and forces local-nonce mode ("0").
     */
    public void initPost(String server, String appId, String key) {
    	this.server = server;
    	this.appId = appId;
    	this.key = key;
    	this.itpType = "0";
    	return;
    }
    
    /**
     * Lets the caller choose itpType directly; only "4" selects the server-nonce path.
     */
    public void init(String server, String appId, String key, String itpType) {
    	this.server = server;
    	this.appId = appId;
    	this.key = key;
    	this.itpType = itpType;
    	return;
    }
    
    /**
     * The secret argument is not stored, since this class has no secret field; itpType becomes
     * "0".
     */
    public void initByTime(String server, String appId, String secret, String key) {
    	this.server = server;
    	this.appId = appId;
    	this.key = key;
    	this.itpType = "0";
    	return;
    }
    
    /**
     * Same as initByTime but selects the server-nonce mode ("4"); secret is again not stored.
     */
    public void initByRandom(String server, String appId, String secret, String key) {
    	this.server = server;
    	this.appId = appId;
    	this.key = key;
    	this.itpType = "4";
    	return;
    }
    
    /**
     * Same signing flow as down; a nonce response whose code is not "0000" is returned unsent, and
     * transport errors become RenlatixServiceException.
     */
    public String post(String url, Map<String, String> map) throws RenlatixServiceException {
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
    	
    	// Caller entries override appId, random or reqTime of the same name; null values are
    	// signed as "".
    	for(String s : map.keySet()){
    	 	mm.put(s, map.get(s)==null?"":map.get(s));
    	}
    	StringBuffer sb = new StringBuffer();
    	for(String s : mm.keySet()){
    		sb.append(s).append("=").append(mm.get(s)).append("&");
    	}
    	sb.append("key="+key);
    	String sign = MD5Util.MD5(sb.toString(), "utf-8");
    	// Added after hashing, so sign is sent but not covered by itself.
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
     * filePathList and fileKeyList are read in parallel by index; a shorter fileKeyList throws
     * IndexOutOfBoundsException, and a repeated fileKey keeps only the last file's MD5 in the
     * signed map.
     */
    public String upload(List<String> filePathList, List<String> fileKeyList) throws RenlatixServiceException {
    	String reqTime = DateUtil.currentTimestamp2String("yyyyMMddHHmmss");
    	String random = UUIDGenerator.nextId();
    	
    	Map<String, String> map = new TreeMap<String, String>();
    	map.put("appId", appId);
    	map.put("reqTime", reqTime);
    	map.put("random", random);
    			
    	for(int i=0;i<filePathList.size();i++) {
    		String filePath = filePathList.get(i);
    		String fileKey = fileKeyList.get(i);
    		// Each file is read whole into memory to compute its MD5 before anything is sent.
    		byte[] fileBy = FileUtils.fileToByte(filePath);
    		String fileMd5 = MD5Util.MD5(fileBy);
    		map.put(fileKey, fileMd5);
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	// This loop variable shadows the key field, which is why the secret key is read as
    	// this.key just below.
    	for(String key : map.keySet()){
    		sb.append(key + "=" + map.get(key) + "&");
    	}
    	// Example: appId=A, random=R, reqTime=T, one file under "f" with hash H gives
    	// "appId=A&f=H&random=R&reqTime=T&key=K".
    	sb.append("key=" + this.key);
    	String sign = MD5Util.MD5(sb.toString(), "UTF-8");
    	
    	Map<String,String> headMap = new HashMap<String,String>();
    	headMap.put("itpType", this.itpType);
    	
    	// The file hashes are part of the signed string but are not sent as fields; only appId,
    	// reqTime, random and sign go with the file parts.
    	Map<String, String> paramMap = new HashMap<String, String>();
    	paramMap.put("appId", appId);
    	paramMap.put("reqTime", reqTime);
    	paramMap.put("random", random);
    	paramMap.put("sign", sign);
    	
    	String result = null;
    	try{
    		result = HttpUtilsCommon.postUpWithHead(server+"/itp/common/file/upload", 
    				paramMap, filePathList, fileKeyList, headMap);
    	}catch(Exception e){
    		throw new RenlatixServiceException("请求上传文件接口服务异常：", e);
    	}
    	return result;
    }
    
    /**
     * Shares post's signing; saveByte and the one-element cd array are passed to postJsonOnByte to
     * fill.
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
    		// A null result becomes a codeInfo0000 success JSON holding cd[0] under "cd"; other
    		// results are returned unchanged.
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
