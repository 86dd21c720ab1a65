/*
 * Base class for request handlers that ServerSealUtils.run dispatches to by action name.
 * Subclasses supply run, down, add and del, while check, getRandom, pretreatment and dataVerify
 * forward to the ServerSealUtils singleton. Each forwarding method prints the stack trace of a
 * RenlatixServiceException and returns a 0002 reply carrying its message, so that exception type
 * reaches callers as a JSON string.
 */
package com.renlatix.pdfjar.server;

import com.renlatix.pdfjar.RenlatixServiceException;
import com.renlatix.pdfjar.gson.JsonJacksonUtils;

import java.io.InputStream;

public abstract class PdfAbt {

	public abstract String run(String reqJson);

	public abstract InputStream down(String path);

	public abstract String add(String reqJson);

	public abstract String del(String reqJson);

	/**
	 * 盖章签名验证
	 * @param reqJson 请求参数
	 */
	public String check(String reqJson) {
		try {
			return ServerSealUtils.getInstance().check(reqJson);
		} catch (RenlatixServiceException e) {
			e.printStackTrace();
			return JsonJacksonUtils.codeInfo0002(e.getMessage());
		}
	}
	
	/**
	 * 获取随机数
	 */
	public String getRandom() {
		try {
			return ServerSealUtils.getInstance().getRandom();
		} catch (RenlatixServiceException e) {
			e.printStackTrace();
			return JsonJacksonUtils.codeInfo0002(e.getMessage());
		}
	}
	
	/**
	 * 原文转换
	 */
	public String pretreatment(String reqJson) {
		try {
			return ServerSealUtils.getInstance().pretreatment(reqJson);
		} catch (RenlatixServiceException e) {
			e.printStackTrace();
			return JsonJacksonUtils.codeInfo0002(e.getMessage());
		}
	}
	
	/**
	 * 原文验证
	 */
	public String dataVerify(String reqJson) {
		try {
			return ServerSealUtils.getInstance().dataVerify(reqJson);
		} catch (RenlatixServiceException e) {
			e.printStackTrace();
			return JsonJacksonUtils.codeInfo0002(e.getMessage());
		}
	}

}
