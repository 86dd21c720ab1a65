/*
 * Sends HTTP requests through one lazily built, pooled Apache HttpClient and returns the reply as
 * text, raw bytes or a saved file. Each public method builds its request with its own timeouts,
 * gets the shared client from getHttpClient(), executes the request and checks the status. A 200
 * status yields the body. Any other status throws an Exception whose message is only the numeric
 * code. The byte and file variants compare the response Content-Type with a type the caller gives,
 * to decide between returning text and handing back raw content, and they pass the extra results
 * back through one-element arrays.
 */
package com.renlatix.pdfjar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Static-only helper. Every request method goes through the client in hcb, so the pool limits
 * below are shared by all callers of this class.
 */
public class HttpUtilsCommon {
    /**
     * Connection pool, created once inside getHttpClient. When it is non-null, hcb has been built
     * in the same locked block.
     */
    private  static PoolingHttpClientConnectionManager phccm;
    /**
     * Shared client, set together with phccm and returned by getHttpClient.
     */
    private  static CloseableHttpClient hcb;
    /**
     * Cap on open connections across the whole pool, applied with setMaxTotal.
     */
    private static int max = 150;
    /**
     * Cap per route, meaning per target host. With 150 in total and 50 per route, three hosts can
     * each reach their own limit before the total cap starts to bind.
     */
    private static int route = 50;
    /**
     * Number of seconds a pooled connection may sit idle before the background evictor closes it.
     */
    private static long timeOut = 30L;

    /**
     * Lazy initialization. The whole check-and-build runs under a lock on the class, so concurrent
     * first calls build only one pool and one client. Later calls take the lock, find phccm set,
     * and skip straight to returning hcb.
     */
    private static CloseableHttpClient getHttpClient(){
        synchronized (HttpUtilsCommon.class) {
            if (phccm == null) {
                //定义连接管理器
                //定义https连接
                SSLContext ctx = null;
                SSLConnectionSocketFactory socketFactory = null;
                try {
                    // TLS context that the https socket factory below uses to create its sockets.
                    ctx = SSLContext.getInstance("TLS");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                X509TrustManager tm = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {

                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(javax.security.cert.X509Certificate[] x509Certificates, String s) throws CertificateException {

                    }

                    public void checkServerTrusted(javax.security.cert.X509Certificate[] x509Certificates, String s) throws CertificateException {

                    }
                };
                try {
                    // Passing null key managers, trust managers and random source makes the JDK
                    // use its installed defaults for all three.
                    ctx.init(null, null, null);
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
                // Cookie spec that skips cookie validation
                Registry<CookieSpecProvider> reg = RegistryBuilder.<CookieSpecProvider>create().register("mySpec", new CookieSpecProvider() {
                    @Override
                    public CookieSpec create(HttpContext context) {
                        return new BrowserCompatSpec() {
                            @Override
                            public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {
                            }
                        };
                    }
                }).build();

                //设置协议http和https对应的处理socket链接工厂的对象
                socketFactory = new SSLConnectionSocketFactory(ctx, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
                // Maps each URL scheme to its socket factory. Only http and https are registered,
                // so a URL with any other scheme has no factory here.
                Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().
                        register("http", PlainConnectionSocketFactory.INSTANCE).
                        register("https", socketFactory).build();
                // The pool is built on this registry, so https connections go through the TLS
                // factory and its default hostname verifier.
                phccm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
                //设置连接池最大连接数
                phccm.setMaxTotal(max);
                //MaxPerRoute是对maxtotal的细分，每个主机的最大并发数，route是指域名
                phccm.setDefaultMaxPerRoute(route);


                // The client uses the shared pool and the cookie registry. The two evict options
                // start a background thread that closes expired connections and any that have been
                // idle longer than timeOut seconds.
                hcb = HttpClients.custom().
                        setDefaultCookieSpecRegistry(reg).
                        setConnectionManager(phccm)
                        .evictExpiredConnections()
                        .evictIdleConnections(timeOut, TimeUnit.SECONDS)
                        .build();
            }
        }
        // This read happens after the synchronized block, so the values seen are the ones written
        // by whichever thread built the client while holding the lock.
        return hcb;
    }

    /**
     * Posts the json text encoded as UTF-8 with type application/json. It waits up to 2 s for a
     * pooled connection, 5 s to connect and 50 s between reads. The body is read fully before the
     * status is checked, so a non-200 body is read and then discarded, and the Exception carries
     * only the code, for example "500".
     */
    public static String postJson(String url, String json) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(50000).build();
        post.setConfig(requestConfig);
        StringEntity myEntity = new StringEntity(json, "UTF-8");
        myEntity.setContentType("application/json");
        post.setEntity(myEntity);
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * Same as the two-argument form, but on a non-200 status it also writes the code into
     * status[0] before throwing. status must have at least one element, or the write itself
     * throws. On success status[0] is left unchanged, so the caller should not read it as a
     * success code.
     */
    public static String postJson(String url, String json, int[] status) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(50000).build();
        post.setConfig(requestConfig);
        StringEntity myEntity = new StringEntity(json, "UTF-8");
        myEntity.setContentType("application/json");
        post.setEntity(myEntity);
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        status[0] = response.getStatusLine().getStatusCode();
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * timeout replaces the fixed 50000 as the socket read timeout, in milliseconds as
     * RequestConfig expects. For example, 120000 allows two minutes between packets. The 2 s pool
     * wait and 5 s connect limit stay the same.
     */
    public static String postJson(String url, String json, int timeout) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(timeout).build();
        post.setConfig(requestConfig);
        StringEntity myEntity = new StringEntity(json, "UTF-8");
        myEntity.setContentType("application/json");
        post.setEntity(myEntity);
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * Adds one request header per headMap entry; a null headMap sends no extra headers. The map is
     * walked through its keySet, so headers go out in that map's iteration order.
     */
    public static String postJson(String url, String json, Map<String, String> headMap) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(50000).build();
        post.setConfig(requestConfig);
        StringEntity myEntity = new StringEntity(json, "UTF-8");
        myEntity.setContentType("application/json");
        post.setEntity(myEntity);
        if(headMap != null){
            for(String key:headMap.keySet()){
                post.addHeader(key,headMap.get(key));
            }
        }
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * Sends map as an application/x-www-form-urlencoded body in UTF-8. A null map sends an empty
     * form. Fields follow the map's keySet order, so a LinkedHashMap keeps insertion order.
     */
    public static String postForm(String url, Map<String, String> map) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(50000).build();
        post.setConfig(requestConfig);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (map != null) {
            for (String key : map.keySet()) {
                list.add(new BasicNameValuePair(key, map.get(key)));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * On a 200 reply, if the Content-Type header equals contentType exactly, the raw bytes go into
     * out[0] and null is returned. Otherwise the body is decoded as UTF-8 and returned. Because
     * the test is exact equality, "application/pdf" does not match
     * "application/pdf;charset=UTF-8". A null return therefore means the bytes are in out[0].
     */
    public static String postFormOnByte(String url, Map<String, String> map, String contentType, byte[][] out) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(50000).build();
        post.setConfig(requestConfig);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (map != null) {
            for (String key : map.keySet()) {
                list.add(new BasicNameValuePair(key, map.get(key)));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        byte[] responContent = EntityUtils.toByteArray(entity);
        if (response.getStatusLine().getStatusCode() == 200) {
            String typeValue = response.getFirstHeader("Content-Type").getValue();
            if (typeValue.equals(contentType)) {
                out[0] = responContent;
                return null;
            } else {
                return new String(responContent, "UTF-8");
            }
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * JSON-with-headers version of the byte download. The match uses contains, so contentType
     * "application/pdf" matches "application/pdf; charset=UTF-8". A reply with no Content-Type
     * header falls to the text branch. A null return means out[0] holds the raw body.
     */
    public static String postJsonOnByte(String url, String json, Map<String, String> headMap, String contentType, byte[][] out) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(50000).build();
        post.setConfig(requestConfig);
        StringEntity myEntity = new StringEntity(json, "UTF-8");
        myEntity.setContentType("application/json");
        post.setEntity(myEntity);
        if(headMap != null){
            for(String key:headMap.keySet()){
                post.addHeader(key,headMap.get(key));
            }
        }
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        byte[] responContent = EntityUtils.toByteArray(entity);
        if (response.getStatusLine().getStatusCode() == 200) {
            Header typeHeader = response.getFirstHeader("Content-Type");
            String typeValue = typeHeader == null ? null : typeHeader.getValue();
            if (typeValue != null && typeValue.contains(contentType)) {
                out[0] = responContent;
                return null;
            } else {
                return new String(responContent, "UTF-8");
            }
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * Same as the previous overload, but when the bytes are handed back it also stores the
     * Content-Disposition header value in cd[0]. This lets the caller read, for example, a
     * filename parameter the server sent.
     */
    public static String postJsonOnByte(String url, String json, Map<String, String> headMap, String contentType, byte[][] out, String[] cd) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(50000).build();
        post.setConfig(requestConfig);
        StringEntity myEntity = new StringEntity(json, "UTF-8");
        myEntity.setContentType("application/json");
        post.setEntity(myEntity);
        if(headMap != null){
            for(String key:headMap.keySet()){
                post.addHeader(key,headMap.get(key));
            }
        }
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        byte[] responContent = EntityUtils.toByteArray(entity);
        if (response.getStatusLine().getStatusCode() == 200) {
            Header typeHeader = response.getFirstHeader("Content-Type");
            String typeValue = typeHeader == null ? null : typeHeader.getValue();
            if (typeValue != null && typeValue.contains(contentType)) {
                out[0] = responContent;
                // If the reply has no Content-Disposition header, getFirstHeader returns null and
                // the getValue call throws. That exception is caught and printed here, so the
                // bytes are still returned and cd[0] keeps its earlier value.
                try {
                    cd[0] = response.getFirstHeader("Content-Disposition").getValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            } else {
                return new String(responContent, "UTF-8");
            }
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    //上传文件和参数，并下载返回的文件：第五个参数为需要保存的路径
    public static String postUpDown(String url, String contentType, Map<String, String> map, List<String> fileList, String savePath) throws Exception {
        // Uploads files and fields as one multipart request with an 80 s read timeout. When the
        // reply type starts with contentType, the body is streamed to savePath. Because the check
        // is indexOf == 0, "application/zip" matches "application/zip; name=a" but not
        // "x-application/zip". The method returns null after saving, the fixed error text if the
        // copy fails, or the body decoded as UTF-8 for any other type.
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(80000).build();
        post.setConfig(requestConfig);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.RFC6532);//设置编码
        builder.setCharset(Charset.forName("UTF-8"));
        if (fileList != null) {
            for (String filePath : fileList) {
                // The part name is the bare file name taken from the path, so "/tmp/a.pdf" becomes
                // part "a.pdf". Two paths that share a file name produce two parts with the same
                // name.
                File ff = new File(filePath);
                FileBody fb = new FileBody(ff);
                builder.addPart(ff.getName(), fb);
            }
        }
        if (map != null) {
            for (String key : map.keySet()) {
                StringBody sb = new StringBody(map.get(key), ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8"));//字符串参数按UTF-8编码
                builder.addPart(key, sb);
            }
        }
        HttpEntity et = builder.build();
        post.setEntity(et);
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        // Unlike the other methods, the body is not read before the status check. This lets the
        // save branch copy straight from the stream without holding the whole reply in memory.
        if (response.getStatusLine().getStatusCode() == 200) {
            Header typeHeader = response.getFirstHeader("Content-Type");
            String typeValue = typeHeader == null ? null : typeHeader.getValue();
            if (typeValue != null && typeValue.indexOf(contentType) == 0) {

                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = entity.getContent();
                    fos = new FileOutputStream(savePath);
                    // 1024 * 1024 * 5 gives a buffer of 5,242,880 bytes per read. The loop ends
                    // when read returns -1 at end of stream.
                    byte by[] = new byte[1024 * 1024 * 5];
                    int len = 0;
                    while ((len = is.read(by)) > 0) {
                        fos.write(by, 0, len);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // The finally block below still runs before this text is returned, closing
                    // whichever of the two streams were opened.
                    return "下载文件异常";
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Makes sure the entity is fully consumed, so the underlying connection can go
                // back to the pool.
                EntityUtils.consume(entity);
                return null;
            } else {
                byte[] responContent = EntityUtils.toByteArray(entity);
                return new String(responContent, "UTF-8");
            }
        } else {
            // Drains the error body so the connection can be reused, then throws with only the
            // status code as the message.
            EntityUtils.consume(entity);
            throw new Exception(response.getStatusLine().getStatusCode() + "");
        }
    }

    /**
     * Multipart upload with an 80 s read timeout. Each file part is named after its bare file
     * name, and each map entry becomes a UTF-8 text part. A null list or map is simply skipped.
     * Returns the UTF-8 body on 200.
     */
    public static String postUp(String url, Map<String, String> map, List<String> fileList) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(80000).build();
        post.setConfig(requestConfig);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.RFC6532);//设置编码
        builder.setCharset(Charset.forName("UTF-8"));


        if (fileList != null) {
            for (String filePath : fileList) {
                File ff = new File(filePath);
                FileBody fb = new FileBody(ff);
                builder.addPart(ff.getName(), fb);
            }
        }
        if (map != null) {
            for (String key : map.keySet()) {
                StringBody sb = new StringBody(map.get(key), ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8"));//字符串参数按UTF-8编码
                builder.addPart(key, sb);
            }
        }

        HttpEntity et = builder.build();


        post.setEntity(et);
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }


    /**
     * Stream-based upload driven by three parallel arrays. Index i sends fileList[i] as
     * application/octet-stream, under part name fileCs[i] and file name fileNameList[i]. fileCs
     * and fileNameList must be at least as long as fileList, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String postUp(String url, Map<String, String> map, String[] fileCs,InputStream[] fileList,String[] fileNameList) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(80000).build();
        post.setConfig(requestConfig);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.RFC6532);//设置编码
        builder.setCharset(Charset.forName("UTF-8"));


        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                InputStreamBody inputStreamBody = new InputStreamBody(fileList[i], ContentType.APPLICATION_OCTET_STREAM, fileNameList[i]);

                builder.addPart(fileCs[i], inputStreamBody);
            }
        }
        if (map != null) {
            for (String key : map.keySet()) {
                StringBody sb = new StringBody(map.get(key), ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8"));//字符串参数按UTF-8编码
                builder.addPart(key, sb);
            }
        }

        HttpEntity et = builder.build();


        post.setEntity(et);
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }


    /**
     * The part name for fileList.get(i) comes from fileCsList.get(i), so part names can differ
     * from the file names. fileCsList must have at least as many entries as fileList, or get
     * throws IndexOutOfBoundsException.
     */
    public static String postUp(String url, Map<String, String> map, List<String> fileList, List<String> fileCsList) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(80000).build();
        post.setConfig(requestConfig);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.RFC6532);//设置编码
        builder.setCharset(Charset.forName("UTF-8"));


        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                File ff = new File(fileList.get(i));
                FileBody fb = new FileBody(ff);
                builder.addPart(fileCsList.get(i), fb);
            }
        }
        if (map != null) {
            for (String key : map.keySet()) {
                StringBody sb = new StringBody(map.get(key), ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8"));//字符串参数按UTF-8编码
                builder.addPart(key, sb);
            }
        }

        HttpEntity et = builder.build();


        post.setEntity(et);
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * Same pairing of paths with part names as the previous overload, plus one request header per
     * headMap entry. A null headMap adds no headers.
     */
    public static String postUpWithHead(String url, Map<String, String> map, List<String> fileList, List<String> fileCsList,Map<String,String> headMap) throws Exception {
        HttpPost post = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(80000).build();
        post.setConfig(requestConfig);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.RFC6532);//设置编码
        builder.setCharset(Charset.forName("UTF-8"));


        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                File ff = new File(fileList.get(i));
                FileBody fb = new FileBody(ff);
                builder.addPart(fileCsList.get(i), fb);
            }
        }
        if (map != null) {
            for (String key : map.keySet()) {
                StringBody sb = new StringBody(map.get(key), ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8"));//字符串参数按UTF-8编码
                builder.addPart(key, sb);
            }
        }

        HttpEntity et = builder.build();


        post.setEntity(et);
        if(headMap != null){
            for(String key:headMap.keySet()){
                post.addHeader(key,headMap.get(key));
            }
        }
        CloseableHttpResponse response = getHttpClient().execute(post);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }
    /**
     * Plain GET using the same 2 s, 5 s and 50 s limits as postJson. Returns the body decoded as
     * UTF-8 on 200 and otherwise throws with the status code.
     */
    public static String get(String url) throws Exception{
        HttpGet get = new HttpGet(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(5000).setSocketTimeout(50000).build();
        get.setConfig(requestConfig);
        CloseableHttpResponse response = getHttpClient().execute(get);
        HttpEntity entity = response.getEntity();
        String responContent = EntityUtils.toString(entity, "utf-8");
        if (response.getStatusLine().getStatusCode() == 200) {
            return responContent;
        }
        throw new Exception(response.getStatusLine().getStatusCode() + "");
    }

    /**
     * Manual run that posts "{}" to a fixed endpoint three times through the shared client and
     * prints only the last body. A non-200 reply ends in the catch, which prints the stack trace
     * with the status code as the message.
     */
    public static void main(String[] args) {
        String url = "https://aip.baidubce.com/rest/2.0/face/v1/faceliveness/verify";
        try {
            String ss = HttpUtilsCommon.postJson(url, "{}");
            ss = HttpUtilsCommon.postJson(url, "{}");
            ss = HttpUtilsCommon.postJson(url, "{}");
            System.out.println(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
