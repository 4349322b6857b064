/*
 * Sends JSON requests to the remote API through one shared AggOpenAPI client and returns the raw
 * JSONObject response, which subclasses pass on to their own parsing. getAPI rebuilds the static
 * client whenever the host, key or secret in QxyCfgHelper's config differ from the client's own.
 * When mock mode is on, req answers from a mock lookup by path before any network call is made.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ttk.agg.openapi.sdk.AggOpenAPI;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.mock.api.QxyApiPathMock;
import kd.taxc.tsate.common.util.RsaCryptTools;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyCfgHelper;

public class QxyBaseApi {
    private static final Log logger = LogFactory.getLog(QxyBaseApi.class);
    /**
     * Starts with placeholder credentials, so the first getAPI call replaces it unless the
     * configuration holds exactly these values.
     */
    protected static AggOpenAPI aggOpenAPI = new AggOpenAPI("t", "t", "t");

    public static AggOpenAPI getAPI() {
        QxyConfig cfg = QxyCfgHelper.getConfig();
        String host = aggOpenAPI.getApiHost();
        String key = aggOpenAPI.getAppKey();
        String secret = aggOpenAPI.getAppSecret();
        // A null config value never equals the client's value, so it forces a rebuild.
        if (host.equals(cfg.getApiHost())&& key.equals(cfg.getAppKey())&&secret.equals(cfg.getAppSecret())){
            return aggOpenAPI;
        }
        aggOpenAPI = new AggOpenAPI(cfg.getApiHost(), cfg.getAppKey(), cfg.getAppSecret());
        return aggOpenAPI;
    }

    protected static JSONObject req(String path, String jsonParam) {
        logger.info("{} 请求参数：{}", path, jsonParam);
        JSONObject rep = null;
        boolean mockSuccess = false;
        if (TsateCommonConfig.getInstance().tsateMockEnable()) {
            QxyApiPathMock mock = new QxyApiPathMock();
            String mockRep = mock.getMockInfoPriority(path);
            try {
                // An empty or missing mock answer leaves mockSuccess false, so the real call below
                // still runs. Only mock text that fails to parse raises KDBizException.
                if (StringUtils.isNotEmpty(mockRep)) {
                    rep = JSON.parseObject(mockRep);
                    mockSuccess = true;
                }
            } catch (Exception e) {
                throw new KDBizException("api mock erro,mock path:" + path + "  data:" + mockRep);
            }
        }
        if (!mockSuccess) {
            rep = getAPI().rest(path, jsonParam, 60000);
        }
        logger.info("mock:{},path:{} 响应：{}", mockSuccess, path, JSON.toJSONString(rep));
        return rep;
    }

    public static String encrypt(String data) throws Exception {

        return RsaCryptTools.qxyDataEncrypt(data);
    }

}
