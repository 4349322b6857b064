/*
 * Builds the external service configuration from every row of the parameter setting entity, loaded
 * through the cache. Each row's key is paired with the value decoded by
 * TsateParamSettingUtil.getValue. The two switches have opposite defaults: direct declaration is
 * on unless the stored value is exactly "off", while the cbzldm switch is off unless it is exactly
 * "on". Host, key and secret are copied unchanged and are null when their row is absent.
 */
package kd.taxc.tsate.msmessage.service.qxy.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;

public class QxyCfgHelper {
	
	private static final String API_HOST = "qxy_api_host";
	private static final String APP_KEY = "qxy_app_key";
	private static final String APP_SECRET = "qxy_app_secret";
	private static final String APP_ISDIRECTDECLARE = "qxy_direct_declare";
	private static final String APP_CBZLDMCONFIG = "qxy_cbzldm_config";
	
	public static QxyConfig getConfig() {
		// The empty filter array applies no condition, so every parameter row is loaded.
		Map<Object, DynamicObject> dynsMap = BusinessDataServiceHelper.loadFromCache("tsate_param_setting", "id,key,value,type", new QFilter[] {});
		QxyConfig cfg = new QxyConfig();
		Map<String,String> dataMap = new HashMap<>(8);
		for (DynamicObject dyn : dynsMap.values()) {
			String k = dyn.getString("key");
			String v = dyn.getString("value");
			String decodeV = TsateParamSettingUtil.getValue(dyn);
			// If two rows carry the same key, the one iterated last overwrites the earlier value.
			dataMap.put(k, decodeV);
		}

		String isDirectDeclare = dataMap.get(APP_ISDIRECTDECLARE);
		// 仅在显式关闭时为false
		if ("off".equals(isDirectDeclare)) {
			cfg.setDirectDeclare(false);
		}else {
			cfg.setDirectDeclare(true);
		}

		String isCbzldmConfig = dataMap.get(APP_CBZLDMCONFIG);
		// Only the exact value "on" enables this switch. A missing row, null, or any other text
		// leaves it false.
		if ("on".equals(isCbzldmConfig)) {
			cfg.setCbzldmConfig(true);
		} else {
			cfg.setCbzldmConfig(false);
		}


		cfg.setApiHost(dataMap.get(API_HOST));
		cfg.setAppKey(dataMap.get(APP_KEY));
		cfg.setAppSecret(dataMap.get(APP_SECRET));
		return cfg;
	}
	
	
}
