// Stand-in for the platform's parameter reader service; kd.bos.stub.ParameterReader reads the settings.
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {

	Map<String, Object> loadPublicParameterFromCache(String formId);
}
