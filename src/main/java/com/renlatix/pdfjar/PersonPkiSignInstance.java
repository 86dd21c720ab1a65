/*
 * Sends JSON POST requests whose parameters are vouched for by a signature from a remote PKI
 * service. One lazily created instance keeps the server base URL and the PKI host, port and
 * application name that init sets. post sorts the parameters with a timestamp, MD5-hashes the
 * joined "k=v" string and hands that hash to pkiSign. It then sends the parameters plus the
 * signature as one JSON string under "verify". If signing fails, post returns an error JSON and
 * does not call the server.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renlatix.WSBInterface;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

/**
 * 以pki签名做校验的接口请求
 */
public class PersonPkiSignInstance {

    private static final String SYNC = "SYNC";
    private static volatile PersonPkiSignInstance instance = null;

    private String baseUrl = "";//服务器地址
    private String pkiUrl = "";//pki地址
    private int pkiPort = 0;//pki端口
    private String pkiApp = "";//pki应用名

    public static PersonPkiSignInstance getInstance() {
        if (instance == null) {
            synchronized (SYNC) {
                if (instance == null) {
                    instance = new PersonPkiSignInstance();
                }
                return instance;
            }
        }
        return instance;
    }

    public void init(String baseUrl, String pkiUrl, int pkiPort, String pkiApp) {
        instance.baseUrl = baseUrl;
        instance.pkiUrl = pkiUrl;
        instance.pkiPort = pkiPort;
        instance.pkiApp = pkiApp;
    }

    /**
     * Returns null on success and puts the Base64 signature in str[0]; on failure it returns
     * "[0x<hex code>]<message>" from the service's last error, e.g. code 26 gives "[0x1a]...".
     * Each call builds a new WSBInterface.
     */
    private String pkiSign(String data, String[] str) {
        WSBInterface myobj = new WSBInterface(pkiUrl, pkiPort, pkiApp);
        boolean isBase64 = true;
        // The data is encoded as GBK before it is signed, so the verifier must hash the same
        // bytes.
        String strP7Sign = myobj.SOF_SignDataByP7(data.getBytes(Charset.forName("GBK")), isBase64);
        if (StringUtils.isEmpty(strP7Sign)) {
            return "[0x" + Long.toHexString(myobj.SOF_GetLastErrorCode()) + "]" + myobj.SOF_GetLastErrorString();
        } else {
            str[0] = strP7Sign;
            return null;
        }
    }

    public String post(String url, Map<String, String> map) throws RenlatixServiceException {
        Map<String, String> mm = new TreeMap<>();
        mm.put("reqTime", DateUtil.currentTimestamp2String("yyyyMMddHHmmss"));
        for (String s : map.keySet()) {
            mm.put(s, map.get(s) == null ? "" : map.get(s));
        }
        StringBuffer sb = new StringBuffer();
        for (String s : mm.keySet()) {
            sb.append(s).append("=").append(mm.get(s)).append("&");
        }
        // Drops the trailing "&"; reqTime is always present, so the buffer is never empty. Unlike
        // the appId variant, no key suffix is added.
        String s = sb.toString().substring(0, sb.toString().length() - 1);
        String md5 = MD5Util.MD5(s, "utf-8");
        String[] str = new String[1];
        String result = pkiSign(md5, str);
        if (result != null) {
            // A signing failure comes back as a normal result string, not as an exception.
            return JsonUtils.codeInfo0001(result);
        }
        // The signature covers every entry except itself.
        mm.put("md5WithP7", str[0]);//pki加密签名
        JSONObject jj = new JSONObject();
        // The map is serialized to a string and then nested, so the body is double-encoded:
        // {"verify":"{\"md5WithP7\":...,\"reqTime\":...}"}.
        jj.put("verify", JSON.toJSONString(mm));
        try {
            result = HttpUtilsCommon.postJson(baseUrl + url, jj.toJSONString());
        } catch (Exception e) {
            throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
        }
        return result;
    }
}
