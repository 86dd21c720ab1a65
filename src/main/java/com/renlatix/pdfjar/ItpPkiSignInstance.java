/*
 * Singleton that signs ITP requests through a WSBInterface signing service and posts them, and
 * that checks a signature and its certificate locally. Both post methods first fetch a random
 * value from the ITP service, add it to the caller's map, sign, then send with an itpType header.
 * The header is "2" when the whole map JSON is signed and "3" when an MD5 of the sorted parameters
 * is signed. The private helpers report failure by returning an error text and success by filling
 * the caller's array and returning null. init sets the ITP URL and the signing service's address,
 * port and app name.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renlatix.WSBInterface;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ItpPkiSignInstance {

	private static final String SYNC = "SYNC";
	/**
	 * volatile, so the double-checked lock in getInstance publishes a fully constructed object.
	 */
	private static volatile ItpPkiSignInstance isi = null;

	public static ItpPkiSignInstance getInstance() {
		if (isi == null) {
			synchronized (SYNC) { // 同步锁
				if (isi == null) {
					isi = new ItpPkiSignInstance();
				}
			}
			return isi;
		}
		return isi;
	}

	private String itpUrl = "";
	private String pkiUrl = "";
	private int pkiPort = 0;
	private String pkiApp = "";
	private String appId = "";
	private String secret = "";

	public void init(String itpUrl, String pkiUrl, int pkiPort, String pkiApp) {
		this.itpUrl = itpUrl;
		this.pkiUrl = pkiUrl;
		this.pkiPort = pkiPort;
		this.pkiApp = pkiApp;
	}
	
	
	
	/**
	 * Signs the data's GBK bytes; an empty result is treated as failure and reported as the hex
	 * error code plus error text, e.g. code 26 gives "[0x1a]" followed by the text, and on success
	 * str[0] holds the signature.
	 */
	private String pkiSign(String data, String[] str) {
		WSBInterface myobj = new WSBInterface(this.pkiUrl, this.pkiPort, this.pkiApp);
		String strP7Sign = myobj.SOF_SignDataByP7(data.getBytes(Charset.forName("GBK")), true);
		if(StringUtils.isEmpty(strP7Sign)) {
			return "[0x" + Long.toHexString(myobj.SOF_GetLastErrorCode()) + "]"
			+ myobj.SOF_GetLastErrorString();
		}
		str[0] = strP7Sign;
		return null;
	}
	
	
	/**
	 * Verifies the signature over the UTF-8 bytes of data, then validates the certificate; only
	 * when both pass does it write cert info items 23, 54 and 21 into str[0] to str[2], so str
	 * needs at least three slots.
	 */
	private String pkiCheckUtf8(String data, String sign, String cert, String[] str) {
		WSBInterface myobj = new WSBInterface(this.pkiUrl, this.pkiPort, this.pkiApp);
		
		byte[] by = data.getBytes(Charset.forName("UTF-8"));
		
		boolean bRet = myobj.SOF_VerifySignedData(by, cert, sign);
		if (bRet) {
			bRet = myobj.SOF_ValidateCert(cert);
			if (!bRet) {
				String err = "[0x" + Long.toHexString(myobj.SOF_GetLastErrorCode()) + "]"
				+ myobj.SOF_GetLastErrorString();
				return "验证失败:" + err;
			}
			// 表示验证证书成功
			str[0] = myobj.SOF_GetCertInfo(cert, 23);
			str[1] = myobj.SOF_GetCertInfo(cert, 54);
			str[2] = myobj.SOF_GetCertInfo(cert, 21);
			return null;
		} 
		else {
			String err = "[0x" + Long.toHexString(myobj.SOF_GetLastErrorCode()) + "]"
			+ myobj.SOF_GetLastErrorString();
			return "验证失败:" + err;
		}
	}
	
	/*对json格式的参数直接签名*/
	@Deprecated
	public String postPkiItp(String url, Map<String , String> map) throws RenlatixServiceException {

		// The body posted is only {"sign": ...}; the parameters are not sent beside it, only
		// inside the signed JSON.
		String result = null;
		try {
			result = HttpUtilsCommon.postJson(this.itpUrl + UrlContants.PKI_RANDOM, "");
		} catch (Exception e) {
			throw new RenlatixServiceException("请求获取随机数异常：", e);
		}
		JSONObject json = JSON.parseObject(result);
		if (!"0000".equals(json.getString("code"))) {
			return result;
		}
		String random = json.getJSONObject("info").getString("random");
		// The random value is written into the caller's map, so the map must be mutable and keeps
		// the entry afterwards.
		map.put("random", random);
		
		String[] str = new String[1];
		// Signing failures come back as a code 0001 reply, not as an exception.
		result = pkiSign(JSON.toJSONString(map), str);
		if(result != null) {
			return JsonUtils.codeInfo0001(result);
		}
		
		Map<String, String> headMap = new HashMap<String, String>();
		headMap.put("itpType", "2");
		
		JSONObject jj = new JSONObject();
		jj.put("sign", str[0]);
		
		try {
			result = HttpUtilsCommon.postJson(this.itpUrl + url, jj.toJSONString(), headMap);
		} catch (Exception e) {
			throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
		}
		return result;
	}
	
	/*参数按key排序拼接后，用UTF-8计算MD5，然后签名*/
	public String postPkiMd5Itp(String url, Map<String , String> map) throws RenlatixServiceException {

		String result = null;
		try {
			result = HttpUtilsCommon.postJson(this.itpUrl + UrlContants.PKI_RANDOM, "");
		} catch (Exception e) {
			throw new RenlatixServiceException("请求获取随机数异常：", e);
		}
		JSONObject json = JSON.parseObject(result);
		if (!"0000".equals(json.getString("code"))) {
			return result;
		}
		String random = json.getJSONObject("info").getString("random");
		map.put("random", random);
		
		// Copies into a TreeMap to sort the keys and turn null values into empty strings before
		// joining.
		Map<String , String> mm = new TreeMap<String, String>();
		for (String s : map.keySet()) {
			mm.put(s, map.get(s) == null ? "" : map.get(s));
		}
		
		StringBuffer sb = new StringBuffer();
		for (String s : mm.keySet()) {
			sb.append(s);
			sb.append("=");
			sb.append(mm.get(s));
			sb.append("&");
		}
		
		// Drops the trailing "&", e.g. {a=1, random=r} is hashed as "a=1&random=r"; the string is
		// never empty because random is always present.
		String md5 = MD5Util.MD5(sb.toString().substring(0, sb.toString().length() - 1), "UTF-8");
		String[] str = new String[1];
		result = pkiSign(md5, str);
		if(result != null) {
			return JsonUtils.codeInfo0001(result);
		}
		
		// The signature over the MD5 text is added to the sorted map, and that whole map is posted
		// as the body.
		mm.put("sign", str[0]);
		
		Map<String, String> headMap = new HashMap<String, String>();
		headMap.put("itpType", "3");

		String jj = JSON.toJSONString(mm);
		
		try {
			result = HttpUtilsCommon.postJson(this.itpUrl + url, jj, headMap);
		} catch (Exception e) {
			throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
		}
		return result;
	}
	
	/*本地验证签名和证书，返回证书中的姓名和身份证号*/
	public String localCheckPersonSign(String data, String sign, String cert) {

		// pkiCheckUtf8 fills indexes 0 to 2; items 23 and 54 are returned as name and idCard.
		String[] str = new String[5];
		
		String result = pkiCheckUtf8(data, sign, cert, str);
		if(result != null) {
			return JsonUtils.codeInfo0001(result);
		}
		
		JSONObject info = new JSONObject();
		info.put("name", str[0]);
		info.put("idCard", str[1]);
		
		return JsonUtils.codeInfo0000(info);
	}

	
	

}
