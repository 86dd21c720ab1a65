/*
 * Checks localCheckPersonSign on certificates and SHA256withRSA signatures made by StandIn. A
 * signature over the same text with a certificate in date answers 0000 with the name and id card
 * from the certificate; a signature over other text or a certificate past its end date answers
 * 0001 with a message starting 验证失败 (verification failed). Each check re-initialises the
 * ItpPkiSignInstance singleton.
 */
package com.renlatix.pdfjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/* A person's signature and certificate checked locally */
public class LocalCheckPersonSignTest {

	/**
	 * cert is the Base64 DER certificate, person[1]; data is the text the signature must cover.
	 */
	private String check(String data, String sign, String cert) {
		ItpPkiSignInstance isi = ItpPkiSignInstance.getInstance();
		isi.init("http://127.0.0.1", "localhost", 0, "pdfjar-test");
		return isi.localCheckPersonSign(data, sign, cert);
	}

	@Test
	public void goodSignatureAnswersNameAndIdCard() throws Exception {
		// Valid from a day ago to a year ahead.
		Object[] person = StandIn.person("张三", "110101199001011234", -1, 365);
		JSONObject jj = JSON.parseObject(check("合同原文", StandIn.sign(person, "合同原文"), (String) person[1]));
		assertEquals("0000", jj.getString("code"));
		assertEquals("张三", jj.getJSONObject("info").getString("name"));
		assertEquals("110101199001011234", jj.getJSONObject("info").getString("idCard"));
	}

	@Test
	public void signatureOverOtherDataOrCertificatePastItsDatesFails() throws Exception {
		Object[] person = StandIn.person("李四", "110101199001015678", -1, 365);
		// The signature covers other text, so it cannot match the data given.
		JSONObject jj = JSON.parseObject(check("原文", StandIn.sign(person, "别的原文"), (String) person[1]));
		assertEquals("0001", jj.getString("code"));
		assertTrue(jj.getString("msg").startsWith("验证失败"));

		// Valid from 30 days ago until yesterday, so already expired.
		Object[] expired = StandIn.person("王五", "110101199001019999", -30, -1);
		jj = JSON.parseObject(check("原文", StandIn.sign(expired, "原文"), (String) expired[1]));
		assertEquals("0001", jj.getString("code"));
		assertTrue(jj.getString("msg").startsWith("验证失败"));
	}
}
