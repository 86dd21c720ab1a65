/*
 * Runs each ITP client singleton against the server from StandIn.url(). A client is initialised in
 * one or more signing modes and posts a query with contractNo C001; passed then checks code 0000
 * and that the server echoed the field, which it does only after the signature checked out. Upload
 * and down tests send a temp PDF and fetch its bytes back by the returned file id. The last tests
 * drive the library's own error paths: an unreachable URL, a JSON answer to down, and a signing
 * failure.
 */
package com.renlatix.pdfjar;

import static com.renlatix.pdfjar.StandIn.APP_ID;
import static com.renlatix.pdfjar.StandIn.SECRET;
import static com.renlatix.pdfjar.StandIn.json;
import static com.renlatix.pdfjar.StandIn.map;
import static com.renlatix.pdfjar.StandIn.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/* The ITP platform's clients against the stand-in server */
public class ItpPlatformTest {

	/* the answer passed its check and the server saw the field contractNo as sent */
	private static void passed(String result) {
		JSONObject jj = json(result);
		// The whole answer is the assertion message, so a refusal shows the server's reason.
		assertEquals(result, "0000", jj.getString("code"));
		assertEquals("C001", jj.getJSONObject("info").getString("contractNo"));
	}

	/**
	 * Gives the file id that the upload answer lists under the name given for that file.
	 */
	private static String uploaded(String result, String key) {
		JSONObject jj = json(result);
		assertEquals(result, "0000", jj.getString("code"));
		return jj.getJSONObject("info").getString(key);
	}

	@Test
	public void contractSignPostInTimeAndRandomMode() throws Exception {
		ContractSignInstance csi = ContractSignInstance.getInstance();
		csi.initPost(url(), APP_ID, SECRET);
		passed(csi.post("/itp/contract/query", map("contractNo", "C001")));
		// The server accepts each random once, so this post passes only with a random freshly
		// issued for it.
		csi.initByRandom(url(), APP_ID, "", SECRET);
		passed(csi.post("/itp/contract/query", map("contractNo", "C001")));
	}

	@Test
	public void contractSignUploadThenDownHandsTheFileBack() throws Exception {
		File pdf = StandIn.pdf();
		ContractSignInstance csi = ContractSignInstance.getInstance();
		csi.initUpload(url(), APP_ID, SECRET);
		// The file goes up named contract, so its id is read back under that key.
		String id = uploaded(csi.upload(Collections.singletonList(pdf.getPath()), Collections.singletonList("contract")), "contract");

		csi.initByTime(url(), APP_ID, SECRET, SECRET);
		// A one-slot array that down fills with the downloaded bytes.
		byte[][] saveByte = new byte[1][];
		JSONObject jj = json(csi.down("/itp/file/down", map("fileId", id), saveByte));
		assertEquals("0000", jj.getString("code"));
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), saveByte[0]);
		// The Content-Disposition header of the download comes back in info under cd.
		assertEquals("attachment;filename=" + pdf.getName(), jj.getJSONObject("info").getString("cd"));
	}

	@Test
	public void contractSignNewPostUploadAndDown() throws Exception {
		ContractSignNewInstance csi = ContractSignNewInstance.getInstance();
		csi.initPost(url(), APP_ID, SECRET);
		passed(csi.post("/itp/contract/query", map("contractNo", "C001")));
		csi.initByRandom(url(), APP_ID, "", SECRET);
		passed(csi.post("/itp/contract/query", map("contractNo", "C001")));

		File a = StandIn.pdf();
		File b = StandIn.pdf();
		// b gets other content so the download of b can be told from a.
		Files.write(b.toPath(), "other".getBytes());
		csi.initPost(url(), APP_ID, SECRET);
		// Two files in one request, paired by index with the names a and b.
		String result = csi.upload(Arrays.asList(a.getPath(), b.getPath()), Arrays.asList("a", "b"));
		uploaded(result, "a");
		// Each name maps to its own id; the id of b is the one downloaded.
		String id = uploaded(result, "b");

		byte[][] saveByte = new byte[1][];
		assertEquals("0000", json(csi.down("/itp/file/down", map("fileId", id), saveByte)).getString("code"));
		assertArrayEquals("other".getBytes(), saveByte[0]);
	}

	@Test
	public void itpAppIdPostByTimeAndByRandom() throws Exception {
		ItpAppIdInstance iai = ItpAppIdInstance.getInstance();
		iai.init(url(), APP_ID, SECRET);
		passed(iai.post("/itp/contract/query", map("contractNo", "C001")));
		// The extra argument 4 is the by-random form, which the server passes only with a valid
		// md5 sign plus an unused random.
		iai.init(url(), APP_ID, SECRET, "4");
		passed(iai.post("/itp/contract/query", map("contractNo", "C001")));
	}

	@Test
	public void itpPkiSignPostsSignedByP7() throws Exception {
		ItpPkiSignInstance isi = ItpPkiSignInstance.getInstance();
		isi.init(url(), "localhost", 0, "pdfjar-app");
		// Both posts go out as PKCS#7 signed data, the md5 form and the plain one.
		passed(isi.postPkiMd5Itp("/itp/contract/query", map("contractNo", "C001")));
		passed(isi.postPkiItp("/itp/contract/query", map("contractNo", "C001")));
	}

	@Test
	public void personAndFrontPost() throws Exception {
		PersonAppIdInstance pai = PersonAppIdInstance.getInstance();
		pai.init(url(), APP_ID, SECRET);
		passed(pai.post("/itp/person/query", map("contractNo", "C001")));

		PersonPkiSignInstance ppi = PersonPkiSignInstance.getInstance();
		ppi.init(url(), "localhost", 0, "pdfjar-app");
		passed(ppi.post("/itp/person/query", map("contractNo", "C001")));

		FrontPkiSignInstance fpi = FrontPkiSignInstance.getInstance();
		fpi.init(url(), "localhost", 0, "pdfjar-front");
		fpi.setTimeout(10000);
		// The timeout is set before the call, so the post runs with it in effect.
		passed(fpi.postPkiMd5Itp("/itp/front/query", map("contractNo", "C001")));
	}

	@Test
	public void httpUtilsCommonPlainCalls() throws Exception {
		// /itp/ck/random needs no sign, so plain form, GET and byte calls each get 0000.
		String random = url() + "/itp/ck/random";
		assertEquals("0000", json(HttpUtilsCommon.postForm(random, map("a", "1"))).getString("code"));
		assertEquals("0000", json(HttpUtilsCommon.get(random)).getString("code"));

		byte[][] out = new byte[1][];
		// The byte variants return null on success and leave the answer body in out[0].
		assertNull(HttpUtilsCommon.postFormOnByte(random, map("a", "1"), "application/json;charset=UTF-8", out));
		assertEquals("0000", json(new String(out[0], "UTF-8")).getString("code"));
		// Cleared so the next assertion reads only what the second call wrote.
		out[0] = null;
		assertNull(HttpUtilsCommon.postJsonOnByte(random, "{}", map("itpType", "0"), "application/json", out));
		assertEquals("0000", json(new String(out[0], "UTF-8")).getString("code"));
	}

	// ---- the library's own branches ----

	@Test(expected = RenlatixServiceException.class)
	public void unreachableServiceMakesPostThrow() throws Exception {
		ContractSignInstance csi = ContractSignInstance.getInstance();
		// deadUrl gives a port just freed, so the connection is refused and post throws
		// RenlatixServiceException.
		csi.initPost(StandIn.deadUrl(), APP_ID, SECRET);
		csi.post("/itp/contract/query", map("contractNo", "C001"));
	}

	@Test
	public void downOfAJsonAnswerReturnsItAsItIs() throws Exception {
		ContractSignInstance csi = ContractSignInstance.getInstance();
		csi.initPost(url(), APP_ID, SECRET);
		byte[][] saveByte = new byte[1][];
		// When the answer is JSON rather than a file, down returns that JSON as it is and leaves
		// saveByte[0] null.
		passed(csi.down("/itp/contract/query", map("contractNo", "C001"), saveByte));
		assertNull(saveByte[0]);
	}

	@Test
	public void pkiSigningFailureAnswersTheServiceError() throws Exception {
		ItpPkiSignInstance isi = ItpPkiSignInstance.getInstance();
		// An empty app name makes signing fail, which the client answers with 0001 and a message
		// of a hex error code in brackets followed by text.
		isi.init(url(), "localhost", 0, "");
		Map<String, String> req = map("contractNo", "C001");
		JSONObject jj = json(isi.postPkiMd5Itp("/itp/contract/query", req));
		assertEquals("0001", jj.getString("code"));
		assertTrue(jj.getString("msg"), jj.getString("msg").matches("\\[0x[0-9a-f]+\\].+"));
	}
}
