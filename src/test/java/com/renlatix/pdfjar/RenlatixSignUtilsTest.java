/*
 * Exercises RenlatixSignUtils, got by getInstance with the test server URL, on a fresh temp PDF
 * per test. genPdf and delSeal take JSON with path and seal and answer JSON codes; getSealNum,
 * getSealsMessage and verifySignedData instead return null on success with their results put into
 * the map given, and return a message on failure.
 */
package com.renlatix.pdfjar;

import static com.renlatix.pdfjar.StandIn.json;
import static com.renlatix.pdfjar.StandIn.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/* The seal service's client against the stand-in server */
public class RenlatixSignUtilsTest {

	private RenlatixSignUtils rsu;
	private File pdf;

	@Before
	public void init() throws Exception {
		rsu = RenlatixSignUtils.getInstance(url());
		pdf = StandIn.pdf();
	}

	private String req(String seal) {
		JSONObject jj = new JSONObject();
		jj.put("path", pdf.getPath());
		jj.put("seal", seal);
		return jj.toJSONString();
	}

	/**
	 * Null means success; the count comes as text under num.
	 */
	private String sealNum() throws Exception {
		Map<String, String> mm = new HashMap<String, String>();
		assertNull(rsu.getSealNum(pdf.getPath(), mm));
		return mm.get("num");
	}

	@Test
	public void genPdfSealsInPlaceAndGetSealsMessageListsIt() throws Exception {
		// The sealed file replaces the one at path, since the next read of that path lists the
		// seal.
		assertEquals("0000", json(rsu.genPdf(req("S1"))).getString("code"));
		Map<String, String> mm = new HashMap<String, String>();
		assertNull(rsu.getSealsMessage(pdf.getPath(), mm));
		assertEquals("1", mm.get("num"));
		// seals comes back as a JSON array in a string.
		assertEquals("S1", JSONObject.parseArray(mm.get("seals")).getJSONObject(0).getString("seal"));
	}

	@Test
	public void delSealTakesTheNamedSealOutAndGetSealNumCounts() throws Exception {
		rsu.genPdf(req("S1"));
		rsu.genPdf(req("S2"));
		// Two genPdf calls on one file leave two seals.
		assertEquals("2", sealNum());
		assertEquals("0000", json(rsu.delSeal(req("S1"))).getString("code"));
		assertEquals("1", sealNum());
		// S1 is already gone, so a second delete is refused.
		assertEquals("0001", json(rsu.delSeal(req("S1"))).getString("code"));
	}

	@Test
	public void verifySignedDataFillsNameAndCertSn() throws Exception {
		Object[] person = StandIn.person("张三", "110101199001011234", -1, 365);
		Map<String, String> mm = new HashMap<String, String>();
		// The data bytes are UTF-8, matching how StandIn.sign encoded the text it signed.
		assertNull(rsu.verifySignedData("原文".getBytes("UTF-8"), (String) person[1], StandIn.sign(person, "原文"), mm));
		assertEquals("张三", mm.get("name"));
		assertNotNull(mm.get("certSn"));
	}

	@Test
	public void verifySignedDataOfABadSignatureAnswersTheMessage() throws Exception {
		Object[] person = StandIn.person("张三", "110101199001011234", -1, 365);
		Map<String, String> mm = new HashMap<String, String>();
		String msg = rsu.verifySignedData("原文".getBytes("UTF-8"), (String) person[1], StandIn.sign(person, "别的"), mm);
		// A failed check returns a non-empty message and puts nothing into the map.
		assertTrue(msg != null && !msg.isEmpty());
		assertTrue(mm.isEmpty());
	}

	@Test
	public void delHtmlCheckNeedsTheSeal() throws Exception {
		// delHtmlCheck gives null when the seal is named and a message when it is empty.
		assertNull(rsu.delHtmlCheck("{\"seal\":\"S1\"}", "{\"id\":\"1\"}"));
		assertNotNull(rsu.delHtmlCheck("{\"seal\":\"\"}", "{\"id\":\"1\"}"));
	}
}
