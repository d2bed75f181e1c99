// Stand-in for the platform's client view proxy: the queue of actions sent to the web client, and the state it posted back; kd.bos.stub.ClientRecorder records them.
package kd.bos.form;

public interface IClientViewProxy {

	void invokeControlMethod(String key, String method, Object... args);

	void setFieldProperty(String key, String prop, Object value);

	void setEntryProperty(String key, String prop, Object value);

	void addAction(String action, Object param);

	void postBack(String key, Object value);

	Object getViewState(String key);
}
