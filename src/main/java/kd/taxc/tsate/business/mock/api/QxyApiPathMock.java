package kd.taxc.tsate.business.mock.api;

import org.apache.commons.lang3.StringUtils;

import kd.taxc.tsate.business.config.TsateCommonConfig;

/**
 * Mock replies of QXY API paths, kept as settings (tsate_param_setting) under "qxy_mock_" + path.
 */
public class QxyApiPathMock {

    private static final String PREFIX = "qxy_mock_";

    public QxyApiPathMock() {
    }

    /**
     * Mock of the full path first, then of the path without its leading "/", then of its last
     * segment; null when there is none.
     */
    public String getMockInfoPriority(String apiPath) {
        if (StringUtils.isEmpty(apiPath)) {
            return null;
        }
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        String mock = cfg.getPramSettingValue(PREFIX + apiPath);
        if (StringUtils.isEmpty(mock) && apiPath.startsWith("/")) {
            mock = cfg.getPramSettingValue(PREFIX + apiPath.substring(1));
        }
        if (StringUtils.isEmpty(mock) && apiPath.contains("/")) {
            mock = cfg.getPramSettingValue(PREFIX + apiPath.substring(apiPath.lastIndexOf('/') + 1));
        }
        return mock;
    }
}
