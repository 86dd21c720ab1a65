/*
 * Sends a request whose parameters are hashed and then PKCS#7-signed through WSBInterface, using a
 * shared singleton configured by init. postPkiMd5Itp adds reqTime to the caller's map, MD5-hashes
 * the sorted pairs without any key, signs that hex string through pkiSign, and posts the pairs
 * plus the signature wrapped under "verify". A signing failure is returned as a codeInfo0001 JSON
 * and nothing is posted.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;
import com.renlatix.WSBInterface;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FrontPkiSignInstance {
	private static volatile FrontPkiSignInstance isi = null;
    private static final String SYNC = "SYNC";
    private String baseUrl = "";
    private String pkiUrl = "";
    private int pkiPort = 0;
    private String pkiApp = "";
    private String appId = "";
    private String secret = "";
    /**
     * Passed to postJson on every request; setTimeout changes it for all callers of the singleton.
     */
    private int timeout = 120000;
    
    public static FrontPkiSignInstance getInstance(){  
        /* 当未获取到实例的时候进行初始化 */  
        if (isi == null) {  
            /* 同步代码块方法 */  
            synchronized (SYNC) {  
                if (isi == null) {
                    isi = new FrontPkiSignInstance();
                }
                return isi;  
            }  
        }  
        /* 已经初始化后就返回已经获得的实例 */  
        return isi;  
    } 
    
    public void init(String baseUrl, String pkiUrl, int pkiPort, String pkiApp) {
    	this.baseUrl = baseUrl;
    	this.pkiUrl = pkiUrl;
    	this.pkiPort = pkiPort;
    	this.pkiApp = pkiApp;
    	return;
    }
    
    public void setTimeout(int timeout) {
    	this.timeout = timeout;
    }
    
    /**
     * Returns null on success with the signature in signOut[0]; on failure returns "[0x<hex error
     * code>]<error text>" and leaves signOut untouched. The data is encoded as GBK bytes before
     * signing.
     */
    private String pkiSign(String data, String[] signOut) {
    	WSBInterface myobj = new WSBInterface(this.pkiUrl, this.pkiPort, this.pkiApp);
    	String strP7Sign = myobj.SOF_SignDataByP7(data.getBytes(Charset.forName("GBK")), true);
		if(StringUtils.isEmpty(strP7Sign))
		{
			return "[0x" + Long.toHexString(myobj.SOF_GetLastErrorCode()) + "]" + myobj.SOF_GetLastErrorString();
		}
		signOut[0] = strP7Sign;
    	return null;
    }
    
    public String postPkiMd5Itp(String url, Map<String,String> map) throws RenlatixServiceException{
    	// Writes reqTime into the caller's own map, so the caller sees that entry after the call.
    	map.put("reqTime", DateUtil.currentTimestamp2String("yyyyMMddHHmmss"));
    	String result = null;
    	Map<String,String> mm = new TreeMap<String,String>();
    	for(String s : map.keySet()){
    		mm.put(s, map.get(s)==null?"":map.get(s));
   	 	}
    	StringBuffer sb = new StringBuffer();
		for(String s : mm.keySet()){
			sb.append(s);
			sb.append("=");
			sb.append(mm.get(s));
			sb.append("&");
		}
		// Drops only the trailing "&"; reqTime guarantees at least one pair, so the string is
		// never empty when trimmed.
		String md5 = MD5Util.MD5(sb.toString().substring(0, sb.toString().length()-1),"UTF-8");
		
		String[] signOut = new String[1];
		result = pkiSign(md5, signOut);
		// pkiSign returns a message only on failure, so a non-null value ends the call with an
		// error JSON.
		if(result != null) {
			return JsonUtils.codeInfo0001(result);
		}
		
    	// Added after hashing, so md5WithP7 is not part of the hashed string; the map is then
    	// nested as a JSON string under "verify".
    	mm.put("md5WithP7", signOut[0]);
    	Map<String,String> mk = new HashMap<String,String>();
    	mk.put("verify", JSON.toJSONString(mm));
    	String jj = JSON.toJSONString(mk);
    	try{
    		result = HttpUtilsCommon.postJson(this.baseUrl + url, jj, this.timeout);	
    	}catch(Exception e){
    		throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
    	}
    	return result;
    }
}
