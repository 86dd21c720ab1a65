/*
 * Singleton client for a PDF sealing service, sending signed requests through pdfSeal and unsigned
 * ones through pdfSealNo, plus a helper that streams a file to an output stream. check, getSeal
 * and saveSeal each take a JSON request string and read a path or token from it. Each calls the
 * service and either passes its reply through or rebuilds it as a code/info/msg reply with
 * JsonUtils. saveSeal sends the file with per-seal coordinates to the multi-page endpoint and
 * passes the returned PDF content to FileUtils.uploadFile with the original path. init must set
 * the service URL, appId and secret before any signed request.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ItpPdfSealInstance {
	
	private static final String SYNC = "SYNC"; 
	/**
	 * volatile, so the double-checked lock in getInstance publishes a fully constructed object.
	 */
	private static volatile ItpPdfSealInstance ipsi = null;
	
	public static ItpPdfSealInstance getInstance(){
		if(ipsi == null){
			synchronized(SYNC) {         //同步锁
				if(ipsi == null){
					ipsi = new ItpPdfSealInstance();
				}
			}
			return ipsi;
		}
		return ipsi;
	}
	
	
	private String pdfUrl = "";
	private String appId = "";
	private String secret = "";
	
	public void init(String pdfUrl, String appId, String secret) {
		this.pdfUrl = pdfUrl;
		this.appId = appId;
		this.secret = secret;
	}
	
	
	/*不签名，直接请求接口*/
	private String pdfSealNo(String url, Map<String , String> map) throws RenlatixServiceException {
		// Posts the caller's map as JSON exactly as given, with no appId, timestamp or sign added;
		// within this class only check uses it.
		String result = null;
		try {
			result = HttpUtilsCommon.postJson(this.pdfUrl + url, JSON.toJSONString(map));
		} catch (Exception e) {
			throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
		}
		return result;
	}

	/**
	 * Signs like the appId client but with reqTime and no random value or itpType header: sorted
	 * keys joined as k=v&, then key=secret, hashed with MD5 over UTF-8 and added as sign.
	 */
	public String pdfSeal(String url, Map<String , String> map) throws RenlatixServiceException {
 		/*执行appid + secret的签名接口*/
		Map<String , String> mm = new TreeMap<String, String>();
		mm.put("appId", appId);
		mm.put("reqTime", DateUtil.currentTimestamp2String("yyyyMMddHHmmss"));
		
		// Caller keys are added after appId and reqTime and so override them; null values are sent
		// as empty strings.
		for (String s : map.keySet()) {
			mm.put(s, map.get(s) == null ? "" : map.get(s));
		}

		StringBuffer sb = new StringBuffer();
		for (String s : mm.keySet()) {
			sb.append(s).append("=").append(mm.get(s)).append("&");
		}
		sb.append("key=").append(this.secret);
		String sign = MD5Util.MD5(sb.toString(), "utf-8");
		mm.put("sign", sign);
		
		String result = null;
		try {
			result = HttpUtilsCommon.postJson(this.pdfUrl + url, JSON.toJSONString(mm));
		} catch (Exception e) {
			throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
		}
		return result;
	}
	
	/*盖单页的印章*/
	public String pdfSealOne(Map<String , String> map) throws RenlatixServiceException {
		return pdfSeal(UrlContants.PDF_SEAL_ONE, map);
	}
	
	/*盖多页的印章*/
	public String pdfSealMore(Map<String , String> map) throws RenlatixServiceException {
		return pdfSeal(UrlContants.PDF_SEAL_MORE, map);
	}
	
	/**
	 * Copies the file into os through a 1 MiB buffer; closing the BufferedOutputStream flushes it
	 * and also closes os, so the caller must not reuse os.
	 */
	public void down(File file, OutputStream os) {  
        InputStream bis = null;  
        BufferedOutputStream bos = null;  

        try {
            bis = new FileInputStream(file);
            bos = new BufferedOutputStream(os);
            byte[] b = new byte[1024 * 1024];
            int len = 0;
            // read returns -1 at end of file, which ends the loop.
            while ((len = bis.read(b, 0, b.length)) > 0) {
                bos.write(b, 0, len);
            }

        } catch (IOException e) {  
            throw new UncheckedIOException(e);
        } finally {  
        	if (bis != null) {
        		try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
            // Closing the output flushes buffered bytes, so a failure here can mean lost data and
            // is rethrown, while an input close failure is only printed.
            if (bos != null) {  
                try {
					bos.close();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}  
            }  
        }  
    }
    
	
	/**
	 * Reads "path" from the request and sends that file's content as the "pdf" field to the check
	 * endpoint without signing.
	 */
	public String check(String reqJson) throws RenlatixServiceException {		
		JSONObject jj = JSON.parseObject(reqJson);
		String path = jj.getString("path");
		
		Map<String, String> map = new HashMap<String, String>();
		String res = FileUtils.fileToString(path);
		// A null from fileToString yields a code 0001 reply and the service is not called.
		if (res == null) {
			return JsonUtils.codeInfo0001("文件不存在");
		}
		map.put("pdf", res);
		
		String result = pdfSealNo(UrlContants.PDF_SEAL_CHECK, map);
		jj = JSON.parseObject(result);
		String code = jj.getString("code");
		// Code 0023 is turned into a success reply holding an empty seals array, so callers see an
		// empty list instead of an error; every other reply passes through.
		if ("0023".equals(code)) {
			// 0023：返回空的印章列表
			JSONObject kk = new JSONObject();
			kk.put("seals", new JSONArray());
			return JsonUtils.codeInfo0000(kk);
		}
		return result;
	}
	
	/**
	 * Sends the request's token through the signed path and rebuilds a successful reply into the
	 * seal picture, its size and a new stamp id.
	 */
	public String getSeal(String reqJson) throws RenlatixServiceException {		
		JSONObject jj = JSON.parseObject(reqJson);
		String token = jj.getString("token");
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		
		String result = pdfSeal(UrlContants.PDF_SEAL_GET, map);
		jj = JSON.parseObject(result);
		
		if ("0000".equals(jj.getString("code"))) {
			JSONObject info = jj.getJSONObject("info");
			JSONObject kk = new JSONObject();
			kk.put("sealPic", info.getString("picture"));
			// getIntValue gives 0 when width or heigh is absent, so a missing size shows up as 0
			// rather than an error.
			kk.put("sealPicW", info.getIntValue("width"));
			kk.put("sealPicH", info.getIntValue("heigh"));
			// 签章标识stamp
			kk.put("signStamp", UUIDGenerator.nextId());
			return JsonUtils.codeInfo0000(kk);
		}
		
		return result;
	}
	
	/**
	 * Expects path, token and an arr of objects with x, y and page; one seal per arr element is
	 * requested on the same file.
	 */
	public String saveSeal(String reqJson) throws RenlatixServiceException {
		
		JSONObject jj = JSON.parseObject(reqJson);
		String path = jj.getString("path");
		String token = jj.getString("token");
		JSONArray arr = jj.getJSONArray("arr");
		
		Map<String, String> map = new HashMap<String, String>();
		String res = FileUtils.fileToString(path);
		if (res == null) {
			return JsonUtils.codeInfo0001("文件不存在");
		}
		map.put("file", res);
		
		JSONArray tokenArr = new JSONArray();
		// The same token is repeated once per arr element so tokenarr lines up index by index with
		// xarr, yarr and pagearr.
		for (int i = 0; i < arr.size(); i++) {
			tokenArr.add(token);
		}
		map.put("tokenarr", tokenArr.toJSONString());
		
		JSONArray xarr = new JSONArray();
		JSONArray yarr = new JSONArray();
		JSONArray pagearr = new JSONArray();
		
		for (int i = 0; i < arr.size(); i++) {
			JSONObject kk = arr.getJSONObject(i);
			xarr.add(kk.getIntValue("x"));
			yarr.add(kk.getIntValue("y"));
			// Each page value is sent one higher, so an input page 0 goes out as 1.
			pagearr.add(kk.getIntValue("page") + 1);
		}
		
		map.put("xarr", xarr.toJSONString());
		map.put("yarr", yarr.toJSONString());
		map.put("pagearr", pagearr.toJSONString());

		String result = pdfSealMore(map);
		JSONObject kk = JSON.parseObject(result);
		// Only a "0000" reply triggers the write back; a failed write replaces the service's
		// success reply with a code 0001 reply.
		if ("0000".equals(kk.getString("code"))) {
			boolean ff = FileUtils.uploadFile(kk.getJSONObject("info").getString("pdf"), path);
			if (!ff) {
				return JsonUtils.codeInfo0001("保存文件失败");
			}
		}
		return result;
	}
	
}
