/*
 * Shows the connection settings picked earlier in the wizard, checks once that they can reach the
 * server, and saves them when the wizard finishes. The first call to isPageComplete starts the
 * check: runFinalTest runs a FinalConnectionTester through the wizard container's progress
 * monitor, then schedules a background Job that waits for the tester and hands its statuses to
 * renderResults on the UI thread. renderResults either lists the failures, with an optional
 * copy-to-clipboard report, or reports success, possibly after the user confirms an insecure
 * connection. It then sets finalTestSucceded, may replace connSettings with the detected working
 * setting, and refreshes the wizard buttons so isPageComplete is asked again. performFinish stores
 * whatever connSettings holds at that point.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettingsDetectionRequest;
import com.privavik.pulse2.common.http.NetworkDetectionResults;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizard;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizardPage;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class DisplaySelectedSettingsPage extends CommunicationsWizardPage {

	/**
	 * Set only in renderResults on the UI thread. It stays false until results arrive, so Finish
	 * remains disabled while the test runs.
	 */
	boolean finalTestSucceded = false;
	AbstractConnectionSettings connSettings;
	private Composite control;
	/**
	 * Guards runFinalTest so that repeated isPageComplete calls from the wizard start the test
	 * only once.
	 */
	private boolean finalTestStarted = false;
	/**
	 * Passed unchanged to CommunicationsServices.setActiveConnectionSettings in performFinish.
	 */
	private boolean saveAuthInfo;
	/**
	 * Holds the status label at first; on failure renderResults disposes that label and fills this
	 * composite with per-failure labels.
	 */
	Composite validationResults;
	private static final String FINAL_TEST_FAILED_LOG_MSG = "Final Test on Connectivity Wizard failed";

	
	/**
	 * The description and every label text on this page come from DelegatingPropertyService keys,
	 * with the given English string as the fallback.
	 */
	protected DisplaySelectedSettingsPage(IWizard wizard, AbstractConnectionSettings settings, boolean saveAuthInfo) {
		super(wizard);
		this.connSettings = settings;
		this.saveAuthInfo = saveAuthInfo;
		setDescription(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.installer.commwizard.display.settings.page.description",
						"The following settings will be saved:"));
	}

	boolean isSaveAuthInfo() {
		return saveAuthInfo;
	}

	@Override
	public boolean performFinish() {
		// connSettings may by now be the first viable setting found by the test rather than the
		// settings passed to the constructor.
		CommunicationsServices.setActiveConnectionSettings(connSettings,
				saveAuthInfo);
		return true;
	}
	
	@Override
	public boolean canFinishWizard() {
		// Finish is allowed only once the final test has started and succeeded, because
		// isPageComplete decides both.
		return isPageComplete();
	}

	public boolean isPageComplete() {
		// The first query starts the test and answers false. The later updateButtons call in
		// renderResults makes the wizard ask again, and then the stored result is returned.
		if(!finalTestStarted) {
			runFinalTest();
			 // go to not page complete to wait for results
			return false;
		}
		return finalTestSucceded;
	}

	public void createControl(Composite parent) {
		// Builds the summary of the chosen settings, a status label and a hidden copy button.
		// setNeedsProgressMonitor must be on before runFinalTest, because getContainer().run
		// reports through that monitor.
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(1, false));
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		((CommunicationsWizard)getWizard()).setNeedsProgressMonitor(true);
		
		Label tmpLabel = new Label(control, SWT.NONE);
		tmpLabel.setText(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.installer.commwizard.display.settings.selected.label",
						"The following network settings have been selected:"));
		
		// ConnectionSettingsComposite is expected to have set GridData as its layout data, since
		// the next lines cast it to GridData and indent it.
		ConnectionSettingsComposite comp = new ConnectionSettingsComposite(control,getImageSupplier());
		comp.updateConnectionSettings(connSettings);
		((GridData)comp.getLayoutData()).horizontalIndent = 15;
		((GridData)comp.getLayoutData()).verticalIndent = 4;

		tmpLabel = new Label(control, SWT.NONE);
		tmpLabel
				.setText(DelegatingPropertyService
						.getInstance()
						.getStringProperty(
								"com.privavik.pulse.installer.commwizard.validating.connectivity.label",
								"Validating connectivity with these settings:"));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.verticalIndent = 6;
		tmpLabel.setLayoutData(gd);		
		
		
		// Layout data for validationResults. It fills the leftover space and has zero margins, so
		// the failure labels added later line up with the settings summary above.
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 15;
		gd.verticalIndent = 4;

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		
		validationResults = new Composite(control, SWT.NONE);
		validationResults.setLayout(layout);
		validationResults.setLayoutData(gd);
		
		
		statusLabel = new Label(validationResults, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		statusLabel.setLayoutData(gd);

		statusLabel
				.setText(DelegatingPropertyService
						.getInstance()
						.getStringProperty(
								"com.privavik.pulse.installer.commwizard.final.test.started.text",
								"Checking connectivity to server..."));		
		
		FontData data = statusLabel.getFont().getFontData()[0];
		// A bold copy of the label's first font. This page creates it, so the dispose listener
		// below must release it along with the control. The failure summaries in renderResults
		// reuse it.
		bold = new Font(parent.getDisplay(),data.getName(),data.getHeight(),data.getStyle()|SWT.BOLD);
		statusLabel.setFont(bold);	
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				bold.dispose();
			}
		});
		
		// Kept hidden until renderResults finds at least one failure that is not a cancellation.
		copyToClipboard = new Button(control,SWT.NONE);
		copyToClipboard.setText(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.commwizard.copy.to.clipboard.label","Copy to Clipboard"));
		copyToClipboard.setLayoutData(new GridData(SWT.CENTER,SWT.BOTTOM,false,false));
		copyToClipboard.setVisible(false);
		setControl(control);
	}

	private void runFinalTest() {
	
		// Set before anything else, so the test is not started twice even if running it fails.
		finalTestStarted = true;
		
		// The tester records its outcome in its own fields. Both the Job below and the failed()
		// call read that outcome through this one instance.
		final FinalConnectionTester tester = new FinalConnectionTester(connSettings);
		
		// use the progress monitor running in another thread
		try {
			
			// Forked and cancelable. A failure here is logged and ends the test with its error, and
			// the job is still scheduled to wait for the tester.
			getContainer().run(true, true, tester);
		} catch (InvocationTargetException e) {
			Logger.getLogger(DisplaySelectedSettingsPage.class.getName()).log(
					Level.WARNING, FINAL_TEST_FAILED_LOG_MSG, e);
			tester.failed(e.getCause());
		} catch (InterruptedException e) {
			Logger.getLogger(DisplaySelectedSettingsPage.class.getName()).log(
					Level.WARNING, FINAL_TEST_FAILED_LOG_MSG, e);

		}
		//  the results will be asynchronously updated
		Job job = new Job("CommunicationsWizard:FinalTest") {
			// Polls every 50 ms until the tester marks itself finished. The statuses are read only
			// after that, because they are null until run or failed assigns them.
			protected IStatus run(IProgressMonitor monitor) {
				while(true){
					if(tester.isTestFinished()) {
						break;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						Logger.getLogger(DisplaySelectedSettingsPage.class.getName()).log(
								Level.WARNING, FINAL_TEST_FAILED_LOG_MSG, e);
					}				
				}

				final List<ConnectionStatus> statuses = tester.getConnectionStatuses();
				
				// Widgets may only be touched on the UI thread, so rendering is posted with
				// asyncExec instead of being run in this Job thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						renderResults(tester,statuses);
					}
				});
										
				return Status.OK_STATUS;
			}			
		};
		
		job.schedule();			
		
	}

	/**
	 * True if any status reports a connection. A successful tester run returns only
	 * OK_CONNECTION_STATUS, so that case takes the success branch of renderResults.
	 */
	private boolean isConnected(Collection<ConnectionStatus> statuses) {
		for(ConnectionStatus status : statuses) {
			if(status.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on the UI thread. It ends by calling updateButtons, which makes the wizard read the new
	 * finalTestSucceded through isPageComplete.
	 */
	void renderResults(FinalConnectionTester tester, Collection<ConnectionStatus> statuses) {
		if(!isConnected(statuses)) {
			// failure
			statuses = dedupStatuses(statuses);
			int nbrFailures = 0;
			boolean needErrorDetails = false;	
			// The "Checking connectivity" label is removed. The failure summaries and messages
			// added to validationResults take its place.
			statusLabel.dispose();
			boolean titleSet = false;
			// Only the first three deduplicated failures get labels on the page. Every failure
			// that is not a cancellation is still written to the clipboard report.
			int MAX_FAILURES_DETAILS=3;	
			final StringWriter errors = new StringWriter();
			final PrintWriter errorWriter = new PrintWriter(errors);
			
			
			
			errorWriter.println("Failure connecting to "+URIUtil.toUnencodedString(connSettings.getServerURI()));
			
			if(connSettings.getProxies() != null) {
				for (IProxyData proxy: connSettings.getProxies()) {
					errorWriter.print("proxy: "+proxy.getType().toLowerCase()+"://"+proxy.getHost()+":"+proxy.getPort());
					if(proxy.getUserId() == null) { 
						errorWriter.println(" (no authentication)");
					} else {
						errorWriter.println(" ("+proxy.getUserId()+" / "+(proxy.getPassword() == null ? "<no pass>" : "*******") +")");
					}
				}
			}
			
			if(connSettings.getNonProxyHosts() != null &&  connSettings.getNonProxyHosts().length > 0){
				errorWriter.println("non-proxy hosts: "+Arrays.asList(connSettings.getNonProxyHosts()));
			}
			
			
			// nbrFailures counts every status, including those past the third and cancellations,
			// so report numbers follow each status's position. For example, a cancellation first
			// and a timeout second gives "Error #2" for the timeout.
			for (ConnectionStatus status : statuses) {
				if(nbrFailures < MAX_FAILURES_DETAILS) {
					if(status.getSummary() != null) {
						// The first summary label has no top indent and later ones get 4 pixels,
						// which spaces out the failure groups.
						Label newLabel = new Label(validationResults, SWT.NONE);
						newLabel.setText(status.getSummary());
						GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
						if(!titleSet) {	
							titleSet = true;
						} else {
							gd.verticalIndent = 4;
						}
						newLabel.setFont(bold);
						newLabel.setLayoutData(gd);
					}
					if (status.getMessage() != null) {
						// The wrapped message is given a 400-pixel width hint. Without it, a long
						// message would widen the page instead of wrapping.
						Label newLabel = new Label(validationResults, SWT.WRAP);
						newLabel.setText(status.getMessage());
						GridData gd = new GridData();
						gd.horizontalAlignment = SWT.FILL;
						gd.grabExcessHorizontalSpace = true;
						gd.widthHint = 400;
						
						newLabel.setLayoutData(gd);
					}	
					
				}
				nbrFailures++;
				// Cancellation statuses are shown on the page but left out of the report. A
				// cancel-only result therefore leaves the copy button hidden.
				if(!(status.getException() instanceof OperationCanceledException)) { // don't log expected canceled operation from communications wizard   
					needErrorDetails = true;
					
					errorWriter.println();
					errorWriter.println("Error #"+nbrFailures+": "+status.getSummary());
					errorWriter.println(status.getMessage());
					if(status.getException() != null) {
						errorWriter.println(status.getException().toString());
					}
				}
			}
			
			// The report text is frozen into clipboardContents here. Clicking the button later
			// copies this snapshot as plain text and then confirms with a dialog.
			if(needErrorDetails) {
				copyToClipboard.setVisible(true);
				errorWriter.flush();

				final String clipboardContents = errors.toString();
				
				copyToClipboard.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// The Clipboard is created and disposed on each click, so it holds no
						// native resource between clicks.
						Clipboard cb = new Clipboard(copyToClipboard.getDisplay());
						TextTransfer textTransfer = TextTransfer.getInstance();
						Transfer[] transfers= new Transfer[]{textTransfer};
						cb.setContents(new Object[]{clipboardContents},transfers);
						cb.dispose();
						MessageDialog.openInformation(copyToClipboard.getShell(),
								DelegatingPropertyService.getInstance().getStringProperty(
										"com.privavik.pulse.installer.commwizard.copy.to.clipboard.success.title", "Copy Successful"),
								DelegatingPropertyService.getInstance().getStringProperty(
										"com.privavik.pulse.installer.commwizard.copy.to.clipboard.success.label", "Your clipboard now contains the connectivity test failure(s)."));	
						
					}
				});
				
			}
			// Lays out validationResults again so the newly added failure labels become visible.
			validationResults.layout(true);
				
		} else {
			// success
			if (tester.needsFailSafe()	&& !CommunicationsServices.isUriSecure(tester.getFirstViableSetting().getServerURI())) {
				
				// the server prefers connection over secure channels but we are insecure.
				statusLabel.setText(DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.installer.commwizard.final.test.request.insecure.con.auth.text",
						"Confirming use of an insecure connection..."));
				// Reached only when a viable setting was found but the tester marked it as needing
				// fail-safe and its server URI is not secure. In that case the user must accept
				// the insecure connection.
				final String title = DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.installer.commwizard.need.failsafe.dialog.title",
						"Confirm Insecure Connection");
				final String content = DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.installer.commwizard.need.failsafe.dialog.content",
						"You have chosen to use an insecure connection to communicate to the Pulse server.  " +
						"Your password will still be securely encrypted however other data will be passed in clear text.  " +
						"Would you like to continue using this selected setting?");
				
				// Accepting adopts the detected setting, which performFinish will then save.
				// Declining leaves connSettings unchanged and keeps Finish disabled.
				if(MessageDialog.openQuestion(getShell(),title, content)) {
					statusLabel
							.setText(DelegatingPropertyService
									.getInstance()
									.getStringProperty(
											"com.privavik.pulse.installer.commwizard.final.test.success.text",
											"Success!"));
					connSettings = tester.getFirstViableSetting();
					finalTestSucceded = true;

				} else {
					statusLabel
							.setText(DelegatingPropertyService
									.getInstance()
									.getStringProperty(
											"com.privavik.pulse.installer.commwizard.final.test.failed.no.insecure.allowed.text",
											"Failed! Not permitted to use an insecure connection."));	
					finalTestSucceded = false;
				}
			} else {
				// Plain success: the first viable setting detected replaces the user's settings.
				statusLabel
						.setText(DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.installer.commwizard.final.test.success.text",
										"Success! A connection to the Pulse server has been established."));
				finalTestSucceded = true;
				connSettings = tester.getFirstViableSetting();
			}
		}

		getContainer().updateButtons();

	}

	/**
	 * Keeps one status per summary text, so identical failure messages from several detection
	 * attempts are shown once. Because the map is a TreeMap, the output is sorted by summary.
	 */
	private Collection<ConnectionStatus> dedupStatuses(
			Collection<ConnectionStatus> statuses) {
		Map<String,ConnectionStatus> deduped = new TreeMap<String, ConnectionStatus>();
		for (ConnectionStatus connectionStatus : statuses) {
			ConnectionStatus existingStatus = deduped.get(connectionStatus.getSummary());
			// The first status with a given summary is kept unless a later one is "better". For
			// example, if two "Timeout" statuses come from other-host and then from the configured
			// server URI, the second one replaces the first.
			if(existingStatus == null || isBetterThan(connectionStatus,existingStatus)) {
				deduped.put(connectionStatus.getSummary(), connectionStatus);	
			}
		}
		return deduped.values();
	}

	/**
	 * Ignores existingStatus. A status wins whenever its server URI equals the page's configured
	 * server URI.
	 */
	private boolean isBetterThan(ConnectionStatus connectionStatus,
			ConnectionStatus existingStatus) {
		// let the current settings take precedence when filtering out 
		// the failures to connect information
		if(connSettings.getServerURI().equals(connectionStatus.getServerURI())) {
			return true;
		}
		return false;
	}

	public boolean canFlipToNextPage() {
		// cannot flip to the next page but must accept or cancel the wizard on the final page
		return false;
	}

	/**
	 * No page follows, so this page is always the wizard's last step.
	 */
	public IWizardPage getNextPage() {
		return null;
	}
	
	private Label statusLabel;
	private Font bold;
	Button copyToClipboard; 
	
	/**
	 * Do not call this class outside of the scope of this page.
	 */
	private class FinalConnectionTester implements IRunnableWithProgress {
		/**
		 * Read in run and in failed. The settings come from the page when runFinalTest creates the
		 * tester.
		 */
		private AbstractConnectionSettings settings;
		private boolean finishedTest = false;
		/**
		 * Stays null until run or failed completes. The polling Job reads it only after
		 * isTestFinished reports true.
		 */
		private List<ConnectionStatus> connectionTestStatus = null;
		/**
		 * True when the first viable setting's server URI is not the preferred one. renderResults
		 * then asks for consent if that URI is also insecure.
		 */
		private boolean needsToUseFailSafe = false;
		private AbstractConnectionSettings viableSetting = null;

		public FinalConnectionTester(AbstractConnectionSettings settings) {
			this.settings = settings;
		}

		/**
		 * Runs on the container's forked thread. It polls autodetection until it completes, is
		 * canceled, or times out, then turns the outcome into statuses.
		 */
		public void run(IProgressMonitor monitor)
				throws InterruptedException {
			finishedTest = false;
			// prefer proxies only when the settings contain any
			boolean preferProxies = true;
			// Proxies are preferred only when the settings actually list some. Null or an empty
			// array makes autodetection try without that preference.
			if(settings.getProxies()==null || settings.getProxies().length==0) {
				preferProxies = false;
			}
			ConnectionSettingsDetectionRequest options = new ConnectionSettingsDetectionRequest(settings.getProxies(),settings.getNonProxyHosts(),preferProxies);
			long CONNECT_TIMEOUT = 30000; // 30s timeout for connections
			long timeout = -1;
			NetworkDetectionResults results = CommunicationsServices.autoDetectConnectionSettings(options, false, monitor);
			// The 30-second limit starts only once a viable setting exists. For example, if one
			// appears 2 s in, waiting stops at about 32 s even if detection is still incomplete,
			// and the viable setting found so far is used.
			while (!results.isComplete()) {
				
				if( !monitor.isCanceled()) { 
					
					if(timeout == -1 && !results.getViableSettings(true).isEmpty()) {
						timeout = System.currentTimeMillis() + CONNECT_TIMEOUT;
					}
					if(timeout != -1 && System.currentTimeMillis() > timeout) {
						break;
					}
					Thread.sleep(100);
					
				} else {
					break;
				}

			}
			// Checked again after the loop, because a cancel also ends the loop. A canceled run
			// gives one status carrying OperationCanceledException, which renderResults leaves out
			// of the report.
			if(monitor.isCanceled()) {
				connectionTestStatus=Arrays.asList(new ConnectionStatus[]{new ConnectionStatus(false,null,DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.installer.commwizard.connection.validation.canceled", "Connection validation cancelled"),null,false,
						new OperationCanceledException())});
				finishedTest = true;
				return;
			}
			
			
			
			// see if a viable connection is detected
			if(results.getViableSettings(true).size() > 0) {
				connectionTestStatus= Arrays.asList(new ConnectionStatus[]{ConnectionStatus.OK_CONNECTION_STATUS});
				// get 1st viable connection setting
				final AbstractConnectionSettings setting = results.getViableSettings(true).iterator().next();
				needsToUseFailSafe = !setting.isServerURIPreferred();
				viableSetting = setting;
			} else {
				// With no viable setting, the detection failures become the statuses that
				// renderResults deduplicates and lists.
				connectionTestStatus = results.getConnectionFailures();
			}
			finishedTest = true;
		}

		public List<ConnectionStatus> getConnectionStatuses() {
			return connectionTestStatus;
		}
		public AbstractConnectionSettings getFirstViableSetting() {
			return viableSetting;
		}
		public boolean isTestFinished() {
			return finishedTest;
		}
		public boolean needsFailSafe() {
			return needsToUseFailSafe;
		}

		/**
		 * Ends a test whose run threw, with the error as its only status.
		 */
		void failed(Throwable e) {
			// The status carries the configured server URI, the error's text as the message, and
			// the error itself. Because the error is not a cancellation, the copy button is shown
			// for it.
			connectionTestStatus = Arrays.asList(new ConnectionStatus[]{new ConnectionStatus(false, settings.getServerURI(), DelegatingPropertyService.getInstance().getStringProperty(
					"com.privavik.pulse.installer.commwizard.connection.validation.failed", "Connection validation failed"), e.toString(), false, e)});
			finishedTest = true;
		}
	}

}
