/*
 * Stand-in for the servers that pdfjar talks to: the ITP platform, the PDF seal service, and
 * the seal (印控) and synthesis (合成) services.
 * One JDK HttpServer on 127.0.0.1, started with <port> <appId> <secret> (port 0 picks a free
 * one) or in-process with new StandInServer(port, appId, secret). Every answer is computed
 * from the request; a PDF's seals are lines "%SEAL <the seal's fields as JSON>" at its end.
 */
package com.renlatix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	private static final Charset ISO = StandardCharsets.ISO_8859_1;
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final String SEAL_LINE = "%SEAL ";

	private final String appId;
	private final String secret;
	private final HttpServer server;
	private final Set<String> randoms = ConcurrentHashMap.newKeySet();
	private final Map<String, Object[]> keptFiles = new ConcurrentHashMap<String, Object[]>();

	public StandInServer(int port, String appId, String secret) throws IOException {
		this.appId = appId;
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("stand-in server on http://127.0.0.1:" + s.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/* an answer: status, Content-Type, body and, for a kept file, its name */
	private static class Answer {
		int status = 200;
		String type;
		byte[] body;
		String fileName;

		Answer(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		try {
			byte[] body = readAll(ex.getRequestBody());
			a = route(ex.getRequestURI().getPath(), ex.getRequestHeaders(), body);
		} catch (Exception e) {
			a = refuse("bad request: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", a.type);
		if (a.fileName != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + a.fileName);
		}
		ex.sendResponseHeaders(a.status, a.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(a.body);
		os.close();
	}

	private Answer route(String path, Headers headers, byte[] body) throws Exception {
		String type = headers.getFirst("Content-Type");
		switch (path) {
		case "/itp/ck/random":
		case "/renlatix/server/getRandom":
			return random();
		case "/itp/common/file/upload":
			return upload(multipart(type, body));
		case "/pdf/onlyPdf":
		case "/pdf/batchPdf":
		case "/pdf/checkPdf":
		case "/pdf/analysisSeal":
			return pdf(path, fields(JSON.parseObject(new String(body, UTF8))));
		case "/renlatix/pdf/add":
		case "/renlatix/server/add":
		case "/renlatix/pdf/del":
		case "/renlatix/server/del":
		case "/renlatix/pdf/getSealsMessage":
		case "/renlatix/server/checkPdf":
		case "/renlatix/server/checkPdfMessage":
		case "/renlatix/pdf/getSealNum":
		case "/renlatix/server/getAbs":
			return sealFile(path, multipart(type, body));
		case "/renlatix/server/pretreatment":
		case "/renlatix/server/dataVerify":
		case "/renlatix/data/signCheck":
		case "/renlatix/data/htmlCheck":
			return data(path, JSON.parseObject(new String(body, UTF8)));
		default:
			return path.startsWith("/itp/") ? itp(headers, JSON.parseObject(new String(body, UTF8))) : notFound(path);
		}
	}

	// ---- ITP platform ----

	private Answer random() {
		String random = newId();
		randoms.add(random);
		JSONObject info = new JSONObject();
		info.put("random", random);
		return ok(info);
	}

	private Answer upload(Object[] parts) {
		Map<String, String> f = fields(parts[0]);
		@SuppressWarnings("unchecked")
		List<Object[]> files = (List<Object[]>) parts[1];
		boolean passed;
		if (f.containsKey("secret")) {
			passed = appId.equals(f.get("appId")) && secret.equals(f.get("secret"));
		} else {
			for (Object[] file : files) {
				f.put((String) file[0], md5((byte[]) file[2]));
			}
			passed = md5SignOk(f);
		}
		if (!passed) {
			return refuse("appId, secret or sign do not match");
		}
		JSONObject info = new JSONObject();
		for (Object[] file : files) {
			String id = newId();
			keptFiles.put(id, file);
			info.put((String) file[0], id);
		}
		return ok(info);
	}

	private Answer itp(Headers headers, JSONObject body) throws Exception {
		String itpType = headers.getFirst("itpType");
		Map<String, String> f;
		boolean passed;
		if (body.containsKey("verify")) {
			f = fields(JSON.parseObject(body.getString("verify")));
			passed = p7OverMd5Ok(f, "md5WithP7");
		} else if ("2".equals(itpType)) {
			byte[] content = p7Content(body.getString("sign"));
			f = content == null ? new TreeMap<String, String>() : fields(JSON.parseObject(new String(content, "GBK")));
			passed = content != null && randomOk(f.get("random"));
		} else if ("3".equals(itpType)) {
			f = fields(body);
			passed = p7OverMd5Ok(f, "sign") && randomOk(f.get("random"));
		} else if ("0".equals(itpType) || "4".equals(itpType) || "1".equals(headers.getFirst("checkType"))) {
			f = fields(body);
			passed = md5SignOk(f) && (!"4".equals(itpType) || randomOk(f.get("random")));
		} else {
			return refuse("unknown request form");
		}
		if (!passed) {
			return refuse("sign or random check failed");
		}
		Object[] kept = f.get("fileId") == null ? null : keptFiles.get(f.get("fileId"));
		if (kept != null) {
			Answer a = new Answer("application/octet-stream", (byte[]) kept[2]);
			a.fileName = (String) kept[1];
			return a;
		}
		return ok(f);
	}

	// ---- PDF seal service ----

	private Answer pdf(String path, Map<String, String> f) throws Exception {
		if ("/pdf/checkPdf".equals(path)) {
			List<JSONObject> seals = seals(Base64.getDecoder().decode(f.get("pdf")));
			if (seals.isEmpty()) {
				return answer("0023", null, "no seal");
			}
			JSONObject info = new JSONObject();
			info.put("seals", seals);
			return ok(info);
		}
		if (!md5SignOk(f)) {
			return refuse("sign check failed");
		}
		JSONObject info = new JSONObject();
		if ("/pdf/analysisSeal".equals(path)) {
			if (f.get("token") == null || f.get("token").isEmpty()) {
				return refuse("token is empty");
			}
			BufferedImage blank = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(blank, "png", png);
			info.put("picture", Base64.getEncoder().encodeToString(png.toByteArray()));
			info.put("width", blank.getWidth());
			info.put("heigh", blank.getHeight());
			return ok(info);
		}
		List<JSONObject> seals = new ArrayList<JSONObject>();
		if ("/pdf/onlyPdf".equals(path)) {
			seals.add(pdfSeal(f.get("token"), f.get("x"), f.get("y"), f.get("page")));
		} else {
			JSONArray tokens = JSON.parseArray(f.get("tokenarr"));
			JSONArray xs = JSON.parseArray(f.get("xarr"));
			JSONArray ys = JSON.parseArray(f.get("yarr"));
			JSONArray pages = JSON.parseArray(f.get("pagearr"));
			for (int i = 0; i < tokens.size(); i++) {
				seals.add(pdfSeal(tokens.get(i), xs.get(i), ys.get(i), pages.get(i)));
			}
		}
		info.put("pdf", Base64.getEncoder().encodeToString(addSeals(Base64.getDecoder().decode(f.get("file")), seals)));
		return ok(info);
	}

	private static JSONObject pdfSeal(Object token, Object x, Object y, Object page) {
		JSONObject seal = new JSONObject(true);
		seal.put("token", token);
		seal.put("x", x);
		seal.put("y", y);
		seal.put("page", page);
		return seal;
	}

	// ---- seal and synthesis services ----

	/* a multipart request with the file as a file part */
	private Answer sealFile(String path, Object[] parts) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, String> f = (Map<String, String>) parts[0];
		@SuppressWarnings("unchecked")
		byte[] file = (byte[]) ((List<Object[]>) parts[1]).get(0)[2];
		JSONObject info = new JSONObject();
		if (path.endsWith("/add")) {
			if (f.get("seal") == null || f.get("seal").isEmpty()) {
				return refuse("seal is empty");
			}
			JSONObject seal = new JSONObject();
			seal.put("seal", f.get("seal"));
			return new Answer(SEALED_TYPE, addSeals(file, Collections.singletonList(seal)));
		}
		if (path.endsWith("/del")) {
			String wanted = JSON.parseObject(f.get("reqJson")).getString("seal");
			StringBuilder kept = new StringBuilder();
			int taken = 0;
			for (String line : lines(file)) {
				JSONObject seal = seal(line);
				if (seal != null && (wanted == null || wanted.isEmpty() || wanted.equals(seal.getString("seal")))) {
					taken++;
				} else {
					kept.append(line);
				}
			}
			return taken == 0 ? refuse("no such seal") : new Answer(SEALED_TYPE, kept.toString().getBytes(ISO));
		}
		if (path.endsWith("/getAbs")) {
			info.put("abs", sha256(file));
			return ok(info);
		}
		List<JSONObject> seals = seals(file);
		info.put("num", seals.size());
		if (!path.endsWith("/getSealNum")) {
			info.put("seals", seals);
		}
		return ok(info);
	}

	/* a JSON request about data */
	private Answer data(String path, JSONObject req) throws Exception {
		String data = req.getString("data");
		JSONObject info = new JSONObject();
		if ("/renlatix/server/pretreatment".equals(path)) {
			info.put("abs", sha256(data.getBytes(UTF8)));
			return ok(info);
		}
		if ("/renlatix/server/dataVerify".equals(path)) {
			return sha256(data.getBytes(UTF8)).equals(req.getString("abs")) ? ok(null) : refuse("abs does not match the data");
		}
		if ("/renlatix/data/htmlCheck".equals(path)) {
			String seal = req.getString("seal");
			return seal == null || seal.isEmpty() ? refuse("seal is empty") : ok(null);
		}
		String cert = req.getString("cert");
		WSBInterface wsb = new WSBInterface("", 0, "");
		if (!wsb.SOF_VerifySignedData(data.getBytes(UTF8), cert, req.getString("sign"))) {
			return refuse(wsb.SOF_GetLastErrorString());
		}
		info.put("name", wsb.SOF_GetCertInfo(cert, 23));
		info.put("certSn", ((X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)))).getSerialNumber().toString(16));
		return ok(info);
	}

	// ---- seals in a file ----

	private static byte[] addSeals(byte[] file, List<JSONObject> seals) {
		StringBuilder sb = new StringBuilder(new String(file, ISO));
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
			sb.append('\n');
		}
		for (JSONObject seal : seals) {
			sb.append(SEAL_LINE).append(new String(seal.toJSONString().getBytes(UTF8), ISO)).append('\n');
		}
		return sb.toString().getBytes(ISO);
	}

	/* the file's lines, each with its line end, byte for byte */
	private static List<String> lines(byte[] file) {
		String s = new String(file, ISO);
		List<String> lines = new ArrayList<String>();
		for (int from = 0; from < s.length();) {
			int to = s.indexOf('\n', from) + 1;
			to = to == 0 ? s.length() : to;
			lines.add(s.substring(from, to));
			from = to;
		}
		return lines;
	}

	private static JSONObject seal(String line) {
		return line.startsWith(SEAL_LINE) ? JSON.parseObject(new String(line.substring(SEAL_LINE.length()).trim().getBytes(ISO), UTF8)) : null;
	}

	private static List<JSONObject> seals(byte[] file) {
		List<JSONObject> seals = new ArrayList<JSONObject>();
		for (String line : lines(file)) {
			JSONObject seal = seal(line);
			if (seal != null) {
				seals.add(seal);
			}
		}
		return seals;
	}

	// ---- sign rules ----

	/* md5 sign: fields but sign, sorted, name=value&, then key=secret; appId is the server's */
	private boolean md5SignOk(Map<String, String> f) {
		String sign = f.remove("sign");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		sb.append("key=").append(secret);
		return appId.equals(f.get("appId")) && md5(sb.toString().getBytes(UTF8)).equals(sign);
	}

	/* the field signField is a valid P7 whose content is the MD5 of the other fields, name=value joined by & */
	private static boolean p7OverMd5Ok(Map<String, String> f, String signField) throws Exception {
		byte[] content = p7Content(f.remove(signField));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet()) {
			sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		return content != null && md5(sb.toString().getBytes(UTF8)).equals(new String(content, "GBK"));
	}

	/* the content of a PKCS#7 SignedData whose every signature checks out, else null */
	private static byte[] p7Content(String p7) {
		try {
			CMSSignedData sd = new CMSSignedData(Base64.getDecoder().decode(p7));
			if (sd.getSignerInfos().size() == 0) {
				return null;
			}
			for (SignerInformation si : sd.getSignerInfos().getSigners()) {
				X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
				if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
					return null;
				}
			}
			return (byte[]) sd.getSignedContent().getContent();
		} catch (Exception e) {
			return null;
		}
	}

	/* a random is valid once, where this server issued it */
	private boolean randomOk(String random) {
		return random != null && randoms.remove(random);
	}

	// ---- requests and answers ----

	private static final String JSON_TYPE = "application/json;charset=UTF-8";
	private static final String SEALED_TYPE = "application/msdownload;charset=UTF-8";

	private static Map<String, String> fields(Object o) {
		Map<String, String> f = new TreeMap<String, String>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
			f.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
		}
		return f;
	}

	/* a multipart body: {its fields as a map, its file parts as a list of {name, file name, bytes}} */
	private static Object[] multipart(final String type, final byte[] body) throws Exception {
		FileUpload fu = new FileUpload();
		fu.setHeaderEncoding("UTF-8");
		FileItemIterator it = fu.getItemIterator(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return type;
			}

			public int getContentLength() {
				return body.length;
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(body);
			}
		});
		Map<String, String> fields = new TreeMap<String, String>();
		List<Object[]> files = new ArrayList<Object[]>();
		while (it.hasNext()) {
			FileItemStream item = it.next();
			byte[] bytes = readAll(item.openStream());
			if (item.isFormField()) {
				fields.put(item.getFieldName(), new String(bytes, UTF8));
			} else {
				files.add(new Object[] { item.getFieldName(), item.getName(), bytes });
			}
		}
		return new Object[] { fields, files };
	}

	private static Answer answer(String code, Object info, String msg) {
		JSONObject json = new JSONObject();
		json.put("code", code);
		json.put("info", info);
		json.put("msg", msg);
		return new Answer(JSON_TYPE, json.toJSONString().getBytes(UTF8));
	}

	private static Answer ok(Object info) {
		return answer("0000", info, "ok");
	}

	private static Answer refuse(String msg) {
		return answer("0001", null, msg);
	}

	private static Answer notFound(String path) {
		Answer a = new Answer("text/plain;charset=UTF-8", ("no such path: " + path).getBytes(UTF8));
		a.status = 404;
		return a;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String md5(byte[] data) {
		return hex("MD5", data);
	}

	private static String sha256(byte[] data) {
		return hex("SHA-256", data);
	}

	private static String hex(String algorithm, byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(data);
			return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int len; (len = in.read(b)) > 0;) {
			out.write(b, 0, len);
		}
		return out.toByteArray();
	}
}
