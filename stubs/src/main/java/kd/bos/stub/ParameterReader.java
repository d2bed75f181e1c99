// Stand-in for the platform's parameter reader service: a parameter form's values are the settings param.<formId>.*, "true" and "false" read as booleans.
package kd.bos.stub;

import java.util.Map;

import kd.bos.param.service.IParameterReaderService;

public class ParameterReader implements IParameterReaderService {

	@Override
	public Map<String, Object> loadPublicParameterFromCache(String formId) {
		Map<String, Object> values = Settings.under("param." + formId + ".");
		values.replaceAll((key, value) -> "true".equals(value) || "false".equals(value) ? Boolean.valueOf((String) value) : value);
		return values;
	}
}
