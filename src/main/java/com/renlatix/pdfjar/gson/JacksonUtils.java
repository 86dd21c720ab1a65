/*
 * Parses a JSON request string into a JacksonMap and returns null when Jackson rejects the text. A
 * demo builds an object holding a string, an array and a nested object, then prints each field
 * read back through getString.
 */
package com.renlatix.pdfjar.gson;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class JacksonUtils {
	
	public static JacksonMap toMap(String reqJson) {
		ObjectMapper om = new ObjectMapper();
		om.getDeserializationConfig().withoutFeatures(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		Map<String, Object> rp = null;
		try {
			rp = om.readValue(reqJson, Map.class);
		} catch (JsonProcessingException e) {
			// Malformed JSON yields null instead of an exception; run and del turn that null into
			// a parameter-error reply.
			return null;
		}
		return new JacksonMap(rp);
	}
	
	public static void main(String[] args) {
		JSONObject j = new JSONObject();
		j.put("a", "22");
		JSONArray ar = new JSONArray();
		ar.add("aaa");
		ar.add("bbb");
		j.put("b", ar);
		
		JSONObject c = new JSONObject();
		c.put("c", 1);
		j.put("c", c);
		
		String s = j.toJSONString();
		System.out.println(s);
		JacksonMap jm = toMap(s);
		// Prints 22 unchanged; "b" comes back as the array's JSON text and "c" as the nested
		// object's JSON text.
		System.out.println(jm.getString("a"));
		System.out.println(jm.getString("b"));
		System.out.println(jm.getString("c"));
	}

}
