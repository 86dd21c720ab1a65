/*
 * Builds the JSON reply strings with a code, an optional info and a msg that the request methods
 * return, e.g. codeInfo0001("x") gives code 0001 and msg x with no info key.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSONObject;

public class JsonUtils {

	public static String codeInfo(String code, Object info, String msg) {
		JSONObject json = new JSONObject();
		json.put("code", code);
		// A null info leaves the key out entirely, so codeInfoSucc yields only code 0000 and its
		// message.
		if (info != null) {
			json.put("info", info);
		}
		json.put("msg", msg);
		return json.toJSONString();
	}
	
	public static String codeInfo0000(Object info) {
		return codeInfo("0000", info, "操作成功");
	}

	public static String codeInfo0001(String msg) {
		return codeInfo("0001", null, msg);
	}

	public static String codeInfo0002() {
		return codeInfo("0002", null, "系统异常");
	}

	public static String codeInfo0002(String msg) {
		return codeInfo("0002", null, msg);
	}
	
	public static String codeInfo0099(String msg) {
		return codeInfo("0099", null, msg);
	}

	public static String codeInfoSucc() {
		return codeInfo0000(null);
	}

	public static String codeInfoParamEmpty() {
		return codeInfo0001("参数为空");
	}

	public static String codeInfoParamErr() {
		return codeInfo0001("参数有误");
	}
}
