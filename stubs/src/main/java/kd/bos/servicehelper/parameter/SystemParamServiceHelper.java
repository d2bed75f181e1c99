// Stand-in for the platform's system parameter service: public (public.*), custom (custom.*) and application (app.<appId>.*) parameters from the settings.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.stub.Settings;

public class SystemParamServiceHelper {

	public static Object loadPublicParametersFromCache() {
		return Settings.under("public.");
	}

	public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
		Map<String, String> values = new LinkedHashMap<>();
		Settings.under("custom.").forEach((key, value) -> values.put(key, (String) value));
		return values;
	}

	public static Object loadAppParameterFromCache(AppParam param, String key) {
		return Settings.get("app." + param.getAppId() + "." + key);
	}
}
