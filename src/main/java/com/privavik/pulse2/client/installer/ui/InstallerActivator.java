/*
 * Starts the installer bundle and supplies it with helpers. On start it stores the activator and
 * its bundle context. If client paths are not yet initialized, it sets them up, either with a
 * callback that prompts for an install directory or with none when the skip property is "true". It
 * then initializes P2Provider and registers a proxy-credential UIServices; any failure in that
 * setup is logged and ends the process. Unless console mode is requested, it then sends System.out
 * and System.err to a log file. The other methods load bundle images and look up bundles and
 * services, and they depend on start having run.
 */
package com.privavik.pulse2.client.installer.ui;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.IBaseDirectoryCallbackUI;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.installer.ui.dialog.InstallDirectoryDialog;
import com.privavik.pulse2.client.installer.ui.dialog.InstallerImageSupplier;
import com.privavik.pulse2.client.installer.ui.dialog.ProxyCredentialsUIServices;
import com.privavik.pulse2.common.IPulseInstallerPropertyConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * The activator is a singleton: getDefault returns the instance stored by start, and it returns
 * null before start and after stop.
 */
public class InstallerActivator extends Plugin implements
		IPulseInstallerPropertyConstants {
	public static final String PLUGIN_ID = "com.privavik.pulse2.client.installer.ui";

	/**
	 * When this system property is "true", start leaves System.out and System.err untouched.
	 */
	public static final String PROP_PULSE_LOGGING_SETUP = "pulse.initialized.logging";

	public static final String BUNDLE_ID = "com.privavik.pulse2.client.installer.ui";
	/**
	 * If this appears among the launch arguments, the console streams are not redirected.
	 */
	private static final String CONSOLE_ECLIPSE_ARG = "-console";

	/**
	 * Read with Boolean.getBoolean, so only a value of "true" (any case) turns redirection off.
	 */
	private static final String CONSOLE_REDIRECT_PROP = "pulse.console.redirect";

	private BundleContext context;

	private static InstallerActivator instance;

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		try {
			// This is set before the remaining steps, so getDefault already returns this activator
			// even if a later step fails.
			instance = this;
			this.context = context;

			Display.setAppName(System
					.getProperty(
							"com.privavik.pulse.installer.splash.title",
							"Pulse Installer"));

			// The directory prompt, P2Provider setup and service registration run only when paths
			// are not already initialized.
			if (!PulseClientPaths.isInitialized()) {
				// A one-element array lets the anonymous callback change the flag. The callback
				// clears it when the user cancels, so the catch block below then logs the failure
				// without showing a dialog.
				final boolean[] showErrorIfAny = new boolean[] { true };
				try {
					// Only the exact value "true" skips the prompt; if the property is unset or
					// has any other value, the callback is used.
					if (!"true"
							.equals(System
									.getProperty("com.privavik.pulse.installer.installdir.prompt.skip"))) {
						PulseClientPaths
								.initialize(new IBaseDirectoryCallbackUI() {

									// Loops until the user picks a writable directory or cancels.
									// Each pass opens a fresh dialog seeded with the same
									// baseDirectory and pumps events until its shell is disposed.
									// An unwritable choice shows an error and the loop repeats.
									public File promptForBaseDirectoryForPulse(
											File baseDirectory) {
										// prompt for a directory

										InstallDirectoryDialog dlg = null;
										Display display = Display.getDefault();
										File chosenTargetBaseDir = null;
										while (chosenTargetBaseDir == null) {
											dlg = new InstallDirectoryDialog(
													Display.getDefault(),
													baseDirectory,
													new InstallerImageSupplier());
											dlg.open();

											// Enter event loop until dialog is
											// closed
											while (!dlg.getShell().isDisposed()
													&& !display.isDisposed()) {
												// This is the standard SWT loop: it dispatches
												// pending events and sleeps when none are queued.
												if (!display.readAndDispatch())
													display.sleep();
											}

											// Cancelling, or closing the dialog with no directory,
											// leaves chosenTargetBaseDir null and ends the loop.
											if (dlg.isCanceled()
													|| dlg.getDirectory() == null) {
												chosenTargetBaseDir = null;
												break;
											}

											if (canInstallToSelectedDirectory(dlg
													.getDirectory())) {
												chosenTargetBaseDir = dlg
														.getDirectory();
											} else {
												// A temporary shell parents the error box and is
												// disposed once the box closes.
												Shell msgShell = new Shell(Display
														.getDefault());
												MessageBox msgBox = new MessageBox(
														msgShell,
														SWT.ICON_ERROR
																| SWT.OK);

												String title = DelegatingPropertyService
														.getInstance()
														.getStringProperty(
																"com.privavik.pulse.installer.access.denied.path.message.title",
																"Invalid Installation Path");

												String message = DelegatingPropertyService
														.getInstance()
														.getStringProperty(
																"com.privavik.pulse.installer.access.denied.path.message.text",
																"You don't have write access to the chosen path. Please select a different installation folder or contact your system administrator.");

												msgBox.setText(title);
												msgBox.setMessage(message);
												msgBox.open();
												msgShell.dispose();
											}
										}

										// This is false only when the user cancelled, which
										// suppresses the failure dialog in the outer catch.
										showErrorIfAny[0] = chosenTargetBaseDir != null;
										return dlg.getDirectory();
									}

									// Creates the directory if it is missing, then creates, writes
									// and deletes a ".writetest" file. If that file already
									// exists, it is only deleted. Any Throwable is logged and
									// yields false.
									private boolean canInstallToSelectedDirectory(
											File directory) {
										try {
											if (!directory.exists()) {
												directory.mkdirs();
											}

											File writeTest = new File(
													directory, ".writetest");
											if (writeTest.exists()) {
												writeTest.delete();
											} else {
												writeTest.createNewFile();
												FileWriter fw = new FileWriter(
														writeTest);
												try {
													fw.write("writetest");
												} finally {
													fw.close();
													writeTest.delete();
												}
											}

											return true;
										} catch (Throwable t) {
											Logger.getLogger(
													InstallerActivator.class
															.getName()).log(
													Level.WARNING,
													"Unable to write to selected path.",
													t);

											return false;
										}
									}

									// The stored path replaces {0} in the message. Answering Yes
									// returns true, which asks for a new directory.
									public boolean shouldChooseAlternatePath(
											File installDirectory) {
										String title = DelegatingPropertyService
												.getInstance()
												.getStringProperty(
														"com.privavik.pulse.installer.installdir.title",
														"Pulse Installer");
										String msg = DelegatingPropertyService
												.getInstance()
												.getStringProperty(
														"com.privavik.pulse.installer.missing.installdir.message",
														"It appears your previous installation directory is no longer valid.  Would you like to choose a new installation directory?\n\nOld installation directory was at:\n{0}");
										msg = MessageFormat.format(msg,
												new Object[] { installDirectory
														.getPath() });

										return MessageDialog.openQuestion(
												Display.getDefault()
														.getActiveShell(),
												title, msg);
									}

									// The question asks whether to choose a new directory, so the
									// answer is negated: Yes returns false, meaning the restricted
									// location is not kept.
									public boolean shouldContinueUsingRestrictedLocation(
											File installDirectory) {
										String title = DelegatingPropertyService
												.getInstance()
												.getStringProperty(
														"com.privavik.pulse.installer.installdir.title",
														"Pulse Installer");
										String msg = DelegatingPropertyService
												.getInstance()
												.getStringProperty(
														"com.privavik.pulse.installer.restricted.installerdir.message",
														"You have chosen a restricted installation location on this operating system; we recommend installing into a different location.  Would you like to choose a new installation directory?\n\nInstallation directory selected was:\n{0}");
										msg = MessageFormat
												.format(msg,
														new Object[] { installDirectory
																.getPath() });

										return !MessageDialog
												.openQuestion(
														Display.getDefault()
																.getActiveShell(),
														title, msg);
									}
								});
					} else {
						// No callback is passed, so none of the prompts above can appear.
						PulseClientPaths.initialize(null);
					}

					// initialize the eclipse provider
					P2Provider.initialize();
					// The service is registered under the p2 UIServices interface name with no
					// service properties.
					context.registerService(UIServices.class.getName(), new ProxyCredentialsUIServices(), null);

				} catch (Throwable ex) {
					Logger log = Logger.getLogger(PLUGIN_ID);
					log.log(Level.SEVERE, "Unable to initialize the installer",
							ex);

					// The dialog shows the exception's toString after a fixed heading.
					if (showErrorIfAny[0]) {
						MessageBox msgBox = new MessageBox(new Shell(Display
								.getDefault()), SWT.ICON_ERROR | SWT.OK);
						String title = "Failure Initializing Installer";
						String msg = "An unexpected failure occurred initializing the installer.\n\n"
								+ ex.toString();
						msgBox.setText(title);
						msgBox.setMessage(msg);
						msgBox.open();
					}

					// Any setup failure ends the JVM with status 0, whether or not the dialog was
					// shown.
					System.exit(0);
				}
			}

			List<String> args = Arrays
					.asList((((EnvironmentInfo) P2Provider
							.service(EnvironmentInfo.class))
							.getCommandLineArgs()));
			// when eclipse is launched in console mode, don't route
			// System.out/System.err
			if (args.indexOf(CONSOLE_ECLIPSE_ARG) == -1
					&& !Boolean.getBoolean(CONSOLE_REDIRECT_PROP)
					&& !"true".equals(System
							.getProperty(PROP_PULSE_LOGGING_SETUP))) {
				// Redirection happens only when three things hold: there is no -console argument,
				// the redirect property is not true, and the logging-setup property is not "true".
				try {
					File logsDir = PulseClientPaths.getInstance()
							.getLogsDirectory();
					if (!logsDir.exists())
						logsDir.mkdirs();
					String filename = "installer-console.log";
					String blueprintId = System
							.getProperty("com.privavik.pulse.client.blueprint.id");
					// For example, a blueprint id "abc" gives "profile-abc-console.log" in place
					// of "installer-console.log".
					if (blueprintId != null) {
						filename = "profile-" + blueprintId + "-console.log";
					}
					File logFile = new File(logsDir, filename);

					// These two lines still go to the original console, because the streams are
					// replaced only afterwards.
					System.out.println("Architecture: "
							+ System.getProperty("os.name") + "/"
							+ System.getProperty("os.arch"));

					System.out.println("Redirecting System.out and System.err to "
							+ logFile.getAbsolutePath());
					// Out and err share one stream. PrintStream(File) creates the file or
					// truncates an existing one.
					PrintStream ps = new PrintStream(logFile);
					System.setOut(ps);
					System.setErr(ps);
				} catch (Throwable t) {
					// If redirection fails, the original streams stay in place and this notice
					// goes to the original System.err.
					System.err
							.println("Could not redirect System.out and System.err!!!");
				}
			}
		} catch (UnsatisfiedLinkError err) {
			// the native windowing libraries for this operating system
			// and architecture could not be loaded
			JFrame frame = new JFrame();
			JOptionPane
					.showMessageDialog(
							frame,
							"The windowing libraries for your operating system and architecture are not available.\n"
									+ "Please confirm that you are using the installer that corresponds to your architecture.");
			// showMessageDialog is modal, so the empty frame appears only after the message is
			// dismissed. Closing that frame then exits the JVM.
			frame.setVisible(true);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}

	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// After stop, getContext and getDefault return null, and getService would fail on the null
		// context.
		this.context = null;
		instance = null;
	}

	public static InstallerActivator getDefault() {
		return instance;
	}

	public BundleContext getContext() {
		return context;
	}

	/**
	 * Opens the entry path inside this bundle and decodes it on the calling thread's Display; that
	 * Display is null off the UI thread. It returns null on IOException. The caller owns the
	 * returned Image and must dispose it.
	 */
	public Image image(String id) {
		try (InputStream in = Platform.getBundle(
				"com.privavik.pulse2.client.installer.ui").getEntry(id)
				.openStream()) {
			return new Image(Display.getCurrent(), in);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Looks the bundle up through PackageAdmin. It throws a RuntimeException when PackageAdmin is
	 * unavailable, when no bundle has that symbolic name, or when every match is only installed or
	 * uninstalled.
	 */
	public Bundle getBundle(String symbolicName) {
		PackageAdmin admin = (PackageAdmin) P2Provider
				.service(PackageAdmin.class);
		if (admin == null) {
			throw new RuntimeException("Package admin not available");
		}

		Bundle[] bundles = admin.getBundles(symbolicName, null);
		if (bundles == null) {
			throw new RuntimeException("Bundle not found");
		}

		// return the first bundle that is neither uninstalled nor merely installed
		for (int i = 0; i < bundles.length; i++) {
			// For example, ACTIVE (32) & (1|2) is 0, so an active bundle is returned; INSTALLED
			// (2) & 3 is 2, so an installed bundle is skipped.
			if ((bundles[i].getState()
					& (Bundle.UNINSTALLED | Bundle.INSTALLED)) == 0) {
				return bundles[i];
			}
		}

		// otherwise we didn't find the bundle
		throw new RuntimeException("Bundle not found");
	}

	/**
	 * The filter uses OSGi LDAP syntax, and a malformed filter throws InvalidSyntaxException. With
	 * no match the method returns null; otherwise it returns the first reference's service, cast
	 * unchecked to E. The finally block ungets every matching reference, including the one
	 * returned.
	 */
	public <E> E getService(Class<E> serviceClass, String filter)
			throws InvalidSyntaxException {
		ServiceReference[] serviceReferences = context.getServiceReferences(
				serviceClass.getName(), filter);
		if (serviceReferences == null || serviceReferences.length == 0) {
			return null;
		}
		try {
			return (E) context.getService(serviceReferences[0]);
		} finally {
			for (ServiceReference ref : serviceReferences) {
				context.ungetService(ref);
			}
		}
	}

}
