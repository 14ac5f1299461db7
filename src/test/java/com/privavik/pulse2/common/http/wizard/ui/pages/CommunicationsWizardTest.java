/*
 * Opens the communications wizard dialog without blocking on the test thread's Display and drives
 * its pages: it finds buttons, labels and fields in the widget tree, fires their events, then
 * pumps the event loop until a page or state appears. A local HttpServer answers 200 on every
 * path. serve gives each test server URIs with a query of their own before the dialog opens, and
 * setUp points user.home at a new temporary directory so saved settings do not carry over between
 * tests. Tests cover the welcome status, automatic detection and going back, a cancelled
 * detection, a long list of detected settings, the proxy credentials page, failing manual settings
 * copied to the clipboard, and confirming the insecure fallback.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettings;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;
import com.privavik.pulse2.common.http.wizard.ui.CommWizardDialog;
import com.privavik.pulse2.common.util.ConnectionStatus;
import com.privavik.pulse2.testsupport.Tinyproxy;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The communications wizard's pages, driven through their own buttons against a local server
 * and Debian's tinyproxy.
 */
@SuppressWarnings("restriction")
public class CommunicationsWizardTest {

	private static HttpServer server;
	private static URI up;
	/**
	 * Counter appended as a query to both URIs in serve, one higher after each call.
	 */
	private static int uris;
	private Display display;
	/**
	 * The running test's dialog; tearDown closes it only if it still has a shell.
	 */
	private CommWizardDialog dialog;
	private String home;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(0), 10);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		up = URI.create("http://localhost:" + server.getAddress().getPort() + "/pulse/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		display = Display.getDefault();
		home = System.getProperty("user.home");
		// A fresh home per test, handed to PulseClientPaths, so settings saved by one test are not
		// read by the next; tearDown restores the old value.
		System.setProperty("user.home", Files.createTempDirectory("wizard").toString());
		PulseClientPaths.initialize(null);
	}

	@After
	public void tearDown() {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		System.setProperty("user.home", home);
	}

	/**
	 * Server URIs of their own for each test, so that initialize takes them afresh.
	 */
	private static void serve(URI preferred, URI fallback) {
		// For example, up becomes up?0 in the first call and up?1 in the next, with the same
		// scheme, host and port, so later port checks still hold; a null fallback stays null.
		CommunicationsServices.initialize(preferred.resolve("?" + uris), fallback == null ? null : fallback.resolve("?" + uris), true);
		uris++;
	}

	private void open(IStatus status) {
		// The image provider returns a blank 16 by 16 image for any name; status is the starting
		// status the welcome page shows.
		dialog = new CommWizardDialog(new Shell(display), name -> new Image(display, 16, 16), status, false);
		// open returns at once, so the test thread must run the event loop itself through until.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	private void until(String what, BooleanSupplier condition) throws Exception {
		// Checks the condition before each round, so a condition already true returns at once.
		// Otherwise it runs pending events, sleeping 10 ms only when none is waiting, and fails
		// after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/**
	 * Depth-first list of all descendants, each parent before its own children.
	 */
	private static List<Control> controls(Composite root) {
		List<Control> all = new ArrayList<Control>();
		for (Control child : root.getChildren()) {
			all.add(child);
			if (child instanceof Composite) {
				all.addAll(controls((Composite) child));
			}
		}
		return all;
	}

	/**
	 * The shown button of that text, else the hidden one.
	 */
	private static Button button(Composite root, String text) {
		Button found = null;
		for (Control control : controls(root)) {
			// Mnemonic ampersands are stripped before comparing. A visible match is returned at
			// once; otherwise the last hidden match is kept, because pages not shown keep their
			// buttons in the tree.
			if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(text)) {
				if (control.isVisible()) {
					return (Button) control;
				}
				found = (Button) control;
			}
		}
		assertNotNull("No button " + text, found);
		return found;
	}

	private static boolean hasLabel(Composite root, String text) {
		for (Control control : controls(root)) {
			// Disposed labels are skipped because getText on a disposed widget throws.
			if (control instanceof Label && !control.isDisposed() && text.equals(((Label) control).getText())) {
				return true;
			}
		}
		return false;
	}

	private static void click(Button button) {
		// Firing Selection alone does not change a radio's state, so every button sibling's
		// selection is set first, true only for the clicked one, as a real click on a radio group
		// would.
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren()) {
				if (sibling instanceof Button) {
					((Button) sibling).setSelection(sibling == button);
				}
			}
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Presses the button of the dialog that opens next, from within its event loop.
	 */
	private void answerNextDialog(final String title, final String answer) {
		// Polls every 200 ms for a visible shell with that title and clicks its button,
		// rescheduling itself until one appears. It runs only while events are pumped, for example
		// by the modal loop of the dialog that the next click opens.
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						click(button(shell, answer));
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
	}

	private Object page() {
		return dialog.getCurrentPage();
	}

	private void next() {
		click(button(dialog.getShell(), "Next >"));
	}

	@Test
	public void welcomePageShowsTheStartingStatus() throws Exception {
		serve(up, null);
		// A failed ConnectionStatus shows its summary and message under the failure heading; a
		// plain INFO Status shows under the configuration-requested heading.
		open(new ConnectionStatus(false, up, "Connection refused", "Unable to connect to the server.", false, null));
		assertTrue(hasLabel(dialog.getShell(), "Encountered connection failure:"));
		assertTrue(hasLabel(dialog.getShell(), "Connection refused"));
		assertTrue(hasLabel(dialog.getShell(), "Unable to connect to the server."));
		dialog.close();
		open(new Status(IStatus.INFO, "test", "Caps Lock was enabled during startup."));
		assertTrue(hasLabel(dialog.getShell(), "Configuration of wizard requested:"));
		assertTrue(hasLabel(dialog.getShell(), "Caps Lock was enabled during startup."));
	}

	@Test
	public void automaticDetectionOffersTheSettingsAndBackDetectsAgain() throws Exception {
		// The preferred URI is expected to refuse, so detection can offer only the fallback, which
		// is labelled Insecure Connection.
		serve(URI.create("http://localhost:9/pulse/"), up);
		open(null);
		next();
		until("detected settings", () -> page() instanceof DisplayDetectedSettingsPage);
		DisplayDetectedSettingsPage detected = (DisplayDetectedSettingsPage) page();
		assertEquals(up.getPort(), detected.getSelectedSettings().getServerURI().getPort());
		assertTrue(hasLabel(dialog.getShell(), "Insecure Connection"));
		until("Next enabled", () -> button(dialog.getShell(), "Next >").isEnabled());

		click(button(dialog.getShell(), "< Back"));
		assertTrue(page() instanceof WelcomePage);
		next();
		// A new page instance shows that Back and Next ran detection again instead of reusing the
		// earlier page.
		until("detection again", () -> page() instanceof DisplayDetectedSettingsPage && page() != detected);
		click(button(dialog.getShell(), "Work Offline"));
		// Once the dialog has closed, the shell is null or disposed.
		assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed());
	}

	@Test
	public void canceledDetectionStaysOnItsPage() throws Exception {
		// The socket's backlog takes connections that are never answered. With the client timeout
		// set to one second, detection stays busy long enough for the stop button to be pressed
		// half a second after the timer is set.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("com.privavik.pulse.client.connection.timeout", "1000");
			serve(URI.create("http://localhost:" + silent.getLocalPort() + "/pulse/"), null);
			open(null);
			// the stop button of the wizard's progress bar
			display.timerExec(500, () -> controls(dialog.getShell()).stream().filter(c -> c instanceof ProgressMonitorPart)
					.forEach(c -> ((ProgressMonitorPart) c).setCanceled(true)));
			next();
			long end = System.currentTimeMillis() + 4000;
			// Pumps events for four seconds, past the timeout, then checks that the wizard stayed
			// on AutoConfigPage.
			until("the connection checks to time out", () -> System.currentTimeMillis() > end);
			assertTrue(page() instanceof AutoConfigPage);
		} finally {
			System.clearProperty("com.privavik.pulse.client.connection.timeout");
		}
	}

	@Test
	public void manyDetectedSettingsKeepTheirSizeInTheScrolledList() throws Exception {
		serve(up, null);
		open(null);
		Set<AbstractConnectionSettings> settings = new LinkedHashSet<AbstractConnectionSettings>();
		// Six settings, for ports 3001 to 3006, are more than a shell cut to 400 pixels high can
		// show, so the list has to scroll.
		for (int port = 3001; port <= 3006; port++) {
			settings.add(new ConnectionSettings(CommunicationsServices.JRE_LIBRARY, new IProxyData[] {
					new ProxyData(IProxyData.HTTP_PROXY_TYPE, "localhost", port, false, null) }, null, up));
		}
		dialog.showPage(new DisplayDetectedSettingsPage(((WelcomePage) page()).getWizard(), settings));
		dialog.getShell().setSize(dialog.getShell().getSize().x, 400);
		dialog.getShell().layout(true, true);
		for (Control control : controls(dialog.getShell())) {
			if (control instanceof ScrolledComposite) {
				Control entries = ((ScrolledComposite) control).getContent();
				// The content of the first ScrolledComposite must be at least its preferred
				// height, so entries keep their size instead of being squeezed.
				assertTrue(entries.getSize().y >= entries.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
				return;
			}
		}
		fail("No scrolled list");
	}

	@Test
	public void proxyAskingForCredentialsBringsTheCredentialsPage() throws Exception {
		try (Tinyproxy tinyproxy = new Tinyproxy("alice", "secret")) {
			serve(up, null);
			ProxyData proxy = new ProxyData(IProxyData.HTTP_PROXY_TYPE, "localhost", Tinyproxy.PORT, false, null);
			// Saved settings with the Tinyproxy proxy and no credentials lead detection to show
			// two settings, one of them labelled with the proxy's host and port.
			ConnectionSettingsSerializer.save(new ConnectionSettings(CommunicationsServices.JRE_LIBRARY,
					new IProxyData[] { proxy }, null, up), false);
			open(null);
			next();
			until("detected settings", () -> page() instanceof DisplayDetectedSettingsPage);
			List<Control> boxes = new ArrayList<Control>();
			for (Control control : controls(dialog.getShell())) {
				if (control instanceof ConnectionSettingsComposite && control.isVisible()) {
					boxes.add(control);
				}
			}
			assertEquals(2, boxes.size());
			Control proxied = hasLabel((Composite) boxes.get(0), "localhost:" + Tinyproxy.PORT) ? boxes.get(0) : boxes.get(1);
			// A MouseDown on the composite selects its settings, which the non-null proxy of the
			// selected settings confirms.
			proxied.notifyListeners(SWT.MouseDown, new Event());
			assertNotNull(((DisplayDetectedSettingsPage) page()).getSelectedSettings().selectProxy());
			next();
			until("credentials page", () -> page() instanceof CredentialsEntryPage);
			// Next and Customize settings stay disabled until a user name is typed; no password is
			// needed to enable them.
			assertFalse(button(dialog.getShell(), "Next >").isEnabled());
			assertFalse(button(dialog.getShell(), "Customize settings").isEnabled());
			List<Text> fields = new ArrayList<Text>();
			for (Control control : controls(((CredentialsEntryPage) page()).getControl().getParent())) {
				if (control instanceof Text && control.isVisible()) {
					fields.add((Text) control);
				}
			}
			fields.get(0).setText("alice");
			assertTrue(button(dialog.getShell(), "Next >").isEnabled());
			assertTrue(button(dialog.getShell(), "Customize settings").isEnabled());
			fields.get(1).setText("secret");
			next();
			until("final test", () -> page() instanceof DisplaySelectedSettingsPage
					&& button(dialog.getShell(), "Finish").isEnabled());
			assertTrue(hasLabel(dialog.getShell(), "Success! A connection to the Pulse server has been established."));
			click(button(dialog.getShell(), "< Back"));
			Button remember = button(dialog.getShell(), "Remember Credentials");
			remember.setSelection(false);
			// After Back, Remember Credentials is unticked, so the next final test must report not
			// saving the credentials, while the active settings' proxy still carries the user.
			next();
			until("final test without remembering", () -> page() instanceof DisplaySelectedSettingsPage
					&& button(dialog.getShell(), "Finish").isEnabled());
			assertFalse(((DisplaySelectedSettingsPage) page()).isSaveAuthInfo());
			click(button(dialog.getShell(), "Finish"));
			IProxyData[] saved = ConnectionSettingsSerializer.getLastKnownGoodProxies();
			// Finish must save the proxy with its port.
			assertEquals(Tinyproxy.PORT, saved[0].getPort());
			assertEquals("alice", CommunicationsServices.getActiveSettings().selectProxy().getUserId());
		}
	}

	@Test
	public void manualSettingsThatFailShowTheDetailsToCopy() throws Exception {
		serve(up, null);
		open(null);
		// Manual Configuration leads straight to the customize page on Next, with no detection, so
		// no wait is needed.
		click(button(dialog.getShell(), "Manual Configuration"));
		next();
		CustomizeSettingsPage customize = (CustomizeSettingsPage) page();
		ProxyEntriesComposite proxies = null;
		NonProxyHostsComposite hosts = null;
		for (Control control : controls(dialog.getShell())) {
			if (control instanceof ProxyEntriesComposite) {
				proxies = (ProxyEntriesComposite) control;
			} else if (control instanceof NonProxyHostsComposite) {
				hosts = (NonProxyHostsComposite) control;
			}
		}
		// The table starts with three proxy rows, and the cell modifier accepts either the table
		// item or the element. Only the row given a host counts as a proxy, and the password cell
		// shows a mask.
		assertEquals(3, proxies.getViewer().getTable().getItemCount());
		Object http = proxies.getViewer().getElementAt(0);
		proxies.getViewer().getCellModifier().modify(proxies.getViewer().getTable().getItem(0), "host", "localhost");
		proxies.getViewer().getCellModifier().modify(http, "port", "9");
		proxies.getViewer().getCellModifier().modify(http, "user", "bob");
		proxies.getViewer().getCellModifier().modify(http, "password", "hunter2");
		assertEquals("*******", proxies.getViewer().getTable().getItem(0).getText(6));
		assertEquals(1, proxies.getProxyData().length);
		hosts.addHost("*.internal");
		hosts.addHost("db1");
		hosts.getViewer().getTable().select(1);
		// After the table selection changes, the viewer's own selection is passed back through
		// setSelection before removing, and removing row 1 leaves *.internal.
		hosts.getViewer().setSelection(hosts.getViewer().getSelection());
		hosts.removeSelectedHost();
		assertEquals("*.internal", hosts.getNonProxyHosts()[0]);
		assertEquals(1, hosts.getNonProxyHosts().length);

		next();
		assertTrue(page() != customize);
		until("failure details", () -> button(dialog.getShell(), "Copy to Clipboard").isVisible());
		assertTrue(hasLabel(dialog.getShell(), "Connection refused"));
		assertFalse(button(dialog.getShell(), "Finish").isEnabled());
		// Set before the click, because the Copy Successful box opens inside the click and its
		// modal loop runs the timer that presses OK.
		answerNextDialog("Copy Successful", "OK");
		click(button(dialog.getShell(), "Copy to Clipboard"));
		Clipboard clipboard = new Clipboard(display);
		String copied = (String) clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		// The copied details must show the proxy with the user and a mask and the remaining
		// non-proxy host, and must not contain the password.
		assertTrue(copied, copied.contains("proxy: http://localhost:9 (bob / *******)"));
		assertTrue(copied.contains("non-proxy hosts: [*.internal]"));
		assertFalse(copied.contains("hunter2"));
	}

	@Test
	public void insecureFallbackIsConfirmedBeforeItIsSaved() throws Exception {
		// The https preferred URI cannot be reached, so after Next the insecure-connection
		// question is answered Yes. Finish must then save and activate the fallback, checked by
		// port because serve added a query.
		serve(URI.create("https://localhost:9/pulse/"), up);
		open(null);
		click(button(dialog.getShell(), "Manual Configuration"));
		next();
		answerNextDialog("Confirm Insecure Connection", "Yes");
		next();
		until("confirmed success", () -> button(dialog.getShell(), "Finish").isEnabled());
		click(button(dialog.getShell(), "Finish"));
		assertEquals(up.getPort(), ConnectionSettingsSerializer.getLastKnownGoodServerURI().getPort());
		assertEquals(up.getPort(), CommunicationsServices.getActiveServerURI().getPort());
	}
}
