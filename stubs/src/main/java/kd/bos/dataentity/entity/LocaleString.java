// Stand-in for the platform's multi-language string: texts by language key; its text is the current language's.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString, OrmLocaleValue {

	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		put(Lang.get().toString(), value);
	}

	@Override
	public String getItem(String lang) {
		return get(lang);
	}

	@Override
	public String getLocaleValue() {
		return get(Lang.get().toString());
	}

	@Override
	public String toString() {
		return getLocaleValue();
	}
}
