/*
 * Edits one proxy entry per type, HTTP, HTTPS and SOCKS in that order, in a table whose host,
 * port, user and password cells change the ProxyData objects in place through a cell modifier. The
 * constructor seeds each entry from the matching proxy of the settings. getProxyData then returns
 * those live entries that have a host, and isSaveAuthInfo reports the checkbox, which starts
 * checked.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table of the HTTP, HTTPS and SOCKS proxy entries, whose host, port, user and password the user
 * edits in place, and whether to save the credentials.
 */
@SuppressWarnings("restriction")
public class ProxyEntriesComposite extends Composite {

	/**
	 * Column properties in column order; the empty first name belongs to the zero-width column,
	 * and canModify lets only host, port, user and password be edited.
	 */
	static final String[] PROPERTIES = { "", "type", "host", "port", "auth", "user", "password" };

	private final TableViewer viewer;
	private final List<ProxyData> entries = new ArrayList<ProxyData>();
	private final Button saveAuthInfo;

	public ProxyEntriesComposite(Composite parent, int style, AbstractConnectionSettings settings, String name) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		Group group = new Group(this, SWT.NONE);
		group.setText(MessageFormat.format(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.proxy.entries.label", "{0} proxy entries"), name));
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// There are always three entries, one per type, even when the settings hold no proxy of
		// that type.
		for (String type : new String[] { IProxyData.HTTP_PROXY_TYPE, IProxyData.HTTPS_PROXY_TYPE, IProxyData.SOCKS_PROXY_TYPE }) {
			ProxyData entry = new ProxyData(type);
			if (settings != null && settings.getProxies() != null) {
				for (IProxyData proxy : settings.getProxies()) {
					// When the settings hold several proxies of one type, the last one's values
					// win.
					if (type.equals(proxy.getType())) {
						entry.setHost(proxy.getHost());
						entry.setPort(proxy.getPort());
						entry.setUserid(proxy.getUserId());
						entry.setPassword(proxy.getPassword());
					}
				}
			}
			entries.add(entry);
		}

		viewer = new TableViewer(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ProxyEntriesLabelProvider labelProvider = new ProxyEntriesLabelProvider();
		labelProvider.createColumns(viewer);
		// Indexed by column, so the label provider must create no more than seven columns.
		int[] widths = { 0, 60, 130, 50, 45, 80, 80 };
		TableColumn[] columns = viewer.getTable().getColumns();
		for (int i = 0; i < columns.length; i++) {
			columns[i].setWidth(widths[i]);
		}
		viewer.setContentProvider(new ProxyEntriesContentProvider());
		viewer.setLabelProvider(labelProvider);
		viewer.setColumnProperties(PROPERTIES);
		CellEditor text = new TextCellEditor(viewer.getTable());
		CellEditor password = new TextCellEditor(viewer.getTable(), SWT.PASSWORD);
		// One editor per column; null leaves the first, type and auth columns without an editor,
		// and the password column masks its input.
		viewer.setCellEditors(new CellEditor[] { null, null, text, text, null, text, password });
		viewer.setCellModifier(new ICellModifier() {
			public boolean canModify(Object element, String property) {
				return "host".equals(property) || "port".equals(property) || "user".equals(property)
						|| "password".equals(property);
			}

			public Object getValue(Object element, String property) {
				ProxyData entry = (ProxyData) element;
				String value;
				if ("host".equals(property)) {
					value = entry.getHost();
				} else if ("port".equals(property)) {
					// A port of -1 means none and shows as an empty cell.
					value = entry.getPort() == -1 ? "" : Integer.toString(entry.getPort());
				} else if ("user".equals(property)) {
					value = entry.getUserId();
				} else {
					value = entry.getPassword();
				}
				return value == null ? "" : value;
			}

			public void modify(Object element, String property, Object value) {
				// JFace may pass the table item here rather than the element, so the entry is then
				// taken from the item's data.
				ProxyData entry = (ProxyData) (element instanceof Item ? ((Item) element).getData() : element);
				// Trimmed; an empty cell sets the host, user or password to null rather than "".
				String text = value == null ? "" : value.toString().trim();
				String orNull = text.length() == 0 ? null : text;
				if ("host".equals(property)) {
					entry.setHost(orNull);
				} else if ("port".equals(property)) {
					try {
						// Example: " 8080 " sets 8080, an empty cell sets -1, and "abc" is
						// ignored.
						entry.setPort(text.length() == 0 ? -1 : Integer.parseInt(text));
					} catch (NumberFormatException e) {
						// not a port: the entry keeps its port
					}
				} else if ("user".equals(property)) {
					entry.setUserid(orNull);
				} else if ("password".equals(property)) {
					entry.setPassword(orNull);
				}
				// Redraws just this row so the label provider shows the new value.
				viewer.update(entry, null);
			}
		});
		viewer.setInput(entries);

		saveAuthInfo = new Button(group, SWT.CHECK);
		saveAuthInfo.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.remember.credentials.text", "Remember Credentials"));
		saveAuthInfo.setSelection(true);
	}

	TableViewer getViewer() {
		return viewer;
	}

	/**
	 * @return the entries that have a host
	 */
	public IProxyData[] getProxyData() {
		List<IProxyData> proxies = new ArrayList<IProxyData>();
		for (ProxyData entry : entries) {
			// Entries whose host is null or empty are left out, so with no hosts the array is
			// empty; the others are returned themselves, not copies, so later edits in the table
			// reach them.
			if (entry.getHost() != null && entry.getHost().length() > 0) {
				proxies.add(entry);
			}
		}
		return proxies.toArray(new IProxyData[0]);
	}

	public boolean isSaveAuthInfo() {
		return saveAuthInfo.getSelection();
	}
}
