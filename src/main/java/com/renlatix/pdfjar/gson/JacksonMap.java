/*
 * Holds a string-keyed map parsed from JSON and reads values back as strings. An absent or null
 * value gives an empty string, a string comes back unchanged, and any other value is written back
 * out as JSON text by Jackson.
 */
package com.renlatix.pdfjar.gson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class JacksonMap {
	
	private Map<String, Object> map = new HashMap<String, Object>();
	
	private ObjectMapper om;
	
	public JacksonMap() {
		om = new ObjectMapper();
	}

	public JacksonMap(Map<String, Object> map) {
		this.map = map;
		om = new ObjectMapper();
	}
	
	public String getString(String key) {
		String s = "";
		Object value = map.get(key);
		if (value == null) {
			s = "";
		} else {
			//不是字符串，转为json
			if(!(value instanceof String)) {
				try {
					// Lists and nested maps come out as JSON text, e.g. ["aaa","bbb"].
					s = om.writeValueAsString(value);
				} catch (JsonProcessingException e) {
					s = "";
				}
			} else { 
				s = String.valueOf(value);
			}
		}
		return s;
	}
	
}
