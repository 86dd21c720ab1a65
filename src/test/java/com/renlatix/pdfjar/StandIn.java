package com.renlatix.pdfjar;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renlatix.StandInServer;

/* What the tests share: the stand-in server, started once in the test JVM, a PDF, a person's key and certificate */
public class StandIn {

	static final long DAY = 86400000L;
	static final String APP_ID = "pdfjar-test-app";
	static final String SECRET = "pdfjar-test-secret";
	private static String url;

	static synchronized String url() throws IOException {
		if (url == null) {
			url = "http://127.0.0.1:" + new StandInServer(0, APP_ID, SECRET).port();
		}
		return url;
	}

	/* a URL on this machine where nothing listens */
	static String deadUrl() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return "http://127.0.0.1:" + s.getLocalPort();
	}

	/* a small PDF in a temp file */
	static File pdf() throws IOException {
		File f = File.createTempFile("pdfjar", ".pdf");
		f.deleteOnExit();
		Files.write(f.toPath(), "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes("ISO-8859-1"));
		return f;
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	static JSONObject json(String s) {
		return JSON.parseObject(s);
	}

	/* a person's key pair and its Base64 DER certificate, valid between the days given from now */
	static Object[] person(String name, String idCard, int fromDay, int toDay) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name dn = new X500Name("CN=" + name + ",SERIALNUMBER=" + idCard);
		long now = System.currentTimeMillis();
		byte[] der = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now + fromDay * DAY),
				new Date(now + toDay * DAY), dn, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		return new Object[] { kp, Base64.getEncoder().encodeToString(der) };
	}

	/* SHA256withRSA signature of the UTF-8 bytes of data, Base64 */
	static String sign(Object[] person, String data) throws Exception {
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign((PrivateKey) ((KeyPair) person[0]).getPrivate());
		sig.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(sig.sign());
	}
}
