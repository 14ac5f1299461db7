/*
 * Runs an installer pass for the Pulse client. initialize parses the launch arguments into an
 * install definition and points the p2 data area at the client configuration directory. showDialog
 * opens the progress dialog, and install schedules a background job that calls installSoftware.
 * installSoftware drives the install handler through a fixed sequence of steps, checks for
 * cancellation between them, and reports failures as IStatus values. The job shows those failures
 * through handleStatus, then clears isRunning and wakes the display so the UI thread sees that the
 * run has ended.
 */
package com.privavik.pulse2.client.installer.ui.application;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.installer.common.InstallHandler;
import com.privavik.pulse2.client.installer.common.PulseInstallDefinition;
import com.privavik.pulse2.client.installer.ui.dialog.IImageSupplier;
import com.privavik.pulse2.client.installer.ui.dialog.ProgressMonitorDialog;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.internal.adaptor.BasicLocation;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Provisions the Pulse installer.
 */
@SuppressWarnings("restriction")
public class PulseApplicationProvisioner {

	/**
	 * Holds null until setSharedInstance stores an instance; nothing in this class sets it on its
	 * own.
	 */
	private static PulseApplicationProvisioner _sharedInstance = null;

	/**
	 * Set to true by the constructor, initialize and install, and cleared only in the install
	 * job's finally block.
	 */
	protected boolean isRunning;
	/**
	 * Holds null until installSoftware sets it to EXIT_OK; an update run that downloaded something
	 * changes it to EXIT_RESTART.
	 */
	private Object returnValue;

	private PulseInstallDefinition definition;
	protected ProgressMonitorDialog dialog;
	Logger logger = Logger.getLogger(PulseApplicationProvisioner.class.getName());
	/**
	 * Set only when installSoftware reaches its final successful return.
	 */
	private IProfile profile;
	
	public PulseApplicationProvisioner() {
		isRunning = true;
	}

	/**
	 * Returns false when the definition rejects its arguments. A null context passes null
	 * arguments; otherwise the APPLICATION_ARGS entry is cast to String[].
	 */
	public boolean initialize(IApplicationContext context) throws Exception {
		isRunning = true;
		definition = new PulseInstallDefinition();
		// The two checks cover the null and non-null context cases separately, so
		// definition.initialize runs exactly once.
		if (context == null && !definition.initialize(null)) {
			return false;
		}
		
		if (context != null && !definition.initialize((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS))) {
			return false;
		}
		// The system property and the BasicLocation below use the same key and both resolve to the
		// client configuration directory, passed to BasicLocation as a URL with a trailing slash.
		System.setProperty("eclipse.p2.data.area", PulseClientPaths.getInstance().getConfigurationDirectory().getAbsolutePath()); //$NON-NLS-1$
		URI agentLocalUri = ((IAgentLocation)P2Provider.service(IAgentLocation.class)).getRootLocation();
		new BasicLocation("eclipse.p2.data.area", URIUtil.toURL(agentLocalUri), false, null).set(makeURLWithSlash(PulseClientPaths.getInstance().getConfigurationDirectory()), false); //$NON-NLS-1$
		// Runs only after the definition has accepted the arguments and the data area is set.
		definition.setupUniqueHandshakeID();
		return true;
	}
	
	/**
	 * A URL without a trailing slash loses its last segment when relative paths are resolved
	 * against it, so one is added if missing, for example "file:/opt/conf" becomes
	 * "file:/opt/conf/".
	 */
	private URL makeURLWithSlash(File dir) throws MalformedURLException {
		String extForm = dir.toURL().toExternalForm();
		if (!extForm.endsWith("/")) {
			extForm += "/";
		}
		return new URL(extForm);
	}

	public void showDialog(String title, IImageSupplier imageSupplier) {
		showDialog(title, null, imageSupplier);
	}
	
	/**
	 * The dialog stored here supplies the parent shell for handleStatus, which shows no message
	 * box while the dialog is null or its shell is disposed.
	 */
	public void showDialog(String title, String description, IImageSupplier imageSupplier) {
		Display display = Display.getDefault();
		dialog = new ProgressMonitorDialog(display, title, description, imageSupplier);
		dialog.open();
	}

	/**
	 * Returns as soon as the job is scheduled; the install itself runs on the job's thread.
	 */
	public void install(String jobName, final String errorDialogTitle, final IProgressMonitor monitor, final boolean isNewInstall, final boolean forceRepair, final boolean explorerSilent) throws Exception {
		isRunning = true;
		final InstallHandler handler = new InstallHandler(definition);
		Job job = new Job(jobName) {

			// progress is reported to the monitor passed to install, not to the job's own monitor
			@Override
			protected IStatus run(IProgressMonitor jobMonitor) {
				try {
					final IStatus result = installSoftware(handler, monitor, isNewInstall, forceRepair, explorerSilent);
					// Any non-OK result, including the cancel status, is logged in full as a
					// warning. The user sees a generic connectivity message instead, and the job
					// still returns OK.
					if (!result.isOK()) {
						StringBuffer sb = new StringBuffer();
						displayStatus(result, sb);
						Logger.getLogger("com.privavik.pulse2.client.installer.ui").log(Level.WARNING, sb.toString()); //$NON-NLS-1$
						handleStatus(new Status(IStatus.ERROR, "com.privavik.pulse2.client.installer.ui", "Could not install the Pulse Explorer. This commonly occurs\n" +
								"when the server cannot be reached either due to the server\n" +
								"being unavailable or your network connectivity being\n" +
								"disrupted.\n\n" +
								"Please clean up your installation directory and try again after\n" +
								"confirming that you have network connectivity. See the log file\n" +
								"for further details."),
								errorDialogTitle);
						return Status.OK_STATUS;
					}
					
					// An OK result only produces a message box when it is a multi-status.
					handleStatus(result, errorDialogTitle);
				} catch(OutOfMemoryError e) {
					String errorMessage = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.common.could.not.install.pulse.out.of.memory.message", "Could not install Pulse.\n\n" +
							"Not enough memory could be allocated to finish the installation. Contact\n" +
							"your administrator to determine the best remedy.");
					handleStatus(new Status(IStatus.ERROR, "com.privavik.pulse2.client.installer.ui", errorMessage, e), "Error");
				} catch(Throwable e) {
					String errorMessage = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.common.could.not.install.pulse.unexpected.error.message", "Could not install Pulse.\n\n" +
									"An unexpected error has occured, please see the error logs for more details.");
					handleStatus(new Status(IStatus.ERROR, "com.privavik.pulse2.client.installer.ui", errorMessage, e), "Error");
				} finally {
					// Runs on every exit path, so isRunning is cleared even after an error, and
					// the woken display can notice the change.
					Display display = Display.getDefault();
					PulseApplicationProvisioner.this.isRunning = false;
					display.wake();
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * A cancel status is ignored. Otherwise a box appears only for a non-OK result or a
	 * multi-status. syncExec blocks the calling job thread until the user closes the box.
	 */
	protected void handleStatus(final IStatus result, final String errorDialogTitle) {
		if (result.getSeverity() == IStatus.CANCEL) {
			return;
		}
		Display display = Display.getDefault();
		if (!result.isOK() || result.isMultiStatus()) {
			display.syncExec(new Runnable() {
				public void run() {
					StringBuffer sb = new StringBuffer();
					displayStatus(result, sb);
					if (dialog != null && (dialog.getShell() != null && !dialog.getShell().isDisposed())) {
						MessageBox messageBox = new MessageBox(dialog.getShell(), SWT.ABORT | SWT.ICON_ERROR);
						messageBox.setMessage(sb.toString());
						messageBox.setText(errorDialogTitle);
						messageBox.open();
					}
				}
			});
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Walks the status tree depth-first, one message per line, and echoes each message and stack
	 * trace to stderr. For example, a multi-status "A" with children "B" and "C" yields
	 * "A\nB\nC\n".
	 */
	protected void displayStatus(IStatus result, StringBuffer sb) {
		System.err.println(result.getMessage());
		if (result.getException() != null) {
			result.getException().printStackTrace();
		}
		sb.append(result.getMessage() + "\n"); //$NON-NLS-1$
		if (result.isMultiStatus()) {
			IStatus[] children = result.getChildren();
			for (int i = 0; i < children.length; i++) {
				displayStatus(children[i], sb);
			}
		}
	}

	/**
	 * Splits 101 progress units among child monitors in proportion to each step's cost. Every step
	 * returns CANCEL_STATUS on cancellation; exceptions are turned into statuses rather than
	 * thrown.
	 */
	protected IStatus installSoftware(InstallHandler handler, IProgressMonitor monitor, boolean isNewInstall, boolean forceRepair, boolean explorerSilent) {
		returnValue = IApplication.EXIT_OK;
		SubMonitor progress = SubMonitor.convert(monitor, 101);
		try {
			if (progress.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			progress.subTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.determining.installer.requirements.label", "Determining installer requirements...")); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Server communication is configured with the preferred and fallback URIs before any
			// handler step that may need it.
			CommunicationsServices.initialize(definition.getPreferredPulseServerURI(), definition.getFallbackPulseServerURI(), true);
			// In offline mode, loading instructions and checking update sites are skipped
			// entirely.
			if (!OfflineInstallerBundleService.getInstance().isEnabled()) {
				// When loadInstructions returns false, the update sites are checked. An update run
				// that finds no product updates stops here with OK, leaving returnValue at
				// EXIT_OK.
				if (!handler.loadInstructions(progress.newChild(2, SubMonitor.SUPPRESS_ALL_LABELS))) {
					logger.log(Level.FINEST, "Found new instructions"); //$NON-NLS-1$
					if (progress.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					progress.subTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.check.install.servers.label", "Checking installation servers...")); //$NON-NLS-1$ //$NON-NLS-2$
					boolean hasProductUpdates = handler.checkUpdateSites(progress.newChild(5, SubMonitor.SUPPRESS_ALL_LABELS));
					if (!isNewInstall && !hasProductUpdates) {
						logger.log(Level.FINEST, "No update needed."); //$NON-NLS-1$
						return Status.OK_STATUS;
					}
				} else {
					logger.log(Level.FINEST, "No new instructions found"); //$NON-NLS-1$
					// Keeps the bar in step by consuming the 5 units that checkUpdateSites would
					// have used.
					progress.worked(5);
				}
			}
			if (progress.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			progress.subTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.prepare.installer.definition.label", "Preparing installer definition...")); //$NON-NLS-1$ //$NON-NLS-2$
			handler.registerRepositories(progress.newChild(6, SubMonitor.SUPPRESS_ALL_LABELS));
			if (progress.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// Repair runs only for a new install. Its result feeds resolvePlan, so updates always
			// pass true.
			boolean repairSuccess = true;
			if (isNewInstall) {
				repairSuccess = handler.repairIfNeeded(progress.newChild(1, SubMonitor.SUPPRESS_ALL_LABELS), forceRepair);
			}
			progress.subTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.resolve.install.tasks.label", "Resolving install tasks...")); //$NON-NLS-1$ //$NON-NLS-2$
			handler.resolvePlan(repairSuccess, progress.newChild(8, SubMonitor.SUPPRESS_ALL_LABELS), isNewInstall);
			if (progress.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			if (OfflineInstallerBundleService.getInstance().isEnabled()) {
				progress.subTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.prepare.install.components.label", "Preparing installer components...")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				progress.subTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.download.installer.components.label", "Downloading installer components...")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Download and install take 67 of the 101 units, the largest share.
			boolean hasDownloaded = handler.downloadAndInstall(progress.newChild(67, SubMonitor.SUPPRESS_ALL_LABELS));
			
			logger.log(Level.FINEST, hasDownloaded ? "Downloaded and installed" : "Did not download and install."); //$NON-NLS-1$ //$NON-NLS-2$
			if (isNewInstall) {
				if (progress.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				
				progress.subTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.launching.label", "Launching...")); //$NON-NLS-1$ //$NON-NLS-2$
				
				handler.saveNewTimestamps();
				handler.copyJRE(progress.newChild(5, SubMonitor.SUPPRESS_ALL_LABELS));
				
				// The alive marker is cleared before launch and awaited after it.
				handler.clearAliveMarker();
				
				handler.launchSoftware(explorerSilent, progress.newChild(5, SubMonitor.SUPPRESS_ALL_LABELS));
				// A failed start only shows a warning on the dialog's shell; the returned status
				// stays OK.
				if (!handler.waitForAliveMarker()) {
					Display.getDefault().syncExec(new Runnable() {
						
						@Override
						public void run() {
							String title = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.repair.needed.title", "Pulse Failed to Start");
							String message = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.repair.needed.message", "It appears the Pulse Explorer was not able to successfully start.  If you re-run the installer, Pulse will automatically repair the installation.\n\nPlease re-run the installer now.");
							MessageDialog.openWarning(dialog.getShell(), title, message);
						}
					});
				}
				progress.done();
			} else {
				// An update that downloaded something requests a restart through returnValue.
				if (hasDownloaded) {
					returnValue = IApplication.EXIT_RESTART;
				}
				
				handler.saveNewTimestamps();
			}			
			profile = handler.getProfile();	
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		} catch (UnknownHostException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.installer.ui", "Unknown host: " + e.getMessage(), e);
		} catch (OperationCanceledException e) {
			return Status.CANCEL_STATUS;
		} catch (Exception e) {
			e.printStackTrace();
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.installer.ui", e.getMessage(), e);
		} finally {
			// Runs on every return, including the early OK and cancel returns.
			monitor.done();
			if (progress.isCanceled()) {
				logger.log(Level.FINEST, "Installation was canceled");
			}
		}
	}

	public PulseInstallDefinition getDefinition() {
		return definition;
	}

	public ProgressMonitorDialog getDialog() {
		return dialog;
	}

	/**
	 * Only meaningful after the install job has finished, since the job thread sets it.
	 */
	public Object getReturnValue() {
		return returnValue;
	}

	public IProfile getLauncherProfile() {
		return profile;
	}
	
	/**
	 * Replaces any earlier shared instance; null clears it.
	 */
	public static void setSharedInstance(PulseApplicationProvisioner _instance) {
		PulseApplicationProvisioner._sharedInstance = _instance;
	}
	
	public static PulseApplicationProvisioner getSharedInstance() {
		return PulseApplicationProvisioner._sharedInstance;
	}
}
