// Stand-in for the platform's JSON serialisation: hands on to fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}
}
