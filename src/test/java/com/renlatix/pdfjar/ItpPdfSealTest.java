/*
 * Exercises the ItpPdfSealInstance singleton against the server from StandIn.url(). @Before
 * re-initialises it with the test app id and secret and makes a fresh small PDF, so no test sees
 * another's seals. Each test seals by pdfSealOne, pdfSealMore or saveSeal, then reads the seals
 * back through check; answers are JSON with code 0000 on success, 0001 on refusal, and details
 * under info.
 */
package com.renlatix.pdfjar;

import static com.renlatix.pdfjar.StandIn.APP_ID;
import static com.renlatix.pdfjar.StandIn.SECRET;
import static com.renlatix.pdfjar.StandIn.json;
import static com.renlatix.pdfjar.StandIn.map;
import static com.renlatix.pdfjar.StandIn.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/* The PDF seal service's client against the stand-in server */
public class ItpPdfSealTest {

	private ItpPdfSealInstance ipsi;
	private File pdf;

	@Before
	public void init() throws Exception {
		ipsi = ItpPdfSealInstance.getInstance();
		ipsi.init(url(), APP_ID, SECRET);
		pdf = StandIn.pdf();
	}

	/**
	 * Writes the returned Base64 PDF over a fresh temp file and lists its seals by check, so tests
	 * see the seals as check reports them rather than as the sealing call answered.
	 */
	private JSONArray sealsOf(String base64) throws Exception {
		File f = StandIn.pdf();
		FileUtils.uploadFile(base64, f.getPath());
		JSONObject jj = json(ipsi.check("{\"path\":\"" + f.getPath() + "\"}"));
		assertEquals("0000", jj.getString("code"));
		return jj.getJSONObject("info").getJSONArray("seals");
	}

	@Test
	public void pdfSealOneSealsTheBase64Pdf() throws Exception {
		// map pairs alternating names and values; coordinates and page go as strings.
		JSONObject jj = json(ipsi.pdfSealOne(map("file", FileUtils.fileToString(pdf.getPath()), "token", "T1", "x", "10", "y", "20", "page", "1")));
		assertEquals("0000", jj.getString("code"));
		JSONArray seals = sealsOf(jj.getJSONObject("info").getString("pdf"));
		assertEquals(1, seals.size());
		assertEquals("T1", seals.getJSONObject(0).getString("token"));
	}

	@Test
	public void pdfSealMoreSealsEachPlace() throws Exception {
		// The four arrays are JSON text paired by index: T1 at x 1, y 3 on page 1, T2 at x 2, y 4
		// on page 2.
		JSONObject jj = json(ipsi.pdfSealMore(map("file", FileUtils.fileToString(pdf.getPath()), "tokenarr", "[\"T1\",\"T2\"]",
				"xarr", "[1,2]", "yarr", "[3,4]", "pagearr", "[1,2]")));
		assertEquals("0000", jj.getString("code"));
		JSONArray seals = sealsOf(jj.getJSONObject("info").getString("pdf"));
		assertEquals(2, seals.size());
		// Seals come back in the order sent, so index 1 holds the second token.
		assertEquals("T2", seals.getJSONObject(1).getString("token"));
	}

	@Test
	public void saveSealWritesBackAndCheckListsEachSealWithPageOneMore() throws Exception {
		// Pages go in as 0 and 2; check must report them as 1 and 3, one more each.
		String req = "{\"path\":\"" + pdf.getPath() + "\",\"token\":\"T9\",\"arr\":[{\"x\":5,\"y\":6,\"page\":0},{\"x\":7,\"y\":8,\"page\":2}]}";
		// saveSeal writes into the file at path itself, since the check that follows reads that
		// same path.
		assertEquals("0000", json(ipsi.saveSeal(req)).getString("code"));

		JSONObject jj = json(ipsi.check("{\"path\":\"" + pdf.getPath() + "\"}"));
		assertEquals("0000", jj.getString("code"));
		JSONArray seals = jj.getJSONObject("info").getJSONArray("seals");
		assertEquals(2, seals.size());
		assertEquals(1, seals.getJSONObject(0).getIntValue("page"));
		assertEquals(3, seals.getJSONObject(1).getIntValue("page"));
		assertEquals(7, seals.getJSONObject(1).getIntValue("x"));
	}

	@Test
	public void checkOfAPdfWithoutSealsOrOfNoFile() throws Exception {
		JSONObject jj = json(ipsi.check("{\"path\":\"" + pdf.getPath() + "\"}"));
		assertEquals("0000", jj.getString("code"));
		// A PDF without seals is not an error: code 0000 with an empty array.
		assertTrue(jj.getJSONObject("info").getJSONArray("seals").isEmpty());

		// Appending .none names no file, which check answers with 0001 and the message 文件不存在 (file
		// does not exist).
		jj = json(ipsi.check("{\"path\":\"" + pdf.getPath() + ".none\"}"));
		assertEquals("0001", jj.getString("code"));
		assertEquals("文件不存在", jj.getString("msg"));
	}

	@Test
	public void getSealAnswersPictureSizeAndNewStamp() throws Exception {
		JSONObject info = json(ipsi.getSeal("{\"token\":\"T1\"}")).getJSONObject("info");
		byte[] png = Base64.getDecoder().decode(info.getString("sealPic"));
		// Bytes 1 to 3 of every PNG signature spell PNG; ISO-8859-1 maps each byte to one char.
		assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
		assertTrue(info.getIntValue("sealPicW") > 0 && info.getIntValue("sealPicH") > 0);
		String stamp = info.getString("signStamp");
		// A stamp is 32 lowercase hex characters, and two calls for the same token must give
		// different stamps.
		assertTrue(stamp.matches("[0-9a-f]{32}"));
		assertTrue(!stamp.equals(json(ipsi.getSeal("{\"token\":\"T1\"}")).getJSONObject("info").getString("signStamp")));

		// An empty token is refused with 0001.
		assertEquals("0001", json(ipsi.getSeal("{\"token\":\"\"}")).getString("code"));
	}
}
