package kd.taxc.tsate.msmessage.service.szyh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.msmessage.service.AbstractIscRequest;

/**
 * 税友云（cloudcc）接口请求：已知路径对应集成脚本编码，开关 ISC_SWITCH_SZYH 打开时走集成平台
 */
@SuppressWarnings(value = "unchecked")
public class SzyhRequest extends AbstractIscRequest {

    private static final Log logger = LogFactory.getLog(SzyhRequest.class);

    private static final int TIME_OUT = 60000;

    private static SzyhRequest req = new SzyhRequest();

    private static Map<String, String> pathToCodeMap = new HashMap<>(8);

    static {
        // 组织同步
        pathToCodeMap.put("/servyou/orgService/orgInit", "script_szyh_orginit");
        // 申报事项数据查询
        pathToCodeMap.put("/servyou/declareService/declareDataQuery", "script_szyh_declaredataquery");
        // 申报事项截图文件查询
        pathToCodeMap.put("/servyou/declareService/declareFileQuery", "script_szyh_declarefilequery");
    }

    @Override
    protected String name() {
        return ResManager.loadKDString("税友云", "SzyhRequest_0", "taxc-tsate-mservice", new Object[0]);
    }

    @Override
    protected boolean getIscSwitch() {
        return querySwitch("ISC_SWITCH_SZYH");
    }

    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        String apiCode = null;
        try {
            apiCode = pathToCodeMap.get(new URL(url).getPath());
        } catch (MalformedURLException e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        if (apiCode == null) {
            logger.error("未正确获取到集成云apicode：" + url);
        }
        return apiCode;
    }

    public static String doPost(String url, Map<String, String> headers, String body) {
        Object data = req.post(url, headers, body);
        return data == null ? null : data.toString();
    }

    public static String doPost(String url, Map<String, String> headers, Map<String, Object> params) {
        Object data = req.post(url, headers, params);
        return data == null ? null : data.toString();
    }

    /**
     * 以 JSON 提交参数并返回响应的原始字节（用于文件下载）
     */
    public static byte[] doPostForBytes(String url, Map<String, String> headers, Map<String, Object> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return new byte[0];
            }
            try (InputStream is = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                return bos.toByteArray();
            }
        } catch (IOException e) {
            logger.error("税友云文件请求失败：" + url + " " + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
