/*
 * Looks up canned replies for QXY API paths in the parameter settings through TsateCommonConfig.
 * It returns the stored text for the first key that has one, or null.
 */
package kd.taxc.tsate.business.mock.api;

import org.apache.commons.lang3.StringUtils;

import kd.taxc.tsate.business.config.TsateCommonConfig;

/**
 * Mock replies of QXY API paths, kept as settings (tsate_param_setting) under "qxy_mock_" + path.
 */
public class QxyApiPathMock {

    private static final String PREFIX = "qxy_mock_";

    /**
     * The product purchase is billing: no mock answers it, in any of the forms looked up, nor a personal income tax
     * path behind it (those that need the account the purchase lets the sync issue).
     */
    private static final String PURCHASE = "productPurchase";

    public QxyApiPathMock() {
    }

    /**
     * Mock of the full path first, then of the path without its leading "/", then of its last
     * segment; null when there is none, and always for the product purchase and the paths behind it.
     */
    public String getMockInfoPriority(String apiPath) {
        // && binds tighter than ||, so the last three tests form one rule: a path containing
        // "v2/iit/" is refused unless it contains "v2/iit/check/" or ends with
        // "getCompanyRegisterInfo". Example: "/v2/iit/check/x" is looked up, "/v2/iit/report" is
        // not.
        if (StringUtils.isEmpty(apiPath) || PURCHASE.equals(apiPath.substring(apiPath.lastIndexOf('/') + 1))
                || apiPath.contains("v2/iit/") && !apiPath.contains("v2/iit/check/")
                && !apiPath.endsWith("getCompanyRegisterInfo")) {
            return null;
        }
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        // For "/a/b/query" the keys tried are "qxy_mock_/a/b/query", then "qxy_mock_a/b/query",
        // then "qxy_mock_query"; a path without "/" is tried only as it stands.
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
