/*
 * Wizard page that shows the selected connection settings and collects a user name and password
 * for them. createControl builds a ConnectionSettingsComposite filled from conSettings, two text
 * fields, a remember checkbox and a customize button. Typing in either field re-evaluates
 * canFlipToNextPage, which enables the customize button and refreshes the wizard buttons.
 * getNextPage copies the typed credentials into each proxy of conSettings and returns a
 * DisplaySelectedSettingsPage built with the checkbox value.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizardPage;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Displays connection settings and ask user for username / password. 
 *
 */
public class CredentialsEntryPage extends CommunicationsWizardPage {

	/**
	 * Shared with the pages built from here; getNextPage writes credentials into its proxies.
	 */
	protected AbstractConnectionSettings conSettings;
	private Composite control;
	private Text txtUsername;
	private Text txtPassword;
	private Button rememberCreds;
	private Button customize;

	/**
	 * Cached next page, rebuilt only when the remember choice differs from the one it was built
	 * with.
	 */
	private DisplaySelectedSettingsPage next;

	protected CredentialsEntryPage(IWizard wizard,
			AbstractConnectionSettings conSettings) {
		super(wizard);
		setDescription(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.credentials.page.description",
				"Please enter your credentials"));
		this.conSettings = conSettings;
	}

	public void createControl(Composite parent) {
		control = new Composite(parent, SWT.NONE);
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(1, false);
		control.setLayout(layout);

		Label lblDescription = new Label(control, SWT.WRAP);
		lblDescription.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.credentials.authentication.required.message", 
				"Authentication is required for the selected network settings:"));
		lblDescription.setLayoutData(new GridData());

		ConnectionSettingsComposite details = new ConnectionSettingsComposite(
				control, getImageSupplier());
		// Filled before setLayoutData is called. The composite's setLayoutData override then sets
		// a 450 pixel width hint on this GridData.
		details.updateConnectionSettings(conSettings);
		details.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Composite grpCredentials = new Composite(control, SWT.NONE);
		grpCredentials.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(SWT.CENTER, SWT.FILL, false, true);
		grpCredentials.setLayoutData(gd);

		// Empty spacer spanning both columns that takes extra height. Together with the spacer
		// after the checkbox, it keeps the fields vertically centred.
		Label lbl = new Label(grpCredentials, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
		layoutData.horizontalSpan = 2;
		lbl.setLayoutData(layoutData);

		lbl = new Label(grpCredentials, SWT.NONE);
		lbl.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.username.label", 
				"Username:"));
		lbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		GridData txtLayout = new GridData(SWT.FILL, SWT.CENTER, false, false);
		txtLayout.widthHint = 150;

		txtUsername = new Text(grpCredentials, SWT.BORDER);
		txtUsername.setLayoutData(txtLayout);

		lbl = new Label(grpCredentials, SWT.NONE);
		lbl.setText(DelegatingPropertyService.getInstance().getStringProperty(
			"com.privavik.pulse.client.login.wizard.password.prompt",
			"Password:"));
		lbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		txtPassword = new Text(grpCredentials, SWT.BORDER | SWT.PASSWORD);

		txtLayout = new GridData(SWT.FILL, SWT.CENTER, false, false);
		txtLayout.widthHint = 150;
		txtPassword.setLayoutData(txtLayout);

		rememberCreds = new Button(grpCredentials, SWT.CHECK);
		rememberCreds.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.remember.credentials.text", 
				"Remember Credentials"));
		GridData longLayout = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		longLayout.horizontalSpan = 2;
		rememberCreds.setLayoutData(longLayout);
		// Checked by default. Its value is read each time the next page is asked for.
		rememberCreds.setSelection(true);

		new Label(grpCredentials, SWT.NONE)
		.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));

		Composite grpCustomize = new Composite(control, SWT.NONE);
		grpCustomize.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
		grpCustomize.setLayout(new GridLayout());

		customize = new Button(grpCustomize, SWT.PUSH);
		customize.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.commwizard.customize.button.label", 
				"Customize settings"));
		GridData customizeLayout = new GridData(SWT.RIGHT, SWT.BOTTOM, true, true);
		customize.setLayoutData(customizeLayout);

		customize.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				getWizard().getContainer().showPage(
						new CustomizeSettingsPage(getWizard(), conSettings));
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		// Stays disabled until either text field has non-blank content; updateButtons turns it on.
		customize.setEnabled(false);

		txtUsername.setFocus();

		// register modify listeners
		ModifyListener mod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateButtons();
			}
		};
		txtUsername.addModifyListener(mod);
		txtPassword.addModifyListener(mod);

		setControl(control);		
	}

	/**
	 * Called on each keystroke in either field, so the customize button and the wizard's Next
	 * button follow canFlipToNextPage.
	 */
	protected void updateButtons() {
		boolean next = canFlipToNextPage();
		customize.setEnabled(next);
		getContainer().updateButtons();
	}

	/**
	 * Each call writes the trimmed field values into every proxy, so "  bob " is stored as "bob".
	 * With no proxies nothing is written. Returns null while both fields are blank, so the wizard
	 * cannot advance.
	 */
	public IWizardPage getNextPage() {
		IProxyData[] pds = conSettings.getProxies();
		if (pds != null) {
			for (IProxyData pd : pds) {
				pd.setUserid(txtUsername.getText().trim());
				pd.setPassword(txtPassword.getText().trim());
			}
		}
		// Built again when the remember checkbox has changed since the page was created.
		if (next == null || next.isSaveAuthInfo() != rememberCreds.getSelection())
			next = new DisplaySelectedSettingsPage(getWizard(), conSettings,
					rememberCreds.getSelection());
		return canFlipToNextPage() ? next : null;
	}

	/**
	 * True when at least one field has text after trimming; a blank user name with password "x" is
	 * enough.
	 */
	public boolean canFlipToNextPage() {
		return txtUsername.getText().trim().length() > 0
				|| txtPassword.getText().trim().length() > 0;
	}
}
