/*
 * Sends JSON POST requests signed with MD5 over sorted parameters and a shared secret. One lazily
 * created instance keeps the base URL, appId and secret that init sets. post adds appId and a
 * timestamp to the caller's parameters, joins them in key order, appends the secret, hashes the
 * result and sends the parameters together with that sign. init writes through the static
 * instance, so getInstance must have created it first.
 */
package com.renlatix.pdfjar;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 以appId和密钥做md5签名的接口请求
 */
public class PersonAppIdInstance {

    private static final String SYNC = "SYNC";
    /**
     * volatile makes double-checked locking publish a fully built instance to other threads.
     */
    private static volatile PersonAppIdInstance instance = null;

    private String baseUrl = "";//服务器地址
    private String appId = "";//服务器appId
    private String secret = "";//服务器的密钥

    public static PersonAppIdInstance getInstance() {
        if (instance == null) {
            synchronized (SYNC) {
                if (instance == null) {
                    instance = new PersonAppIdInstance();
                }
                return instance;
            }
        }
        return instance;
    }

    public void init(String baseUrl, String appId, String secret) {
        instance.baseUrl = baseUrl;
        instance.appId = appId;
        instance.secret = secret;
    }

    public String post(String url, Map<String, String> map) throws RenlatixServiceException {
        // TreeMap sorts the keys so the server can rebuild the same signing string, e.g. {b=2,
        // a=1} gives "a=1&appId=..&b=2&reqTime=..&key=secret"; caller keys named appId or reqTime
        // replace the values set here.
        Map<String, String> mm = new TreeMap<>();
        mm.put("appId", appId);
        mm.put("reqTime", DateUtil.currentTimestamp2String("yyyyMMddHHmmss"));
        for (String s : map.keySet()) {
            // Null values become "" so the string that is signed and the body that is sent carry
            // the same value.
            mm.put(s, map.get(s) == null ? "" : map.get(s));
        }
        StringBuffer sb = new StringBuffer();
        for (String s : mm.keySet()) {
            sb.append(s).append("=").append(mm.get(s)).append("&");
        }
        sb.append("key=").append(secret);//签名串加上secret
        String sign = MD5Util.MD5(sb.toString(), "utf-8");
        // sign is added only after hashing, so it never signs itself; the secret goes into the
        // hash but is never sent.
        mm.put("sign", sign);
        Map<String, String> headMap = new HashMap<>();
        headMap.put("checkType", "1");//这里校验方式为md5
        String result = null;
        try {
            result = HttpUtilsCommon.postJson(baseUrl + url, JSON.toJSONString(mm), headMap);
        } catch (Exception e) {
            throw new RenlatixServiceException("请求" + url + "接口服务异常：", e);
        }
        return result;
    }
}
