/*
 * Exercises the ServerSealUtils singleton against the server from StandIn.url(), directly and
 * through Example as its PdfAbt. @Before re-initialises the URL and makes a fresh PDF, which
 * matters because some tests point the shared instance elsewhere. Seals are added, counted, listed
 * and removed on the file at path, digests are compared as SHA-256 hex, and the last tests cover
 * empty or wrong requests, a service path that answers 404 and a service that cannot be reached.
 */
package com.renlatix.pdfjar;

import static com.renlatix.pdfjar.StandIn.json;
import static com.renlatix.pdfjar.StandIn.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.renlatix.pdfjar.server.ServerSealUtils;
import com.sun.net.httpserver.HttpServer;

/* The synthesis service's client, through a caller's PdfAbt, against the stand-in server */
public class ServerSealUtilsTest {

	private ServerSealUtils ssu;
	private File pdf;

	@Before
	public void init() throws Exception {
		ssu = ServerSealUtils.getInstance();
		ssu.init(url());
		pdf = StandIn.pdf();
	}

	/**
	 * Adds the test PDF's path, then alternating names and values; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String req(String... kv) {
		JSONObject jj = new JSONObject();
		jj.put("path", pdf.getPath());
		for (int i = 0; i < kv.length; i += 2) {
			jj.put(kv[i], kv[i + 1]);
		}
		return jj.toJSONString();
	}

	private static String sha256(byte[] data) throws Exception {
		// Signum 1 reads the digest as positive and %064x pads it to 64 hex characters, so a
		// digest with a leading zero byte keeps its zeros.
		return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
	}

	/**
	 * Fails the test unless the answer is 0000, then gives the seal count from info.
	 */
	private int num(String result) {
		JSONObject jj = json(result);
		assertEquals(result, "0000", jj.getString("code"));
		return jj.getJSONObject("info").getIntValue("num");
	}

	@Test
	public void runRoutesEachActionThroughThePdfAbt() throws Exception {
		Example pa = new Example();
		assertEquals("0000", json(pa.run(req("action", "add", "seal", "S1"))).getString("code"));
		assertEquals(1, num(pa.run(req("action", "check"))));
		// Deleting S1 by action del brings the count from 1 back to 0.
		assertEquals("0000", json(pa.run(req("action", "del", "seal", "S1"))).getString("code"));
		assertEquals(0, num(pa.run(req("action", "check"))));
		assertEquals(32, json(pa.run("{\"action\":\"getRandom\"}")).getJSONObject("info").getString("random").length());
		String abs = json(pa.run("{\"action\":\"pretreatment\",\"data\":\"原文\"}")).getJSONObject("info").getString("abs");
		assertEquals("0000", json(pa.run("{\"action\":\"dataVerify\",\"data\":\"原文\",\"abs\":\"" + abs + "\"}")).getString("code"));
		// The sign action answers 0098 through this PdfAbt.
		assertEquals("0098", json(pa.run("{\"action\":\"sign\"}")).getString("code"));
	}

	@Test
	public void concurrentFirstCallsShareOneInstance() throws Exception {
		Field field = ServerSealUtils.class.getDeclaredField("instance");
		field.setAccessible(true);
		// Clears the singleton so both threads have to create it.
		field.set(null, null);
		final ServerSealUtils[] got = new ServerSealUtils[2];
		Thread[] threads = new Thread[got.length];
		// A string literal is interned, so this is the same object as any "SYNC" literal in
		// ServerSealUtils.
		synchronized ("SYNC") { // the lock of getInstance: both calls pass the null check and wait here
			for (int i = 0; i < threads.length; i++) {
				final int n = i;
				threads[i] = new Thread() {
					@Override
					public void run() {
						got[n] = ServerSealUtils.getInstance();
					}
				};
				threads[i].start();
			}
			for (Thread t : threads) {
				// Polls every millisecond; the lock is only released once both threads wait on it,
				// so getInstance must still hand both the same object.
				while (t.getState() != Thread.State.BLOCKED) {
					Thread.sleep(1);
				}
			}
		}
		for (Thread t : threads) {
			t.join();
		}
		assertSame(got[0], got[1]);
	}

	@Test
	public void genPdfSealsInPlaceOrIntoTempPath() throws Exception {
		byte[] before = Files.readAllBytes(pdf.toPath());
		// The directory does not exist yet, so the sealed file can only appear there if genPdf
		// creates it.
		File temp = new File(pdf.getParentFile(), "pdfjar-" + System.nanoTime() + "/out.pdf");
		// deleteOnExit runs in reverse order of registration, so the file goes first and then its
		// now empty directory.
		temp.getParentFile().deleteOnExit();
		temp.deleteOnExit();
		// With cover 2 the sealed PDF goes to tempPath, whose name comes back as fileName, and
		// path stays byte for byte as before.
		JSONObject jj = json(ssu.genPdf(req("seal", "S1", "cover", "2", "tempPath", temp.getPath())));
		assertEquals("out.pdf", jj.getJSONObject("info").getString("fileName"));
		assertArrayEquals(before, Files.readAllBytes(pdf.toPath()));
		assertEquals(1, num(ssu.checkPdfMessage("{\"path\":\"" + temp.getPath() + "\"}")));

		// Without cover the seal goes into path itself, whose name comes back as fileName.
		assertEquals(pdf.getName(), json(ssu.genPdf(req("seal", "S2"))).getJSONObject("info").getString("fileName"));
		// Only S2 went into path, since S1 went to the temp file, so check finds one seal.
		assertEquals(1, num(ssu.check(req("data", "d"))));
	}

	@Test
	public void delByEitherTypeTakesTheNamedSealOut() throws Exception {
		ssu.genPdf(req("seal", "S1"));
		ssu.genPdf(req("seal", "S2"));
		ssu.genPdf(req("seal", "S3"));
		// delType 2 and the default each remove only the seal named, so S3 stays alone.
		assertEquals("0000", json(ssu.del(req("seal", "S1", "delType", "2"))).getString("code"));
		assertEquals("0000", json(ssu.del(req("seal", "S2"))).getString("code"));
		JSONObject info = json(ssu.checkPdfMessage(req())).getJSONObject("info");
		assertEquals(1, info.getIntValue("num"));
		assertEquals("S3", info.getJSONArray("seals").getJSONObject(0).getString("seal"));
	}

	@Test
	public void delReachesItsOwnPathByDelType() throws Exception {
		final List<String> paths = new ArrayList<String>();
		// Listens on a free port, logs each request path and answers 404, so every del fails right
		// after being logged.
		HttpServer rec = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rec.createContext("/", ex -> {
			paths.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		rec.start();
		try {
			// Re-points the shared singleton; @Before restores the test URL for the next test.
			ssu.init("http://127.0.0.1:" + rec.getAddress().getPort());
			for (String delType : new String[] { "2", "1" }) {
				try {
					ssu.del(req("delType", delType));
				} catch (RenlatixServiceException e) {
					// the recorder answers 404
				}
			}
		} finally {
			rec.stop(0);
		}
		// delType 2 goes to /renlatix/server/del and 1 to /renlatix/pdf/del, in the order sent.
		assertEquals("[/renlatix/server/del, /renlatix/pdf/del]", paths.toString());
	}

	@Test
	public void checkPdfMessageOfAStreamAndGetAbs() throws Exception {
		ssu.genPdf(req("seal", "S1"));
		InputStream is = new FileInputStream(pdf);
		// The stream form reads the same sealed file as the path form would.
		assertEquals(1, num(ssu.checkPdfMessage(is)));
		is.close();
		// getAbs gives the SHA-256 of the whole file at path as 64 lowercase hex characters.
		assertEquals(sha256(Files.readAllBytes(pdf.toPath())), json(ssu.getAbs(req())).getJSONObject("info").getString("abs"));
	}

	@Test
	public void getRandomPretreatmentAndDataVerify() throws Exception {
		assertEquals("0000", json(ssu.getRandom()).getString("code"));
		String abs = json(ssu.pretreatment("{\"data\":\"原文\"}")).getJSONObject("info").getString("abs");
		// pretreatment hashes the UTF-8 bytes of data.
		assertEquals(sha256("原文".getBytes("UTF-8")), abs);
		assertEquals("0000", json(ssu.dataVerify("{\"data\":\"原文\",\"abs\":\"" + abs + "\"}")).getString("code"));
		// An abs from other data does not match and is refused.
		assertEquals("0001", json(ssu.dataVerify("{\"data\":\"别的\",\"abs\":\"" + abs + "\"}")).getString("code"));
	}

	// ---- the library's own branches ----

	@Test
	public void requestsWithoutWhatTheyNeed() throws Exception {
		// An empty request answers 参数为空 (parameters empty) and a missing file 文件路径不存在 (file path
		// does not exist).
		assertEquals("参数为空", json(ssu.genPdf("")).getString("msg"));
		assertEquals("文件路径不存在", json(ssu.genPdf("{\"path\":\"" + pdf.getPath() + ".none\",\"seal\":\"S1\"}")).getString("msg"));
		// cover 2 without a tempPath answers 临时路径不存在 (temp path does not exist), for genPdf and
		// for del with delType 2 alike.
		assertEquals("临时路径不存在", json(ssu.genPdf(req("seal", "S1", "cover", "2"))).getString("msg"));
		assertEquals("临时路径不存在", json(ssu.del(req("delType", "2", "cover", "2"))).getString("msg"));
		assertEquals("参数为空", json(new Example().run("")).getString("msg"));
	}

	@Test
	public void serviceWithoutThePathAnswers0097() throws Exception {
		// The /v1 prefix makes every path unknown to the server, which answers 404; the client
		// turns that into 0097.
		ssu.init(url() + "/v1");
		assertEquals("0097", json(ssu.pretreatment("{\"data\":\"原文\"}")).getString("code"));
		assertEquals("0097", json(ssu.dataVerify("{\"data\":\"原文\",\"abs\":\"\"}")).getString("code"));
	}

	@Test
	public void pdfAbtCallsAnswer0002WhenTheServiceIsUnreachable() throws Exception {
		ssu.init(StandIn.deadUrl());
		Example pa = new Example();
		// Each PdfAbt method answers 0002 with a message starting 请求 (request) instead of
		// throwing.
		for (String result : new String[] { pa.check(req()), pa.getRandom(), pa.pretreatment("{\"data\":\"原文\"}"),
				pa.dataVerify("{\"data\":\"原文\",\"abs\":\"\"}") }) {
			JSONObject jj = json(result);
			assertEquals("0002", jj.getString("code"));
			assertTrue(jj.getString("msg").startsWith("请求"));
		}
	}
}
