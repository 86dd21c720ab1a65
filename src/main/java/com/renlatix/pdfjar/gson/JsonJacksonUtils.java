/*
 * Builds the JSON reply strings used across the service. Each helper fixes a code and a message
 * and delegates to codeInfo, which puts code, optional info and msg into a HashMap and serializes
 * it with Jackson. Code 0000 marks success, 0001 parameter problems, 0002 system exceptions, 0097
 * an outdated seal service, 0098 an unknown interface method, and 0099 carries a caller-supplied
 * message. A main method prints a sample success reply with nested info.
 */
package com.renlatix.pdfjar.gson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class JsonJacksonUtils {
	
	public static String codeInfo(String code,Object info,String msg) {
		Map<String,Object> json = new HashMap<String,Object>();
		json.put("code", code);
		// A null info leaves the key out entirely rather than writing "info": null.
		if(info!=null) {
			json.put("info", info);
		}
		json.put("msg", msg);
		
		ObjectMapper om = new ObjectMapper();
		try {
			return om.writeValueAsString(json);
		} catch (JsonProcessingException e) {
			// A serialization failure gives null instead of a reply string.
			return null;
		}
		
	}
	/**
	 * 成功 0000
	 */
	public static String codeInfo0000(Object info) {
		return codeInfo("0000",info,"操作成功");
	}
	
	/**
	 * 参数错误
	 */
	public static String codeInfo0001(String msg) {
		return codeInfo("0001",null,msg);
	}
	
	/**
	 * 系统出现异常
	 */
	public static String codeInfo0002() {
		return codeInfo("0002",null,"系统异常");
	}
	
	/**
	 * 系统出现异常
	 */
	public static String codeInfo0002(String msg) {
		return codeInfo("0002",null,msg);
	}
	
	/**
	 * 合成服务版本过低,请联系管理员升级
	 */
	public static String codeInfo0097() {
		return codeInfo("0097",null,"合成服务版本过低,请联系管理员升级");
	}
	
	/**
	 *  找不到接口方法
	 */
	public static String codeInfo0098() {
		return codeInfo("0098",null,"找不到接口方法");
	}
	
	/**
	 *  找不到接口方法
	 */
	public static String codeInfo0098(String msg) {
		return codeInfo("0098",null,msg);
	}
	
	public static String codeInfo0099(String msg) {
		return codeInfo("0099",null,msg);
	}
	
	/**
	 * 成功 0000
	 */
	public static String codeInfoSucc() {
		return codeInfo0000(null);
	}
	
	/**
	 * 参数为空
	 */
	public static String codeInfoParamEmpty() {
		return codeInfo0001("参数为空");
	}
	
	/**
	 * 参数错误
	 */
	public static String codeInfoParamErr() {
		return codeInfo0001("参数有误");
	}
	
	public static void main(String[] args) {
		Map<String,Object> info = new HashMap<String,Object>();
		Map<String,Object> gg = new HashMap<String,Object>();
		gg.put("a", "<");
		gg.put("b", "士大夫十分");
		info.put("fileName", gg);		
		String s = codeInfo0000(info);
		System.out.println(s);
	}

}
