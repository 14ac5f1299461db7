/*
 * Renders the first page of the communications wizard: it shows the active connection settings,
 * explains why the wizard opened, and lets the user choose automatic detection, manual
 * configuration or, when allowed, working offline. The reason shown comes from the wizard's
 * starting status: a ConnectionStatus with a summary shows a failure summary and details, any
 * other status shows its message, and no status shows neither. The chosen radio button drives
 * navigation. getNextPage picks one of the two follow-up pages built in the constructor, while the
 * offline choice disables Next and enables Finish. createControl must run before the navigation
 * methods, since they read the radio buttons it creates.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizard;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizardPage;
import com.privavik.pulse2.common.util.ConnectionStatus;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class WelcomePage extends CommunicationsWizardPage {

	private Button btnManuallySet;
	private Button btnAutoConfigure;
	/**
	 * Stays null when the page was built with canGoOffline false, so every reader checks it for
	 * null first.
	 */
	protected Button btnWorkOffline;
	private Composite container;

	private AutoConfigPage autoConfigPage;
	private CustomizeSettingsPage manuallySetSettingsPage;

	private final boolean canGoOffline;

	/**
	 * Releases the bold font that createControl made for a label.
	 */
	private static final DisposeListener DISPOSE_FONT = new DisposeListener() {
		// The widget is cast to Label, so this listener must be added to labels only; it disposes
		// the bold font created for that label in createControl.
		public void widgetDisposed(DisposeEvent e) {
			((Label) e.widget).getFont().dispose();
		}
	};
	
	/**
	 * Create the page.
	 * @param wizard 
	 */
	public WelcomePage(IWizard wizard, boolean canGoOffline) {
		super(wizard);
		this.canGoOffline = canGoOffline;
		setTitle(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.welcome.title", "Pulse Communications Wizard"));
		setDescription(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.welcome.description", "Select a connection or opt to manually configure your proxy settings"));
		
		// Both follow-up pages are built up front; the manual page gets the active settings as
		// they stand when this page is constructed.
		autoConfigPage = new AutoConfigPage(wizard);
		manuallySetSettingsPage = new CustomizeSettingsPage(wizard, CommunicationsServices.getActiveSettings());
		
	}

	/**
	 * Create contents of the page.
	 * @param parent
	 */
	public void createControl(Composite parent) {
		
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new FillLayout());
		
		// The starting status is read only from a CommunicationsWizard; under any other wizard it
		// stays null and no reason section is shown.
		IStatus startingState = null;
		if (getWizard() instanceof CommunicationsWizard) {
			CommunicationsWizard wiz = (CommunicationsWizard)getWizard();
			startingState = wiz.getStartingStatus(); 
		}
		
		ConnectionStatus connectionStatus = null;
		if (startingState instanceof ConnectionStatus) {
			connectionStatus = (ConnectionStatus)startingState;
		}
		
		Label lblWelcome = new Label(container, SWT.NONE);
		lblWelcome.setText(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.current.network.settings.message", "Current network settings:"));
		
		GridData labelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		labelData.verticalIndent = 0;
		lblWelcome.setLayoutData(labelData);
		
		ConnectionSettingsComposite activeSettingsComposite = new ConnectionSettingsComposite(container, getImageSupplier());
		activeSettingsComposite.updateConnectionSettings(CommunicationsServices.getActiveSettings());
		if(connectionStatus != null && connectionStatus.requiresProxyAuthorization()) {
			activeSettingsComposite.setRequiresProxyAuthentication();
		}
		
		((GridData)(activeSettingsComposite.getLayoutData())).horizontalIndent = 15;
		((GridData)(activeSettingsComposite.getLayoutData())).verticalIndent = 4;
		
		// Default spacing above the configure prompt; both status branches replace it with a
		// 10-pixel indent so the prompt stands apart from the reason text.
		GridData messageLayoutData = new GridData();
		messageLayoutData.verticalIndent = 0;
		
		// A failure summary is needed to take this branch; a ConnectionStatus without one falls
		// through to the generic branch, because startingState is then non-null.
		if(connectionStatus != null && connectionStatus.getSummary() != null) {
			//failure was provided, display it.
			Label lblReason = new Label(container, SWT.NONE);
			lblReason.setText(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.failure.heading", "Encountered connection failure:"));

			GridData summaryLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			summaryLayoutData.verticalIndent = 6;
			lblReason.setLayoutData(summaryLayoutData);
			
			Label lblSummary = new Label(container, SWT.NONE);
			lblSummary.setText(connectionStatus.getSummary());
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			data.verticalIndent = 4;
			data.horizontalIndent = 15;
			// The bold font copies the name, height and style of the label's first FontData. It is
			// a new OS resource, so DISPOSE_FONT releases it when the label is disposed.
			FontData fontD = lblSummary.getFont().getFontData()[0];
			lblSummary.setFont(new Font(parent.getDisplay(), fontD.getName(), fontD.getHeight(), fontD.getStyle() | SWT.BOLD));
			lblSummary.addDisposeListener(DISPOSE_FONT);
			
			lblSummary.setLayoutData(data);
			
			Label lblDetails = new Label(container, SWT.WRAP);
			lblDetails.setText(connectionStatus.getMessage());
			
			messageLayoutData = new GridData();
			messageLayoutData.horizontalAlignment = SWT.FILL;
			messageLayoutData.grabExcessHorizontalSpace = true;
			messageLayoutData.verticalIndent = 0;
			messageLayoutData.horizontalIndent = 15;
			messageLayoutData.widthHint = 400;
			
			lblDetails.setLayoutData(messageLayoutData);
			
			// A fresh GridData is needed here because the previous one now belongs to lblDetails,
			// and SWT layout data must not be shared between two controls.
			messageLayoutData = new GridData();
			messageLayoutData.verticalIndent = 10;			
		} else if(startingState != null) {
			//something else was provided
			Label lblReason = new Label(container, SWT.NONE);
			lblReason.setText(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.configuration.requested", "Configuration of wizard requested:"));

			GridData summaryLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			summaryLayoutData.verticalIndent = 6;
			lblReason.setLayoutData(summaryLayoutData);
			
			Label lblMessage = new Label(container, SWT.WRAP);
			lblMessage.setText(startingState.getMessage());
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = 400;
			data.verticalIndent = 4;
			data.horizontalIndent = 15;
			FontData fontD = lblMessage.getFont().getFontData()[0];
			lblMessage.setFont(new Font(parent.getDisplay(), fontD.getName(), fontD.getHeight(), fontD.getStyle() | SWT.BOLD));
			lblMessage.addDisposeListener(DISPOSE_FONT);
			
			lblMessage.setLayoutData(data);
			
			messageLayoutData = new GridData();
			messageLayoutData.verticalIndent = 10;
		}
		
		Label lblConfigure = new Label(container, SWT.NONE);
		lblConfigure.setText(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.select.configure.settings.option.text", "Please select how would you like to configure your network settings:"));
		lblConfigure.setLayoutData(messageLayoutData);		

		Composite composite = new Composite(container, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_composite.horizontalIndent = 15;
		gd_composite.widthHint = 320;
		gd_composite.verticalIndent = 4;
		composite.setLayoutData(gd_composite);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		
		// Automatic detection starts selected, so Next leads to the auto-configuration page unless
		// the user changes the choice.
		btnAutoConfigure = new Button(composite, SWT.RADIO);
		btnAutoConfigure.setText(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.automatic.detection.option.text", "Automatic Detection"));

		btnAutoConfigure.setSelection(true);
		
		btnManuallySet = new Button(composite, SWT.RADIO);
		btnManuallySet.setText(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.manual.config.option.text", "Manual Configuration"));

		if(canGoOffline) {
			btnWorkOffline = new Button(composite, SWT.RADIO);
			btnWorkOffline.setText(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.work.offline.option.text", "Work Offline"));

			btnWorkOffline.addSelectionListener(new SelectionListener() {
				
				public void widgetSelected(SelectionEvent e) {
					// SWT also sends this event to the radio that loses selection, so moving from
					// Work Offline to another option passes false here; updateButtons then asks
					// canFlipToNextPage and canFinishWizard again.
					setWorkOfflineSelected(btnWorkOffline.getSelection());
					getContainer().updateButtons();
				}
				
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}

		setControl(container);
	}

	/**
	 * Only the manual choice leads to the manual settings page; Automatic Detection and Work
	 * Offline both return the auto-configuration page, although canFlipToNextPage keeps Next
	 * disabled while offline is chosen.
	 */
	public IWizardPage getNextPage() {
		if(btnManuallySet.getSelection())
			return manuallySetSettingsPage;
		else
			return autoConfigPage;
	}
	
	@Override
	public boolean canFlipToNextPage() {
		// Next is enabled for every choice except Work Offline, which can only be chosen when
		// canGoOffline was true.
		if(this.btnWorkOffline != null && btnWorkOffline.getSelection()) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean canFinishWizard() {
		// Finishing from this page is possible only while Work Offline is selected; with no
		// offline button it is never possible.
		if(this.btnWorkOffline != null && btnWorkOffline.getSelection()) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Returns false for every state of the page.
	 */
	@Override
	public boolean performBack() {
		return false;
	}
	
}
