/*
 * Supplies a JFace structured viewer with its rows by turning the input collection into an array
 * of ProxyData. Disposal and input changes need no work, because the provider keeps no state of
 * its own.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import java.util.Collection;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * ContentProvider exposing a collection of proxy entries
 */
public class ProxyEntriesContentProvider implements IStructuredContentProvider {

	public ProxyEntriesContentProvider() {
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// The input must be a Collection, or the cast throws ClassCastException, and every element
		// must be a ProxyData, or toArray throws ArrayStoreException.
		return ((Collection) inputElement)
				.toArray(new ProxyData[0]);
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
