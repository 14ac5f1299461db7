package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.client.common.PulseClientPaths;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Access to the p2 provisioning agent of the Pulse configuration directory and to the services
 * of the OSGi registry.
 */
public class P2Provider {

	private static IProvisioningAgent agent;

	/**
	 * Creates the provisioning agent on the configuration directory of PulseClientPaths.
	 */
	public static synchronized void initialize() throws ProvisionException {
		IProvisioningAgentProvider provider = (IProvisioningAgentProvider) registryService(IProvisioningAgentProvider.class);
		if (provider == null) {
			throw new ProvisionException("The p2 provisioning agent provider is not available");
		}
		agent = provider.createAgent(PulseClientPaths.getInstance().getConfigurationDirectory().toURI());
	}

	public static IProvisioningAgent getAgent() {
		return agent;
	}

	/**
	 * @return the agent's service of that class's name, else the OSGi registry's, else null
	 */
	public static Object service(Class<?> serviceClass) {
		if (agent != null) {
			Object service = agent.getService(serviceClass.getName());
			if (service != null) {
				return service;
			}
		}
		return registryService(serviceClass);
	}

	private static Object registryService(Class<?> serviceClass) {
		Bundle bundle = FrameworkUtil.getBundle(P2Provider.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return null;
		}
		ServiceReference<?> reference = context.getServiceReference(serviceClass.getName());
		return reference == null ? null : context.getService(reference);
	}
}
