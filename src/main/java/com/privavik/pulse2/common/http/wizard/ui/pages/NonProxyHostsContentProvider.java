/*
 * Feeds a JFace structured viewer its rows by reading the input as a collection of ProxyBypassData
 * and copying it into an array.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class NonProxyHostsContentProvider implements IStructuredContentProvider {

	@Override
	public void dispose() {
		// do nothing
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Any input that is not a Collection fails here with a ClassCastException.
		Collection<ProxyBypassData> pb = (Collection<ProxyBypassData>)inputElement;
		return pb.toArray(new ProxyBypassData[0]);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		//do nothing
	}

	
}
