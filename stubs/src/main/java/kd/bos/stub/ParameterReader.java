// Stand-in for the platform's parameter reader service: a parameter form's values are the settings param.<formId>.*.
package kd.bos.stub;

import java.util.Map;

import kd.bos.param.service.IParameterReaderService;

public class ParameterReader implements IParameterReaderService {

	@Override
	public Map<String, Object> loadPublicParameterFromCache(String formId) {
		return Settings.under("param." + formId + ".");
	}
}
