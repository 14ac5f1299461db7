/*
 * Asks the user, in a Yes/No question box, whether to continue over insecure connections after a
 * secure one failed. The title and text come from DelegatingPropertyService, with built-in
 * defaults. The show method reports the answer as 0 for yes and -1 for no.
 */
package com.privavik.pulse2.client.installer.ui;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.proxy.IUseInsecureConnectionMsg;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class MsgUseInsecureConnection implements IUseInsecureConnectionMsg {
	private MessageBox msgBox;
	private Shell parent;

	public MsgUseInsecureConnection(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Builds a new box on the constructor's parent shell at each call and blocks until it closes.
	 * Only SWT.NO maps to -1; every other result returns 0.
	 */
	public int show() {
		msgBox = new MessageBox(parent, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
		msgBox.setText(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.client.use.insecure.connection.question.title",
						"Use Insecure Connection"));
		msgBox.setMessage(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.client.use.insecure.connection.question",
						"Pulse was unable to securely connect to the management server, however a test insecure connection could be established.\n\nWould you like to use Pulse with insecure connections?  \n\nNote that passwords and other credential related information are still encrypted."));
		int val = msgBox.open();
		if (val == SWT.NO)
			return -1;
		else
			return 0;
	}
}
