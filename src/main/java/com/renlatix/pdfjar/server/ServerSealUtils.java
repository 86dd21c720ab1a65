/*
 * Client for a remote PDF seal service, kept as a lazily created singleton whose base url is set
 * by init. run reads the action field of a JSON request and routes it to a PdfAbt handler. genPdf,
 * del, check, checkPdfMessage and getAbs first check a local file path, then upload the file
 * through HttpUtilsCommon to a path under the base url; pretreatment, dataVerify and getRandom
 * post JSON instead. Replies are JSON strings built by JsonJacksonUtils or returned by the server,
 * and unexpected failures are wrapped in RenlatixServiceException. The down overloads copy local
 * files or streams to an output stream, or open a file for reading.
 */
package com.renlatix.pdfjar.server;

import com.renlatix.pdfjar.HttpUtilsCommon;
import com.renlatix.pdfjar.RenlatixServiceException;
import com.renlatix.pdfjar.gson.JacksonMap;
import com.renlatix.pdfjar.gson.JacksonUtils;
import com.renlatix.pdfjar.gson.JsonJacksonUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 合成服务客户端（单例）
 */
public class ServerSealUtils {

	/**
	 * Monitor taken by getInstance while it creates the singleton.
	 */
	private static final String SYNC = "SYNC";

	/**
	 * Declared volatile so that a thread seeing a non-null reference in the unlocked first check
	 * also sees a fully constructed object.
	 */
	private static volatile ServerSealUtils instance = null;// 构建单例对象
	
	/**
	 * Base address prepended to every endpoint path; it stays empty until init is called.
	 */
	private String url = "";

	public static ServerSealUtils getInstance() {
		// Double-checked locking: the unlocked check skips synchronization once the instance
		// exists. The second check inside the lock stops two threads that both saw null from each
		// building an instance.
		if (instance == null) {
			synchronized (SYNC) {
				if (instance == null) {
					instance = new ServerSealUtils();
				}
				return instance;
			}
		} else {
			return instance;
		}
	}
	
	public void init(String url) {
		// Writes to the singleton's field, so getInstance must have run first; the url is shared
		// by every caller.
		instance.url = url;
	}

	/**
	 * 下载
	 *
	 * @param file
	 * @param os
	 */
	public void down(File file, OutputStream os) {

		// Copies the file into os in 1 MiB chunks, then closes both the file and the caller's os
		// through the buffered wrapper. Read and write failures become UncheckedIOException, while
		// a failure closing the input is only printed.
		InputStream input = null;
		BufferedOutputStream out = null;

		try {
			input = new FileInputStream(file);
			out = new BufferedOutputStream(os);
			// 1024 * 1024 = 1,048,576 bytes per read.
			int size = 1024 * 1024;
			byte[] b = new byte[size];
			int len = 0;
			// read returns -1 at end of stream; because len must be positive, the loop also stops
			// on a zero-length read.
			while ((len = input.read(b, 0, size)) > 0) {
				out.write(b, 0, len);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					// Closing the buffered wrapper flushes the last partial buffer and closes os,
					// so os is unusable afterwards.
					out.close();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}

	}

	/**
	 * The same copy as the File overload, but reading from a caller-supplied stream, which is
	 * closed here along with os.
	 */
	public void down(InputStream input, OutputStream os) {

		BufferedOutputStream out = null;

		try {

			out = new BufferedOutputStream(os);
			int size = 1024 * 1024;
			byte[] b = new byte[size];
			int len = 0;
			while ((len = input.read(b, 0, size)) > 0) {
				out.write(b, 0, len);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}

	}

	/**
	 * 获取流
	 *
	 * @param path
	 */
	public InputStream down(String path) {

		// Opens the file for the caller to read and close. A missing or unreadable file prints the
		// trace and returns null.
		InputStream input = null;

		try {

			input = new FileInputStream(new File(path));

		} catch (IOException e) {
			e.printStackTrace();
		}
		return input;
	}

	/**
	 * 请求
	 *
	 * @param reqJson 请求参数
	 */
	public String run(String reqJson, PdfAbt pa) throws RenlatixServiceException {
		// Replies 0001 for an empty or unparsable request or a missing action, and 0098 for an
		// action outside the six listed. Otherwise it returns whatever the handler returns.
		if (reqJson == null || reqJson.length() == 0) {
			return JsonJacksonUtils.codeInfoParamEmpty();
		}

		// 获取方法
		JacksonMap jj = JacksonUtils.toMap(reqJson);
		if (jj == null) {
			return JsonJacksonUtils.codeInfoParamErr();
		}

		// getString turns a missing action into an empty string, which the length test below
		// catches.
		String action = jj.getString("action");

		if (action == null || action.length() == 0) {
			return JsonJacksonUtils.codeInfoParamErr();
		}

		// 处理方法
		switch (action) {
		// 新增
		case "add":
			return pa.add(reqJson);
		// 删除
		case "del":
			return pa.del(reqJson);
		// 验证
		case "check":
			return pa.check(reqJson);
			// 获取验签随机数
		case "getRandom":
			// getRandom takes no request body.
			return pa.getRandom();
		// 原文转换
		case "pretreatment":
			return pa.pretreatment(reqJson);
		// 原文验证
		case "dataVerify":
			return pa.dataVerify(reqJson);
		default:
			return JsonJacksonUtils.codeInfo0098("未知的方法");
		}

	}

	/**
	 * 盖章请求
	 *
	 * @param reqJson 请求参数
	 */
	public String genPdf(String reqJson) throws RenlatixServiceException {

		// Uploads the file at path to /renlatix/server/add with the seal field as a form value.
		// postUpDown is given savePath, which is path itself or tempPath when cover is "2". Every
		// exception raised here is wrapped in RenlatixServiceException.
		try {

			if (reqJson == null || reqJson.length() == 0) {
				return JsonJacksonUtils.codeInfoParamEmpty();
			}
			JacksonMap jj = JacksonUtils.toMap(reqJson);

			String path = jj.getString("path");
			// cover 为2时另存到tempPath
			String cover = jj.getString("cover");
			String tempPath = jj.getString("tempPath");

			if (path == null || path.length() == 0) {
				return JsonJacksonUtils.codeInfoParamErr();
			}

			File ff = new File(path);
			if (!ff.exists()) {
				return JsonJacksonUtils.codeInfo0001("文件路径不存在");
			}

			Map<String, String> map = new HashMap<String, String>();
			// getString converts a non-string seal value to its JSON text before it is sent.
			map.put("seal", jj.getString("seal"));

			List<String> list = new ArrayList<String>();
			list.add(path);
			// 保存路径
			String savePath = path;

			// Example: cover "2" with tempPath out/a.pdf creates the out directory if missing and
			// sets savePath to out/a.pdf. Any other cover value, including an absent one, keeps
			// savePath equal to path.
			if ("2".equals(cover)) {
				// 另起路径判断
				if (tempPath == null || tempPath.length() == 0) {
					return JsonJacksonUtils.codeInfo0001("临时路径不存在");
				}

				File file = new File(tempPath);
				// A bare file name has no parent, so nothing is created in that case.
				file = file.getParentFile();
				if (file != null && !file.exists()) {
					file.mkdirs();
				}

				savePath = tempPath;
			}

			String result = HttpUtilsCommon.postUpDown(url + "/renlatix/server/add", "application/msdownload;",
					map, list, savePath);

			// A non-null result is passed through as the reply; only null counts as success.
			if (result != null) {
				return result;
			}

			Map<String, String> info = new HashMap<String, String>();
			// Reports only the file name, e.g. out/a.pdf gives a.pdf.
			info.put("fileName", new File(savePath).getName());

			return JsonJacksonUtils.codeInfo0000(info);

		} catch (Exception e) {
			throw new RenlatixServiceException("请求合成接口异常:", e);
		}
	}

	/**
	 * 获取验签随机数
	 */
	public String getRandom() throws RenlatixServiceException {

		try {

			// Sends an empty JSON object as the body and returns the server's reply unchanged.
			return HttpUtilsCommon.postJson(url + "/renlatix/server/getRandom", "{}");

		} catch (Exception e) {
			throw new RenlatixServiceException("请求随机数异常:", e);
		}
	}

	/**
	 * 印章删除
	 *
	 * @param reqJson 请求参数
	 */
	private String delSeal(String reqJson) throws RenlatixServiceException {

		// The same flow as genPdf, but it sends the whole request JSON as the reqJson form field
		// to /renlatix/server/del. del uses it when delType is "2".
		try {

			if (reqJson == null || reqJson.length() == 0) {
				return JsonJacksonUtils.codeInfoParamEmpty();
			}
			JacksonMap jj = JacksonUtils.toMap(reqJson);

			String path = jj.getString("path");
			// cover 为2时另存到tempPath
			String cover = jj.getString("cover");
			String tempPath = jj.getString("tempPath");

			if (path == null || path.length() == 0) {
				return JsonJacksonUtils.codeInfoParamErr();
			}

			File ff = new File(path);
			if (!ff.exists()) {
				return JsonJacksonUtils.codeInfo0001("文件路径不存在");
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("reqJson", reqJson);

			List<String> list = new ArrayList<String>();
			list.add(path);
			// 保存路径
			String savePath = path;

			if ("2".equals(cover)) {
				// 另起路径判断
				if (tempPath == null || tempPath.length() == 0) {
					return JsonJacksonUtils.codeInfo0001("临时路径不存在");
				}

				File file = new File(tempPath);
				file = file.getParentFile();
				if (file != null && !file.exists()) {
					file.mkdirs();
				}

				savePath = tempPath;
			}

			String result = HttpUtilsCommon.postUpDown(url + "/renlatix/server/del", "application/msdownload;",
					map, list, savePath);

			if (result != null) {
				return result;
			}

			Map<String, String> info = new HashMap<String, String>();
			info.put("fileName", new File(savePath).getName());

			return JsonJacksonUtils.codeInfo0000(info);

		} catch (Exception e) {
			throw new RenlatixServiceException("请求删除接口异常:", e);
		}
	}

	/**
	 * 删除
	 *
	 * @param reqJson 请求参数
	 */
	private String oldDel(String reqJson) throws RenlatixServiceException {

		// The same flow as delSeal, but it posts to /renlatix/pdf/del. del uses it for any delType
		// other than "2", including a missing one.
		try {

			if (reqJson == null || reqJson.length() == 0) {
				return JsonJacksonUtils.codeInfoParamEmpty();
			}
			JacksonMap jj = JacksonUtils.toMap(reqJson);

			String path = jj.getString("path");
			// cover 为2时另存到tempPath
			String cover = jj.getString("cover");
			String tempPath = jj.getString("tempPath");

			if (path == null || path.length() == 0) {
				return JsonJacksonUtils.codeInfoParamErr();
			}

			File ff = new File(path);
			if (!ff.exists()) {
				return JsonJacksonUtils.codeInfo0001("文件路径不存在");
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("reqJson", reqJson);

			List<String> list = new ArrayList<String>();
			list.add(path);
			// 保存路径
			String savePath = path;

			if ("2".equals(cover)) {
				// 另起路径判断
				if (tempPath == null || tempPath.length() == 0) {
					return JsonJacksonUtils.codeInfo0001("临时路径不存在");
				}

				File file = new File(tempPath);
				file = file.getParentFile();
				if (file != null && !file.exists()) {
					file.mkdirs();
				}

				savePath = tempPath;
			}

			String result = HttpUtilsCommon.postUpDown(url + "/renlatix/pdf/del", "application/msdownload;",
					map, list, savePath);

			if (result != null) {
				return result;
			}

			Map<String, String> info = new HashMap<String, String>();
			info.put("fileName", new File(savePath).getName());

			return JsonJacksonUtils.codeInfo0000(info);

		} catch (Exception e) {
			throw new RenlatixServiceException("请求删除接口异常:", e);
		}
	}

	/**
	 * 删除
	 *
	 * @param reqJson 请求参数
	 */
	public String del(String reqJson) throws RenlatixServiceException {
		// Parses the request once to choose the handler; the chosen method parses it again.
		if (reqJson == null || reqJson.length() == 0) {
			return JsonJacksonUtils.codeInfoParamEmpty();
		}
		JacksonMap jj = JacksonUtils.toMap(reqJson);
		if (jj == null) {
			return JsonJacksonUtils.codeInfoParamErr();
		}
		String delType = jj.getString("delType");

		// 印章删除
		if ("2".equals(delType)) {
			return delSeal(reqJson);
		} else {
			return oldDel(reqJson);
		}

	}

	/**
	 * 验证
	 *
	 * @param reqJson 请求参数
	 */
	public String check(String reqJson) throws RenlatixServiceException {

		// Uploads the file at path to /renlatix/server/checkPdf with the data field and returns
		// the server reply. An empty request, an empty path or a nonexistent file is answered with
		// a 0001 reply before any request is sent.
		try {

			if (reqJson == null || reqJson.length() == 0) {
				return JsonJacksonUtils.codeInfoParamEmpty();
			}
			JacksonMap jj = JacksonUtils.toMap(reqJson);

			String path = jj.getString("path");
			String data = jj.getString("data");

			if (path == null || path.length() == 0) {
				return JsonJacksonUtils.codeInfoParamErr();
			}

			File ff = new File(path);
			if (!ff.exists()) {
				return JsonJacksonUtils.codeInfo0001("文件路径不存在");
			}

			Map<String, String> map = new HashMap<String, String>();
			// A missing data field is sent as an empty string.
			map.put("data", data);

			List<String> list = new ArrayList<String>();
			list.add(path);

			return HttpUtilsCommon.postUp(url + "/renlatix/server/checkPdf", map, list);

		} catch (Exception e) {
			throw new RenlatixServiceException("请求验证接口异常:", e);
		}
	}

	/**
	 * 验证
	 *
	 * @param reqJson 请求参数
	 */
	public String checkPdfMessage(String reqJson) throws RenlatixServiceException {

		// Like check, but it sends no form fields and posts only the file to
		// /renlatix/server/checkPdfMessage.
		try {

			if (reqJson == null || reqJson.length() == 0) {
				return JsonJacksonUtils.codeInfoParamEmpty();
			}
			JacksonMap jj = JacksonUtils.toMap(reqJson);

			String path = jj.getString("path");

			if (path == null || path.length() == 0) {
				return JsonJacksonUtils.codeInfoParamErr();
			}

			File ff = new File(path);
			if (!ff.exists()) {
				return JsonJacksonUtils.codeInfo0001("文件路径不存在");
			}

			Map<String, String> map = new HashMap<String, String>();

			List<String> list = new ArrayList<String>();
			list.add(path);

			return HttpUtilsCommon.postUp(url + "/renlatix/server/checkPdfMessage", map, list);

		} catch (Exception e) {
			throw new RenlatixServiceException("请求验证接口异常:", e);
		}
	}

	/**
	 * 验证
	 *
	 * @param is
	 */
	public String checkPdfMessage(InputStream is) throws RenlatixServiceException {

		try {

			// The three arrays are parallel: index 0 pairs field name file with the stream and the
			// upload name file.pdf. No local path check applies on this route.
			String[] fieldNames = { "file" };
			InputStream[] isList = { is };
			String[] fileNames = { "file.pdf" };

			Map<String, String> map = new HashMap<String, String>();

			return HttpUtilsCommon.postUp(url + "/renlatix/server/checkPdfMessage", map, fieldNames, isList,
					fileNames);

		} catch (Exception e) {
			throw new RenlatixServiceException("请求验证接口异常:", e);
		}
	}

	/**
	 * 获取摘要
	 *
	 * @param reqJson 请求参数
	 */
	public String getAbs(String reqJson) throws RenlatixServiceException {

		// Posts the file at path with no form fields to /renlatix/server/getAbs and returns the
		// reply. It uses the same 0001 checks as check.
		try {

			if (reqJson == null || reqJson.length() == 0) {
				return JsonJacksonUtils.codeInfoParamEmpty();
			}
			JacksonMap jj = JacksonUtils.toMap(reqJson);

			String path = jj.getString("path");

			if (path == null || path.length() == 0) {
				return JsonJacksonUtils.codeInfoParamErr();
			}

			File ff = new File(path);
			if (!ff.exists()) {
				return JsonJacksonUtils.codeInfo0001("文件路径不存在");
			}

			Map<String, String> map = new HashMap<String, String>();

			List<String> list = new ArrayList<String>();
			list.add(path);

			return HttpUtilsCommon.postUp(url + "/renlatix/server/getAbs", map, list);

		} catch (Exception e) {
			throw new RenlatixServiceException("请求验证接口异常:", e);
		}
	}

	/**
	 * 原文转换
	 *
	 * @param reqJson 请求参数
	 */
	public String pretreatment(String reqJson) throws RenlatixServiceException {
		// One-element array that postJson is given for the HTTP status. A failing call whose slot
		// holds 404 is answered with 0097 instead of an exception.
		int[] status = new int[1];
		try {
			// reqJson is forwarded without any emptiness check.
			return HttpUtilsCommon.postJson(url + "/renlatix/server/pretreatment", reqJson, status);

		} catch (Exception e) {
			if (status[0] == 404) {
				return JsonJacksonUtils.codeInfo0097();
			}
			throw new RenlatixServiceException("请求原文转换接口异常:", e);
		}
	}

	/**
	 * 原文验证
	 *
	 * @param reqJson 请求参数
	 */
	public String dataVerify(String reqJson) throws RenlatixServiceException {
		// The same 404-to-0097 handling as pretreatment, for /renlatix/server/dataVerify.
		int[] status = new int[1];
		try {

			return HttpUtilsCommon.postJson(url + "/renlatix/server/dataVerify", reqJson, status);

		} catch (Exception e) {
			if (status[0] == 404) {
				return JsonJacksonUtils.codeInfo0097();
			}
			throw new RenlatixServiceException("请求验证接口异常:", e);
		}

	}

	/**
	 * Demo: sets the base url, streams a local PDF to checkPdfMessage and prints the reply. The
	 * finally block closes the stream whether or not the request succeeds.
	 */
	public static void main(String[] args) {
		ServerSealUtils ssu = ServerSealUtils.getInstance();
		ssu.init("http://sealserver.example:5000");
		InputStream is = null;

		String path = "d:/quick2.pdf";

		Map<String, String> json = new HashMap<String, String>();
		json.put("path", path);

		try {
			is = new FileInputStream(new File(path));
			String result = ssu.checkPdfMessage(is);
			System.out.println(result);
		} catch (RenlatixServiceException e) {

			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
