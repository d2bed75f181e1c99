// Stand-in for the web client: records, in order, each action that the server queues for it, and keeps the state posted back.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientRecorder implements IClientViewProxy {

	private final List<Map<String, Object>> actions = new ArrayList<>();

	private final Map<String, Object> viewState = new HashMap<>();

	@Override
	public void invokeControlMethod(String key, String method, Object... args) {
		record("invokeControlMethod", key, "method", method, "args", Arrays.asList(args));
	}

	@Override
	public void setFieldProperty(String key, String prop, Object value) {
		record("setFieldProperty", key, "prop", prop, "value", value);
	}

	@Override
	public void setEntryProperty(String key, String prop, Object value) {
		record("setEntryProperty", key, "prop", prop, "value", value);
	}

	@Override
	public void addAction(String action, Object param) {
		record(action, null, "param", param);
	}

	@Override
	public void postBack(String key, Object value) {
		viewState.put(key, value);
	}

	@Override
	public Object getViewState(String key) {
		return viewState.get(key);
	}

	/** Records one action: its name, the control key and pairs of names and values. */
	public void record(String action, String key, Object... pairs) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("action", action);
		entry.put("key", key);
		for (int i = 0; i < pairs.length; i += 2) {
			entry.put((String) pairs[i], pairs[i + 1]);
		}
		actions.add(entry);
	}

	/** The actions queued so far, in order. */
	public List<Map<String, Object>> getActions() {
		return actions;
	}

	/** The actions queued so far; the queue is emptied. */
	public List<Map<String, Object>> drain() {
		List<Map<String, Object>> sent = new ArrayList<>(actions);
		actions.clear();
		return sent;
	}
}
