// Stand-in for the platform's micro-service registry: the same registry as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {

	public static Object getService(Class<?> type) {
		return ServiceFactory.getService(type);
	}
}
