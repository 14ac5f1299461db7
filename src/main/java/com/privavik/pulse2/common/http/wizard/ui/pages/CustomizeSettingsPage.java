/*
 * Wizard page for editing proxy entries and non-proxy hosts by hand. createControl stacks a
 * ProxyEntriesComposite and a NonProxyHostsComposite, both seeded from the settings passed in.
 * getNextPage reads both composites and builds fresh ConnectionSettings for the active library and
 * server URI. It hands these to a new DisplaySelectedSettingsPage.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettings;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizard;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizardPage;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Page to manually customize connection settings. 
 *
 */
public class CustomizeSettingsPage extends CommunicationsWizardPage {

	private Composite container;
	private AbstractConnectionSettings selectedSettings;
	private NonProxyHostsComposite nonProxyComposite;
	private ProxyEntriesComposite proxyComposite;

	private CommunicationsWizardPage nextPage = null;

	public CustomizeSettingsPage(IWizard parent, AbstractConnectionSettings ps) {
		super(parent);
		setDescription(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.customize.page.description", 
				"Manually Configure your Proxy Settings"));
		this.selectedSettings = ps;
	}

	public AbstractConnectionSettings getConnectionSettings() {
		return selectedSettings;
	}

	public void createControl(Composite parent) {
		((CommunicationsWizard)getWizard()).setNeedsProgressMonitor(false);

		container = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.verticalSpacing = 0;
		containerLayout.marginWidth = 0;
		containerLayout.marginHeight = 0;

		container.setLayout(containerLayout);
		container.setLayoutData(layoutData);

		proxyComposite = new ProxyEntriesComposite(container, SWT.NONE, 
				selectedSettings, "Pulse");
		GridData proxyLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		proxyLayout.heightHint = 150;
		proxyComposite.setLayoutData(proxyLayout);

		nonProxyComposite = new NonProxyHostsComposite(container, SWT.NONE, 
				selectedSettings, "Pulse");
		GridData nonProxyLayout = new GridData(SWT.FILL, SWT.CENTER, true, true);
		nonProxyLayout.heightHint = 150;
		nonProxyComposite.setLayoutData(nonProxyLayout);

		setControl(container);

	}

	/**
	 * Answers false on every call.
	 */
	public boolean performBack() {
		return false;
	}

	/**
	 * Builds a new settings object and a new next page on each call, so the next page reflects the
	 * composites' current contents. The settings passed to the constructor are not changed here.
	 */
	public IWizardPage getNextPage() {
		IProxyData[] proxies = proxyComposite.getProxyData();

		// collect any proxies that have a user name or password set
		Set<IProxyData> authCached = new HashSet<IProxyData>();
		// A proxy is marked as needing authentication only when it carries a user id or password.
		// Of one proxy with user u and one with neither, only the first is marked.
		if (proxies != null && proxies.length > 0) {
			for (IProxyData proxy : proxies) {
				if (proxy.getUserId() != null || proxy.getPassword() != null)
					authCached.add(proxy);
			}
		}

		// The server URI comes from the active one in CommunicationsServices, not from the
		// settings passed to the constructor.
		ConnectionSettings conSettings = new ConnectionSettings(
				CommunicationsServices.getActiveLibrary(), 
				proxies, nonProxyComposite.getNonProxyHosts(), 
				CommunicationsServices.getActiveServerURI());
		if (!authCached.isEmpty()) {
			for (IProxyData proxy : authCached) {
				conSettings.addProxyRequiringAuth(proxy);
			}
		}
		// The remember choice is taken from the proxy composite.
		nextPage = new DisplaySelectedSettingsPage(getWizard(), conSettings,
				proxyComposite.isSaveAuthInfo());

		return nextPage;
	}

	/**
	 * Next is always enabled, since getNextPage never returns null.
	 */
	public boolean canFlipToNextPage() {
		return true;
	}

}
