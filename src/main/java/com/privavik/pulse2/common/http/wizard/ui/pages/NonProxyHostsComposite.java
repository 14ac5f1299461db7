/*
 * Shows the hosts that bypass the proxy in a table and lets the user add a host through an input
 * dialog or remove the selected one. The hosts list is both the model and the viewer's input: the
 * constructor fills it from the settings, addHost and removeSelectedHost change it and refresh the
 * viewer, and getNonProxyHosts reads it back in table order.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Table of the hosts reached without a proxy, with buttons to add and remove a host.
 */
public class NonProxyHostsComposite extends Composite {

	private final TableViewer viewer;
	/**
	 * Model behind the table; the viewer holds this list as its input, so each change needs
	 * viewer.refresh() to show.
	 */
	private final List<ProxyBypassData> hosts = new ArrayList<ProxyBypassData>();

	public NonProxyHostsComposite(Composite parent, int style, AbstractConnectionSettings settings, String name) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		Group group = new Group(this, SWT.NONE);
		group.setText(MessageFormat.format(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.non.proxy.hosts.label", "{0} hosts reached without a proxy"), name));
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Null settings or a null host array start an empty list.
		if (settings != null && settings.getNonProxyHosts() != null) {
			for (String host : settings.getNonProxyHosts()) {
				hosts.add(new ProxyBypassData(host));
			}
		}

		viewer = new TableViewer(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		NonProxyHostsLabelProvider labelProvider = new NonProxyHostsLabelProvider();
		labelProvider.createColumns(viewer);
		// Column 0 gets no width, so only column 1 shows, at 300 pixels.
		viewer.getTable().getColumn(0).setWidth(0);
		viewer.getTable().getColumn(1).setWidth(300);
		viewer.setContentProvider(new NonProxyHostsContentProvider());
		viewer.setLabelProvider(labelProvider);
		// Set after the providers, since setInput asks the content provider for the rows.
		viewer.setInput(hosts);

		Composite buttons = new Composite(group, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.add.host.label", "Add..."));
		add.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				InputDialog dialog = new InputDialog(getShell(), DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.installer.commwizard.add.host.title", "Add Host"),
						DelegatingPropertyService.getInstance().getStringProperty(
								"com.privavik.pulse.installer.commwizard.add.host.message",
								"Host name or pattern (* for any characters) to reach without a proxy:"), "", null);
				// Cancel leaves the list unchanged; addHost also ignores a blank entry.
				if (dialog.open() == Window.OK) {
					addHost(dialog.getValue());
				}
			}
		});
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.remove.host.label", "Remove"));
		remove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeSelectedHost();
			}
		});
	}

	void addHost(String host) {
		// Input is trimmed, so " *.local " becomes "*.local"; duplicates are not checked, so the
		// same host can be listed twice.
		if (host != null && host.trim().length() > 0) {
			hosts.add(new ProxyBypassData(host.trim()));
			viewer.refresh();
		}
	}

	void removeSelectedHost() {
		// The table allows a single selection, so the first element is the chosen one; with
		// nothing selected it is null and nothing changes.
		Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (selected != null) {
			// ProxyBypassData does not override equals, so this removes the selected object
			// itself, not another entry with the same host.
			hosts.remove(selected);
			viewer.refresh();
		}
	}

	TableViewer getViewer() {
		return viewer;
	}

	/**
	 * @return the hosts listed
	 */
	public String[] getNonProxyHosts() {
		String[] result = new String[hosts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = hosts.get(i).getHost();
		}
		return result;
	}
}
