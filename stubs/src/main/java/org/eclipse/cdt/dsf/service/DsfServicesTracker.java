/*
 * Stand-in for CDT's DSF services tracker: the services registered in the debug session.
 */
package org.eclipse.cdt.dsf.service;

import java.util.Map;

public class DsfServicesTracker {
	private final Map<Class<?>, Object> services;

	public DsfServicesTracker(Map<Class<?>, Object> services) {
		this.services = services;
	}

	public <V> V getService(Class<V> serviceClass) {
		// Map lookup, not the OSGi service registry.
		return serviceClass.cast(services.get(serviceClass));
	}
}
