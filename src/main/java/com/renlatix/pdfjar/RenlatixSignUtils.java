/*
 * Client for a remote seal service. It uploads PDFs to add or remove seals, reads seal details and
 * counts, verifies signed data, checks removed HTML seals, and streams a local file to an output
 * stream. The base URL is fixed by the first getInstance call. File methods post the file through
 * HttpUtilsCommon upload helpers, and the verify and check methods post a JSON body. For the
 * map-filling methods, a "0000" code copies the info fields into the caller's map and returns
 * null, any other code returns msg, and every other failure is wrapped in
 * RenlatixServiceException.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 印控服务客户端
 */
public class RenlatixSignUtils {

    private static final String SYNC = "SYNC";
    private static volatile RenlatixSignUtils instance = null;

    /**
     * Base address; each method appends its endpoint path to it.
     */
    private String url = "";

    public static RenlatixSignUtils getInstance(String url) {
        if (instance == null) {
            synchronized (SYNC) {
                if (instance == null) {
                    // Built in a local and published only after url is set, so a thread reading
                    // the volatile field never sees an empty url.
                    RenlatixSignUtils created = new RenlatixSignUtils();
                    created.url = url;
                    instance = created;
                }
                return instance;
            }
        }
        return instance;
    }

    /**
     * 文件输出流下载
     *
     * @param file 要下载的文件
     * @param os   输出流
     */
    public void down(File file, OutputStream os) {
        // Copies in 1 MiB chunks; closing the buffered wrapper flushes it and also closes the
        // caller's os, so the stream cannot be used after this returns.
        InputStream input = null;
        BufferedOutputStream out = null;
        try {
            input = new FileInputStream(file);
            out = new BufferedOutputStream(os);
            byte[] b = new byte[1048576];
            int len = 0;
            // read returns -1 at end of file, which ends the loop.
            while ((len = input.read(b, 0, b.length)) > 0) {
                out.write(b, 0, len);
            }
        } catch (IOException e) {
            // Copy errors are rethrown unchecked; a failed close of the input is only printed,
            // while a failed close of the output is rethrown.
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
                } catch (IOException e1) {
                    throw new UncheckedIOException(e1);
                }
            }
        }
    }

    /**
     * 生成pdf签名对象
     *
     * @param reqJson 请求参数，pdf存储的路径，印章
     * @return 服务相应的信息
     * @throws RenlatixServiceException 请求接口服务异常
     */
    public String genPdf(String reqJson) throws RenlatixServiceException {
        try {
            // Input problems are reported as returned error JSON, not thrown, checked in order:
            // empty request, missing path, file not found.
            if (reqJson == null || reqJson.length() == 0) {//请求参数不能为空
                return JsonUtils.codeInfoParamEmpty();
            }
            // Malformed JSON throws here and is wrapped by the catch below.
            JSONObject jj = JSON.parseObject(reqJson);
            String path = jj.getString("path");
            if (path == null || path.length() == 0) {//文件路径不能为空
                return JsonUtils.codeInfoParamErr();
            }
            File ff = new File(path);
            if (!ff.exists()) {//文件路径不存在
                return JsonUtils.codeInfo0001("文件路径不存在");
            }
            Map<String, String> map = new HashMap<>();
            // Only the seal field is forwarded; if it is absent, the form value is null.
            map.put("seal", jj.getString("seal"));
            List<String> list = new ArrayList<>();
            list.add(path);
            String result = HttpUtilsCommon.postUpDown(url + "/renlatix/pdf/add", "application/msdownload;", map, list, path);
            // A null result from postUpDown counts as success and becomes the standard success
            // JSON; any other string is passed back unchanged.
            if (result != null) {
                return result;
            }
            return JsonUtils.codeInfoSucc();
        } catch (Exception e) {
            throw new RenlatixServiceException("请求合成接口异常:", e);
        }
    }

    /**
     * 删除pdf签名
     *
     * @param reqJson 请求参数，包含pdf存储的路径
     * @return 服务相应的信息
     * @throws RenlatixServiceException 请求接口服务异常
     */
    public String delSeal(String reqJson) throws RenlatixServiceException {
        try {
            if (reqJson == null || reqJson.length() == 0) {//请求参数不能为空
                return JsonUtils.codeInfoParamEmpty();
            }
            JSONObject jj = JSON.parseObject(reqJson);
            String path = jj.getString("path");
            if (path == null || path.length() == 0) {//文件路径不能为空
                return JsonUtils.codeInfoParamErr();
            }
            File ff = new File(path);
            if (!ff.exists()) {//文件路径不存在
                return JsonUtils.codeInfo0001("文件路径不存在");
            }
            Map<String, String> map = new HashMap<>();
            // The whole request JSON is forwarded as one form field, unlike genPdf, which forwards
            // only seal.
            map.put("reqJson", reqJson);
            List<String> list = new ArrayList<>();
            list.add(path);
            String result = HttpUtilsCommon.postUpDown(url + "/renlatix/pdf/del", "application/msdownload;", map, list, path);
            if (result != null) {
                return result;
            }
            return JsonUtils.codeInfoSucc();
        } catch (Exception e) {
            throw new RenlatixServiceException("请求删除接口异常:", e);
        }
    }

    /**
     * 电子签名验签接口
     *
     * @param data 签名后的数据转的二进制（比如这是文件输入流转二进制）
     * @param cert base64编码的签名证书
     * @param sign base64编码的签名值
     * @param mm   返回字段的值
     * @return 成功返回null，失败返回错误信息
     * @throws RenlatixServiceException 请求接口服务异常
     */
    public String verifySignedData(byte[] data, String cert, String sign, Map<String, String> mm) throws RenlatixServiceException {
        JSONObject json = new JSONObject();
        try {
            // utf-8 is a charset every JVM must support, so this catch is not reached in practice.
            json.put("data", new String(data, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();//转码失败
        }
        json.put("cert", cert);
        json.put("sign", sign);
        try {
            // Any failure in the call, in parsing the reply or in reading info is wrapped by the
            // catch below.
            String result = HttpUtilsCommon.postJson(url + "/renlatix/data/signCheck", json.toJSONString());
            JSONObject jj = JSON.parseObject(result);
            if ("0000".equals(jj.getString("code"))) {//返回的请求成功
                for (Map.Entry<String, Object> entry : jj.getJSONObject("info").entrySet()) {
                    // Null values are stored as ""; keys already in mm are overwritten.
                    mm.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
                }
                return null;
            } else {//返回code不为0000返回失败
                return jj.getString("msg");
            }
        } catch (Exception e) {
            throw new RenlatixServiceException("请求验签接口异常:", e);
        }
    }

    /**
     * 删除html签名验证
     *
     * @param seal 生成印章返回的实体
     * @param sign 删除印章返回的实体
     * @return 成功返回null，失败返回错误信息
     * @throws RenlatixServiceException 接口请求异常
     */
    public String delHtmlCheck(String seal, String sign) throws RenlatixServiceException {
        // Parsing happens outside the try, so bad seal or sign text surfaces as fastjson's own
        // runtime exception, not RenlatixServiceException.
        JSONObject sealJson = JSON.parseObject(seal);
        JSONObject signJson = JSON.parseObject(sign);
        // The seal field from the seal reply is copied into the sign reply, and the merged object
        // is the request body.
        signJson.put("seal", sealJson.getString("seal"));
        try {
            String result = HttpUtilsCommon.postJson(url + "/renlatix/data/htmlCheck", signJson.toJSONString());
            JSONObject jj = JSON.parseObject(result);
            if ("0000".equals(jj.getString("code"))) {//返回的请求成功
                return null;
            } else {//返回code不为0000返回失败
                return jj.getString("msg");
            }
        } catch (Exception e) {
            throw new RenlatixServiceException("请求删除验证html签章接口异常:", e);
        }
    }

    /**
     * 获取pdf印章信息
     *
     * @param path pdf上传路径
     * @param mm   返回数据字段集合
     * @return 成功返回null，失败返回错误信息
     * @throws RenlatixServiceException 请求接口服务异常
     */
    public String getSealsMessage(String path, Map<String, String> mm) throws RenlatixServiceException {
        try {
            // No existence check is made here, and this error is returned as JSON through the same
            // String that otherwise carries msg, so callers get either form.
            if (path == null || path.length() == 0) {//文件路径不能为空
                return JsonUtils.codeInfoParamErr();
            }
            Map<String, String> map = new HashMap<>();
            // The form map is empty; only the file is uploaded.
            List<String> list = new ArrayList<>();
            list.add(path);
            String result = HttpUtilsCommon.postUp(url + "/renlatix/pdf/getSealsMessage", map, list);
            JSONObject jj = JSON.parseObject(result);
            if ("0000".equals(jj.getString("code"))) {//返回的请求成功
                for (Map.Entry<String, Object> entry : jj.getJSONObject("info").entrySet()) {
                    mm.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
                }
                return null;
            } else {//返回code不为0000返回失败
                return jj.getString("msg");
            }
        } catch (Exception e) {
            throw new RenlatixServiceException("请求获取pdf印章信息接口异常:", e);
        }
    }

    /**
     * 获取pdf印章数量
     *
     * @param path pdf上传路径
     * @param mm   返回数据字段集合
     * @return 成功返回null，失败返回错误信息
     * @throws RenlatixServiceException 请求接口服务异常
     */
    public String getSealNum(String path, Map<String, String> mm) throws RenlatixServiceException {
        try {
            if (path == null || path.length() == 0) {//文件路径不能为空
                return JsonUtils.codeInfoParamErr();
            }
            Map<String, String> map = new HashMap<>();
            List<String> list = new ArrayList<>();
            list.add(path);
            // Same flow as getSealsMessage against the count endpoint; the count arrives as info
            // fields in mm.
            String result = HttpUtilsCommon.postUp(url + "/renlatix/pdf/getSealNum", map, list);
            JSONObject jj = JSON.parseObject(result);
            if ("0000".equals(jj.getString("code"))) {//返回的请求成功
                for (Map.Entry<String, Object> entry : jj.getJSONObject("info").entrySet()) {
                    mm.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
                }
                return null;
            } else {//返回code不为0000返回失败
                return jj.getString("msg");
            }
        } catch (Exception e) {
            throw new RenlatixServiceException("请求获取pdf印章信息接口异常:", e);
        }
    }

    public static void main(String[] args) {
    }

}
