/*
 * Makes a PdfAbt subclass that hands run, add and del to the ServerSealUtils singleton and turns a
 * RenlatixServiceException into a code-0002 answer built by JsonJacksonUtils. Since the singleton
 * is shared, the URL given to init in main holds for every later call, including those from
 * ServerSealUtilsTest. main sends an add and then a check for the PDF at args[1] and prints both
 * answers.
 */
package com.renlatix.pdfjar;

import java.io.InputStream;

import com.alibaba.fastjson.JSONObject;
import com.renlatix.pdfjar.gson.JsonJacksonUtils;
import com.renlatix.pdfjar.server.PdfAbt;
import com.renlatix.pdfjar.server.ServerSealUtils;

/* A caller of the synthesis service: seals the PDF given and checks it. Arguments: the server's URL, the PDF's path */
public class Example extends PdfAbt {

	public String run(String reqJson) {
		try {
			// This object goes along as the PdfAbt, so the action named in reqJson is carried out
			// through it.
			return ServerSealUtils.getInstance().run(reqJson, this);
		} catch (RenlatixServiceException e) {
			return JsonJacksonUtils.codeInfo0002(e.getMessage());
		}
	}

	public InputStream down(String path) {
		// Unlike the other calls, a service failure here is not turned into an answer.
		return ServerSealUtils.getInstance().down(path);
	}

	public String add(String reqJson) {
		try {
			return ServerSealUtils.getInstance().genPdf(reqJson);
		} catch (RenlatixServiceException e) {
			return JsonJacksonUtils.codeInfo0002(e.getMessage());
		}
	}

	public String del(String reqJson) {
		try {
			return ServerSealUtils.getInstance().del(reqJson);
		} catch (RenlatixServiceException e) {
			return JsonJacksonUtils.codeInfo0002(e.getMessage());
		}
	}

	public static void main(String[] args) {
		// Must run before any action; a missing argument throws ArrayIndexOutOfBoundsException.
		ServerSealUtils.getInstance().init(args[0]);
		Example example = new Example();

		JSONObject add = new JSONObject();
		add.put("action", "add");
		add.put("path", args[1]);
		add.put("seal", "example-seal");
		System.out.println("add: " + example.run(add.toJSONString()));

		// The check carries only the path, so it reports whatever seals the add left on that file.
		JSONObject check = new JSONObject();
		check.put("action", "check");
		check.put("path", args[1]);
		System.out.println("check: " + example.run(check.toJSONString()));
	}
}
