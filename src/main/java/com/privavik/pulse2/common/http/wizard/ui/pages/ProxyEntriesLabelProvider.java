/*
 * Turns ProxyData entries into the text of a seven-column proxy table and creates those columns on
 * a TableViewer. The column indices in getColumnText match the order of the titles in
 * createColumns: blank, schema, host, port, auth, user, password. Column titles are looked up
 * through DelegatingPropertyService with English defaults, and no column shows an image.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableColumn;

public class ProxyEntriesLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Returns null for a null element; any other element must be a ProxyData, or the cast throws
	 * ClassCastException.
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (element == null)
			return null;
		ProxyData proxyData = (ProxyData)element;
		switch (columnIndex) {
		// Column 0 has an empty title and never shows text.
		case 0: return null;
		case 1: return proxyData.getType();
		case 2: return proxyData.getHost();
		case 3: 
			// A port of -1 is shown as a blank cell, so port 8080 shows as "8080" while -1 shows
			// as "".
			if (proxyData.getPort() == -1) {
				return "";
			} else {
				return Integer.toString(proxyData.getPort());
			}
		case 4: return Boolean.toString(proxyData.isRequiresAuthentication());
		case 5: return proxyData.getUserId();
		// The password is masked with one star per character, so "abc" shows as "***", and a null
		// password shows as blank.
		case 6: {
			if (proxyData.getPassword() == null)
				return "";
			StringBuffer stars = new StringBuffer();
			for(int nIndex = 0; nIndex < proxyData.getPassword().length();nIndex++) {
				stars.append('*');
			}
			return stars.toString();
		}
		// Any index past 6 shows blank text.
		default: return "";
		}
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}
	
	/**
	 * Each call adds seven more resizable columns to the viewer, so it should run once per table.
	 */
	public void createColumns(TableViewer tableViewer) {
		String[] titles = { 
		    "", 
		    DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.schema.label", "Schema"),
			DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.host.label", "Host"),
			DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.port.label", "Port"),
			DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.auth.label", "Auth"),
			DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.user.label", "User"),
			 DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.password.label", "Password")
			  };

		for (int i = 0; i < titles.length; i++) {
			TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
			TableColumn column = viewerColumn.getColumn();
			column.setText(titles[i]);
			column.setResizable(true);
		}
	}
}
