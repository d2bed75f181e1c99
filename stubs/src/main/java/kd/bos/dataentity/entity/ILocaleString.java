// Stand-in for the platform's multi-language string: texts by language key.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

	String getItem(String lang);
}
