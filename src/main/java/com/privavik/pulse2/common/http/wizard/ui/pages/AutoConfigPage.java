/*
 * Shows a waiting page with one status icon each for the direct, auto-detected proxy and last
 * known proxy connection styles while network detection runs. The first isPageComplete call starts
 * the tests. A CommunicationsTester, seeded with the last known good proxies and non-proxied
 * hosts, runs in the wizard container's progress context. Meanwhile a background Job polls it
 * every 50 ms and switches each icon to the done image on the UI thread. Once all results are
 * complete, the job stores them and moves to a DisplayDetectedSettingsPage holding the viable
 * settings. Going back clears the results, so the tests run again on the next visit.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.NetworkDetectionResults;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsTester;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizard;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard page that shows the wait state and the internal tests status
 */
public class AutoConfigPage extends CommunicationsWizardPage {

	private Composite container;

	private Label lblDirect;
	/**
	 * Holds the wait image until the direct test completes, then the done image; the other img
	 * labels work the same way for their styles.
	 */
	protected Label imgDirect;

	private Label lblAuto;
	protected Label imgAuto;

	private Label lblLastKnown;
	protected Label imgLastKnown;

	/**
	 * Stays null until the polling job sees complete results; isPageComplete and getNextPage both
	 * depend on it.
	 */
	protected NetworkDetectionResults detectionResults = null;
	/**
	 * Guards startTests, so only the first isPageComplete call after construction or reset
	 * launches detection.
	 */
	private boolean testStarted = false;

	protected AutoConfigPage(IWizard parent) {
		super(parent);

		setDescription(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.installer.commwizard.autoconfig.page.description",
						"Please wait while Pulse tries to autodetect your network settings."));
	}

	/**
	 * The wizard is asked for a progress monitor before the controls are built, because startTests
	 * runs the tester through getContainer().run, which reports progress there. The page shows a
	 * message block above a centred two-column grid with an icon and a label per connection style.
	 */
	public void createControl(Composite parent) {

		((CommunicationsWizard) getWizard()).setNeedsProgressMonitor(true);
		container = new Composite(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		gridLayout.verticalSpacing = 8;
		container.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(gridData);

		Composite messageComposite = new Composite(container, SWT.NONE);
		messageComposite.setLayout(new GridLayout(1, false));

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		messageComposite.setLayoutData(gridData);

		Label message = new Label(messageComposite, SWT.WRAP);

		message.setText(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.installer.commwizard.autoconfig.please.wait.message",
						"Pulse is automatically checking your connectivity to the Pulse server including verifying if you have any system proxies, or previously used proxies available.  Once complete, Pulse will give you the option of choosing your preferred way of talking to the Pulse server.\n\nPlease wait while Pulse detects settings..."));

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		// A 320-pixel width hint makes the long wrapping message break into lines instead of
		// widening the page.
		gridData.widthHint = 320;
		message.setLayoutData(gridData);

		Composite results = new Composite(container, SWT.NONE);

		gridData = new GridData(SWT.CENTER, SWT.TOP, true, true);
		results.setLayoutData(gridData);
		// Controls are added icon first, then text, so two columns pair each icon with its label.
		GridLayout resultsGrid = new GridLayout(2, false);
		resultsGrid.verticalSpacing = 10;
		results.setLayout(resultsGrid);

		imgDirect = new Label(results, SWT.NONE);
		lblDirect = new Label(results, SWT.NONE);
		lblDirect.setText(DelegatingPropertyService.getInstance()
				.getStringProperty(
						"com.privavik.pulse.installer.commwizard.autoconfig.direct.connection.text",
						"Direct Connection"));
		lblDirect.setAlignment(SWT.RIGHT);

		imgAuto = new Label(results, SWT.NONE);
		lblAuto = new Label(results, SWT.NONE);
		lblAuto.setText(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.installer.commwizard.autoconfig.autodetected.proxy.connection.text",
						"Auto-Detected Proxies"));
		lblAuto.setAlignment(SWT.RIGHT);

		imgLastKnown = new Label(results, SWT.NONE);
		lblLastKnown = new Label(results, SWT.NONE);
		lblLastKnown.setText(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.installer.commwizard.autoconfig.lastknown.proxy.connection.text",
						"Last known Proxies"));
		lblLastKnown.setAlignment(SWT.RIGHT);
		// Without stored last known proxies this row is greyed out, though its icon still moves
		// from the wait image to the done image.
		if (!hasLastKnownProxies()) {
			imgLastKnown.setEnabled(false);
			lblLastKnown.setEnabled(false);
		}

		// Also called on reset, so every run starts with all three icons showing the wait image.
		resetTestImages();
		setControl(container);
	}

	private void resetTestImages() {
		imgAuto.setImage(getWaitImage());
		imgLastKnown.setImage(getWaitImage());
		imgDirect.setImage(getWaitImage());
	}

	/**
	 * Starts the detection tests on the first call. The page is complete
	 * once the detection results are complete.
	 */
	@Override
	public boolean isPageComplete() {
		// canFlipToNextPage and getNextPage also call this method, so whichever is asked first
		// starts detection.
		if (!testStarted) {
			startTests();
			return false;
		} else if (detectionResults == null || !detectionResults.isComplete())
			return false;
		return true;
	}

	public IWizardPage getNextPage() {
		// Once detection is complete, every call builds a new DisplayDetectedSettingsPage from the
		// viable settings. While detection is pending it returns null.
		if (isPageComplete()) {
			return new DisplayDetectedSettingsPage(getWizard(),
					detectionResults.getViableSettings(true));
		}
		return null;
	}

	private boolean hasLastKnownProxies() {
		// Calls the serializer twice; null and an empty array both count as no last known proxies.
		return ConnectionSettingsSerializer.getLastKnownGoodProxies() != null
				&& ConnectionSettingsSerializer.getLastKnownGoodProxies().length != 0;
	}

	private Image getWaitImage() {
		return getImage("com.privavik.pulse.installer.commwizard.progress.indeterminate");
	}

	protected Image getDoneImage() {
		return getImage("com.privavik.pulse.installer.commwizard.progress.complete");
	}

	public boolean canFlipToNextPage() {
		return isPageComplete();
	}

	/**
	 * Returns true after clearing the results, so returning to this page later reruns detection.
	 */
	public boolean performBack() {
		resetAutodetectionResults();
		return true;
	}

	public void resetAutodetectionResults() {
		// Clearing testStarted makes the next isPageComplete call start a fresh tester.
		detectionResults = null;
		testStarted = false;

		resetTestImages();
	}

	private void startTests() {
		// Set first so that re-entrant isPageComplete calls, such as those from the button update
		// that setPageComplete triggers, do not start a second run.
		testStarted = true;
		detectionResults = null;
		setPageComplete(false);

		// The serializer's proxy and host arrays may be null, as hasLastKnownProxies allows.
		final CommunicationsTester tester = new CommunicationsTester(
				ConnectionSettingsSerializer.getLastKnownGoodProxies(),
				ConnectionSettingsSerializer.getLastKnownGoodNonProxiedHosts());
		// Set once the tester's run has returned: completed, canceled or failed.
		final AtomicBoolean testerEnded = new AtomicBoolean();

		// launch a job that updates the UI as test results are returned
		new Job("Detecting network settings") {

			// These flags persist across reschedules of this one Job instance, so each done icon
			// is set only once.
			boolean directComplete = false;
			boolean autoComplete = false;
			boolean knownProxyComplete = false;

			@Override
			public IStatus run(IProgressMonitor monitor) {
				// Read before the checks, so that results completed by a run that has ended are
				// still seen once.
				boolean lastCheck = testerEnded.get();
				try {
					// The tester reports false until its run has assigned results, so early polls
					// fall through.
					if (!directComplete
							&& tester
									.isComplete(NetworkDetectionResults.ConnectionStyle.DIRECT)) {
						directComplete = true;
						markDirectTestDone();
					}
					if (!autoComplete
							&& tester
									.isComplete(NetworkDetectionResults.ConnectionStyle.AUTO_PROXY)) {
						autoComplete = true;
						markAutodetectedProxiesTestDone();
					}
					if (!knownProxyComplete
							&& tester
									.isComplete(NetworkDetectionResults.ConnectionStyle.SPECIFIED_PROXIES)) {
						knownProxyComplete = true;
						markKnownProxiesTestDone();
					}
					// check if we're done
					if (tester != null && tester.getResults() != null
							&& tester.getResults().isComplete()) {
						// Once this is non-null, the finally block stops rescheduling and
						// isPageComplete returns true.
						detectionResults = tester.getResults();

						// stop the tester if it's still running
						tester.stop();

						// Button updates and page changes touch SWT widgets, so they are posted to
						// the UI thread; by then getNextPage sees the stored results.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								getWizard().getContainer().updateButtons();
								getContainer().showPage(getNextPage());
							}
						});
					}
				} finally {
					// Reschedules itself while no complete results are known and the tester still
					// runs, including after an exception in the checks.
					if (detectionResults == null && !lastCheck) {
						// While the tester runs with results incomplete, detectionResults is null
						// and lastCheck is false, so the job runs again 50 ms later. After the run
						// ends, one more pass happens, then polling stops even if results never
						// completed.
						schedule(50);
					}
				}
				// Reached only when the checks did not throw.
				return Status.OK_STATUS;
			}

		}.schedule();

		try {
			// With fork and cancelable both true, the tester runs off the UI thread and the user
			// can cancel through the monitor, which ends the tester's wait loop. This call returns
			// when the tester's run returns.
			getContainer().run(true, true, tester);
		} catch (InvocationTargetException e) {
			Logger.getLogger(AutoConfigPage.class.getName()).log(Level.SEVERE,
					"An error occurred while autodetecting network settings", e);
		} catch (InterruptedException e) {
			Logger.getLogger(AutoConfigPage.class.getName()).log(Level.SEVERE,
					"An error occurred while autodetecting network settings", e);
		} finally {
			// Set in finally, so the polling job stops after its next pass even if the run failed
			// or was interrupted.
			testerEnded.set(true);
		}
	}

	/**
	 * Each mark method posts its icon change to the UI thread because the polling job calls it
	 * from a background thread.
	 */
	protected void markDirectTestDone() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				imgDirect.setImage(getDoneImage());
			}
		});
	}

	protected void markAutodetectedProxiesTestDone() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				imgAuto.setImage(getDoneImage());
			}
		});
	}

	protected void markKnownProxiesTestDone() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				imgLastKnown.setImage(getDoneImage());
			}
		});
	}
}
