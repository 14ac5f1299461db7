/*
 * Labels the rows of a two-column table of ProxyBypassData and builds those columns on a
 * TableViewer. createColumns gives column 0 an empty title with the "checked" property, and column
 * 1 the host label from the property service, with the "host" property. getColumnText then shows
 * the host only in column 1, and getColumnImage returns no images.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableColumn;

public class NonProxyHostsLabelProvider extends BaseLabelProvider implements
		ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element == null)
			return null;
		ProxyBypassData data = (ProxyBypassData)element;
		// Column 0 has no text, and any index other than 0 or 1 also falls through to null.
		switch(columnIndex){
			case 0:
				return null;
			case 1:
				return data.getHost();		
		}
		return null;
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void createColumns(TableViewer table){
	    String[] titles = { "",
				DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.installer.commwizard.host.label",
						"Host")};

	  //set column properties
	  String[] props = {"checked", "host"};
	  // The property names match the titles by index, so column 1 is "host".
	  table.setColumnProperties(props);  

	  //create the columns
	  for (int i = 0; i < titles.length; i++){
	    TableViewerColumn viewerColumn = new TableViewerColumn(table, SWT.NONE);
	    
	    TableColumn column = viewerColumn.getColumn();
	    column.setText(titles[i]);
	    column.setResizable(true);
	  }
	}
}
