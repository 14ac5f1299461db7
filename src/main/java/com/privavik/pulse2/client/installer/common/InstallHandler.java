/*
 * Runs the steps of a Pulse install against one p2 agent, keeping the state between steps in its
 * fields. loadInstructions reads the instruction properties, from the offline bundle when it is
 * present or else from the active server after host replacement, and derives the update sites.
 * checkUpdateSites fingerprints each site, and registerRepositories, repairIfNeeded, resolvePlan
 * and downloadAndInstall then build and perform a provisioning plan on the profile the definition
 * names. saveNewTimestamps records the instructions and fingerprints so the next run can tell what
 * changed. copyJRE, clearAliveMarker, launchSoftware and waitForAliveMarker start the installed
 * software and wait for its marker file.
 */
package com.privavik.pulse2.client.installer.common;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Installs the Pulse Explorer as the instructions of the Pulse server (or of the offline installer
 * bundle) say: the p2 update sites and the installable units to install into the installation's
 * p2 profile. Then copies the Java runtime, starts the installed software and waits for it.
 *
 * <p>
 * Instructions are properties: updatesites (comma-separated URIs, relative ones resolved against
 * the instructions), units (comma-separated ids, each optionally id/version) and launch.unit (the
 * unit whose jar is started).
 */
public class InstallHandler {

	/**
	 * Plug-in id put on every Status this class builds itself.
	 */
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.installer.ui";
	/**
	 * Both saved files live in the configuration directory of PulseClientPaths and hold the state
	 * the next run compares against.
	 */
	private static final String SAVED_INSTRUCTIONS_FILE = "instructions.properties";
	private static final String SAVED_SITES_FILE = "update-sites.properties";
	/**
	 * The index files that fingerprint hashes; a site that has only some of them, e.g. content.jar
	 * and artifacts.jar, is hashed over those it has.
	 */
	private static final String[] REPOSITORY_INDEX_FILES = { "content.jar", "content.xml", "artifacts.jar", "artifacts.xml" };

	private static final Logger LOGGER = Logger.getLogger(InstallHandler.class.getName());

	private final PulseInstallDefinition definition;
	/**
	 * Taken once from P2Provider when the handler is constructed, so P2Provider.initialize has to
	 * run before one is made; otherwise this is null.
	 */
	private final IProvisioningAgent agent;
	/**
	 * Null until loadInstructions runs; registerRepositories and saveNewTimestamps test for that.
	 */
	private Properties instructions;
	private List<URI> updateSites = new ArrayList<URI>();
	/**
	 * Site URI string to hex SHA-256; null until checkUpdateSites runs on this handler.
	 */
	private Map<String, String> siteFingerprints;
	private IProfile profile;
	/**
	 * Null when resolvePlan found nothing to install, which turns downloadAndInstall into a no-op.
	 */
	private IProvisioningPlan plan;

	public InstallHandler(PulseInstallDefinition definition) {
		this.definition = definition;
		this.agent = P2Provider.getAgent();
	}

	/**
	 * Fetches the instructions through the active connection settings, or reads those of the
	 * offline installer bundle.
	 *
	 * @return true when they are the same as those saved by the last saveNewTimestamps
	 */
	public boolean loadInstructions(IProgressMonitor monitor) throws CoreException {
		URI instructionsURI;
		// The offline bundle wins whenever its instructions file exists, even when a server is
		// configured.
		if (OfflineInstallerBundleService.getInstance().isEnabled()) {
			instructionsURI = new File(OfflineInstallerBundleService.getInstance().getBundleDirectory(),
					OfflineInstallerBundleService.INSTRUCTIONS_FILE).toURI();
		} else {
			// The active server's instructions URI goes through the host mapping before it is
			// fetched.
			instructionsURI = HostnameReplacementServices.replace(definition.getInstructionsURI(CommunicationsServices.getActiveServerURI()));
		}
		checkCanceled(monitor);
		LOGGER.log(Level.INFO, "Loading install instructions from " + instructionsURI);
		byte[] content;
		try {
			content = fetch(instructionsURI);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Unable to load the install instructions from "
					+ instructionsURI + ": " + e, e));
		}
		// The field is replaced before parsing, so a parse failure leaves a new, possibly partial
		// Properties rather than the earlier one.
		instructions = new Properties();
		try {
			instructions.load(new ByteArrayInputStream(content));
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Invalid install instructions", e));
		}
		// Cleared so that a second call does not add the sites twice.
		updateSites.clear();
		for (String site : split(instructions.getProperty("updatesites"))) {
			// Relative entries resolve against the instructions URI: the entry repo/ beside
			// .../pulse/instructions.properties becomes .../pulse/repo/. The host mapping is
			// applied after resolving, so it also reaches sites that name another host.
			updateSites.add(HostnameReplacementServices.replace(instructionsURI.resolve(site)));
		}
		// Properties.equals compares all key/value pairs. A missing saved file gives empty
		// Properties, so a first run reports a difference unless the instructions are empty too.
		return instructions.equals(loadSaved(SAVED_INSTRUCTIONS_FILE));
	}

	/**
	 * @return true when an update site changed since the last saveNewTimestamps
	 */
	public boolean checkUpdateSites(IProgressMonitor monitor) throws CoreException {
		// A fresh map on each call, so sites dropped from the instructions are not carried over.
		siteFingerprints = new HashMap<String, String>();
		for (URI site : updateSites) {
			checkCanceled(monitor);
			siteFingerprints.put(site.toString(), fingerprint(site));
		}
		Properties saved = loadSaved(SAVED_SITES_FILE);
		// The maps are compared whole, so a site added, a site removed or a changed fingerprint
		// all count as a change.
		boolean changed = !saved.equals(toProperties(siteFingerprints));
		LOGGER.log(Level.INFO, changed ? "Update sites changed" : "Update sites unchanged");
		return changed;
	}

	/**
	 * SHA-256 over the index files of a p2 repository.
	 */
	private String fingerprint(URI site) throws CoreException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String index : REPOSITORY_INDEX_FILES) {
				try {
					// The name is hashed together with the bytes, and a missing index adds
					// nothing, so an index file appearing or disappearing also changes the digest.
					digest.update(index.getBytes("UTF-8"));
					digest.update(fetch(site.resolve(index)));
				} catch (FileNotFoundException e) {
					// the repository has not this index file
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each byte becomes two lower-case hex digits, e.g. 0x0a gives 0a, for a
				// 64-character result.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException e) {
			// A 404 or missing file was absorbed per index above; any other fetch failure, such as
			// HTTP 500, ends the check with a CoreException.
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Unable to check the update site " + site + ": " + e, e));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has to provide SHA-256, so this only wraps a checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds the update sites to the agent's metadata and artifact repository managers and loads them.
	 * The instructions are loaded first when nothing did so yet (an install from the offline
	 * installer bundle).
	 */
	public void registerRepositories(IProgressMonitor monitor) throws CoreException {
		// The return value of loadInstructions is ignored here; only the loaded sites matter.
		if (instructions == null) {
			loadInstructions(monitor);
		}
		// Two progress units per site, one for metadata and one for artifacts.
		SubMonitor progress = SubMonitor.convert(monitor, updateSites.size() * 2);
		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
		for (URI site : updateSites) {
			LOGGER.log(Level.INFO, "Registering update site " + site);
			metadataManager.addRepository(site);
			artifactManager.addRepository(site);
			// Loading right after adding makes an unreachable or broken site fail in this step
			// with a CoreException.
			metadataManager.loadRepository(site, progress.newChild(1));
			artifactManager.loadRepository(site, progress.newChild(1));
		}
	}

	/**
	 * Repairs the installation when forced or when a file of an installed unit is missing: its
	 * profile and installed files are removed, so that the plan installs everything again.
	 *
	 * @return whether the repair succeeded (true when none was needed)
	 */
	public boolean repairIfNeeded(IProgressMonitor monitor, boolean force) {
		IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		// No profile means nothing was installed yet, so there is nothing to repair.
		IProfile existing = registry.getProfile(definition.getProfileId());
		if (existing == null) {
			return true;
		}
		List<File> missing = findMissingFiles(existing);
		if (!force && missing.isEmpty()) {
			return true;
		}
		LOGGER.log(Level.INFO, force ? "Repair requested" : "Repairing the installation, missing files: " + missing);
		try {
			// Removing the profile as well as the files makes resolvePlan create a fresh profile
			// and plan every unit again.
			registry.removeProfile(definition.getProfileId());
			deleteTree(definition.getInstallFolder().toPath());
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to repair the installation", e);
			return false;
		}
	}

	/**
	 * Lists every artifact file of every unit in the profile that is absent on disk, using the
	 * layout that getArtifactFile expects.
	 */
	List<File> findMissingFiles(IProfile installed) {
		List<File> missing = new ArrayList<File>();
		for (IInstallableUnit unit : installed.query(QueryUtil.createIUAnyQuery(), null)) {
			for (IArtifactKey key : unit.getArtifacts()) {
				File file = getArtifactFile(key);
				if (!file.exists()) {
					missing.add(file);
				}
			}
		}
		return missing;
	}

	private File getArtifactFile(IArtifactKey key) {
		// Bundles live under plugins and every other classifier under features: the bundle org.x
		// version 1.2.0 maps to plugins/org.x_1.2.0.jar, or to the folder plugins/org.x_1.2.0 when
		// that exists.
		String folder = "osgi.bundle".equals(key.getClassifier()) ? "plugins" : "features";
		File jar = new File(definition.getInstallFolder(), folder + "/" + key.getId() + "_" + key.getVersion() + ".jar");
		File directory = new File(definition.getInstallFolder(), folder + "/" + key.getId() + "_" + key.getVersion());
		// When neither exists, the jar path is returned, and findMissingFiles reports it.
		return directory.isDirectory() ? directory : jar;
	}

	/**
	 * Plans the units of the instructions into the installation's profile, created on the first
	 * run.
	 */
	public void resolvePlan(boolean repairSuccess, IProgressMonitor monitor, boolean isNewInstall) throws CoreException {
		// A failed repair does not stop the install; it is only logged.
		if (!repairSuccess) {
			LOGGER.log(Level.WARNING, "The repair failed; planning the install on the installation as it is");
		}
		IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		profile = registry.getProfile(definition.getProfileId());
		if (profile == null) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(IProfile.PROP_INSTALL_FOLDER, definition.getInstallFolder().getAbsolutePath());
			// The cache points at the install folder as well, so p2 keeps the artifacts inside the
			// installation.
			properties.put(IProfile.PROP_CACHE, definition.getInstallFolder().getAbsolutePath());
			// The environment falls back to linux, gtk and x86_64 when the osgi.* system
			// properties are not set.
			properties.put(IProfile.PROP_ENVIRONMENTS, "osgi.os=" + System.getProperty("osgi.os", "linux") + ",osgi.ws="
					+ System.getProperty("osgi.ws", "gtk") + ",osgi.arch=" + System.getProperty("osgi.arch", "x86_64"));
			profile = registry.addProfile(definition.getProfileId(), properties);
		}
		IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);
		IProfileChangeRequest request = planner.createChangeRequest(profile);
		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		boolean changes = false;
		for (String unit : split(instructions.getProperty("units"))) {
			IInstallableUnit iu = findUnit(metadataManager, unit, monitor);
			// A unit already installed with exactly this id and version is skipped.
			if (!profile.query(QueryUtil.createIUQuery(iu.getId(), iu.getVersion()), null).isEmpty()) {
				continue;
			}
			// Every other installed version of the same id is removed in the same request, so an
			// update replaces the unit instead of adding a second copy.
			for (IInstallableUnit old : profile.query(QueryUtil.createIUQuery(iu.getId()), null)) {
				request.remove(old);
			}
			request.add(iu);
			// Marks the unit as a root of the profile, i.e. something asked for directly and not
			// only pulled in as a dependency.
			request.setInstallableUnitProfileProperty(iu, "org.eclipse.equinox.p2.type.root", "true");
			changes = true;
		}
		// Reset first, so a call with nothing to do leaves no plan behind from an earlier call.
		plan = null;
		if (!changes) {
			LOGGER.log(Level.INFO, "Everything is installed already");
			return;
		}
		ProvisioningContext context = new ProvisioningContext(agent);
		// Planning sees only the instructions' sites, not every repository the managers know.
		context.setMetadataRepositories(updateSites.toArray(new URI[0]));
		context.setArtifactRepositories(updateSites.toArray(new URI[0]));
		plan = planner.getProvisioningPlan(request, context, monitor);
		// OK and INFO statuses pass; WARNING, ERROR and CANCEL abort with the plan's status.
		if (!plan.getStatus().isOK() && plan.getStatus().getSeverity() != IStatus.INFO) {
			throw new CoreException(plan.getStatus());
		}
	}

	private IInstallableUnit findUnit(IMetadataRepositoryManager metadataManager, String unit, IProgressMonitor monitor)
			throws CoreException {
		// An entry such as org.x/1.2.0 asks for that exact version; org.x alone asks for the
		// highest version a site offers.
		String[] idAndVersion = unit.split("/");
		IQuery<IInstallableUnit> query = idAndVersion.length > 1
				? QueryUtil.createIUQuery(idAndVersion[0], Version.parseVersion(idAndVersion[1]))
				: QueryUtil.createLatestQuery(QueryUtil.createIUQuery(idAndVersion[0]));
		// Sites are tried in the order of the instructions, and the first site with a match wins,
		// even when a later site has a higher version.
		for (URI site : updateSites) {
			IMetadataRepository repository = metadataManager.loadRepository(site, monitor);
			IQueryResult<IInstallableUnit> result = repository.query(query, monitor);
			if (!result.isEmpty()) {
				return result.iterator().next();
			}
		}
		throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The unit " + unit + " is on no update site"));
	}

	/**
	 * Performs the plan: downloads the artifacts and installs them.
	 *
	 * @return whether anything was downloaded and installed
	 */
	public boolean downloadAndInstall(IProgressMonitor monitor) throws CoreException {
		// No plan means nothing to do: resolvePlan found everything installed, or it was not
		// called.
		if (plan == null) {
			return false;
		}
		IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
		IStatus status = engine.perform(plan, PhaseSetFactory.createDefaultPhaseSet(), monitor);
		// A cancelled engine run becomes OperationCanceledException; WARNING and INFO results
		// count as success.
		if (status.getSeverity() == IStatus.CANCEL) {
			throw new OperationCanceledException();
		}
		if (status.getSeverity() == IStatus.ERROR) {
			throw new CoreException(status);
		}
		// The profile is read again so that launchSoftware sees the units just installed.
		profile = ((IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME)).getProfile(definition.getProfileId());
		return true;
	}

	/**
	 * Keeps the instructions and the update sites' state, so that the next run sees whether they
	 * changed.
	 */
	public void saveNewTimestamps() {
		// Nothing is saved for a handler whose instructions were never loaded.
		if (instructions != null) {
			save(SAVED_INSTRUCTIONS_FILE, instructions);
		}
		if (siteFingerprints == null && instructions != null) {
			// the sites were not checked this run: their state now is what the next run compares
			try {
				// A null monitor means this check cannot be cancelled; a failure here is logged
				// and the instructions saved above stay saved.
				checkUpdateSites(null);
			} catch (CoreException e) {
				LOGGER.log(Level.WARNING, "Unable to keep the state of the update sites", e);
			}
		}
		if (siteFingerprints != null) {
			save(SAVED_SITES_FILE, toProperties(siteFingerprints));
		}
	}

	/**
	 * Copies the Java runtime the installer runs on into the installation, unless the same one is
	 * there already.
	 */
	public void copyJRE(IProgressMonitor monitor) throws IOException {
		// toRealPath resolves links in java.home, so the tree that is walked and relativized is
		// the actual runtime folder.
		final Path source = new File(System.getProperty("java.home")).toPath().toRealPath();
		final Path target = definition.getJREFolder().toPath();
		File release = new File(target.toFile(), "release");
		// Files.mismatch returns -1 only for identical contents, so an identical release file
		// counts as the same runtime and the copy is skipped.
		if (release.isFile() && Files.mismatch(release.toPath(), source.resolve("release")) == -1) {
			return;
		}
		LOGGER.log(Level.INFO, "Copying the Java runtime " + source + " to " + target);
		// The old runtime is removed first so that files the new one lacks do not remain.
		deleteTree(target);
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// The relative part is turned into a string before resolving, so the target path
				// need not come from the same file system provider as the source.
				Files.createDirectories(target.resolve(source.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Attributes are kept, so bin/java stays executable, and links are copied as
				// links.
				Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES,
						LinkOption.NOFOLLOW_LINKS);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	public void clearAliveMarker() {
		// Clearing before launch means waitForAliveMarker sees a marker from the new process, not
		// an earlier one; the result of delete is ignored.
		definition.getAliveMarker().delete();
	}

	/**
	 * Starts the jar of the launch unit on the copied Java runtime.
	 */
	public void launchSoftware(boolean explorerSilent, IProgressMonitor monitor) throws CoreException, IOException {
		String launchUnit = instructions.getProperty("launch.unit");
		File jar = null;
		// If the units have several artifacts, the last one looked at is used.
		for (IInstallableUnit unit : profile.query(QueryUtil.createIUQuery(launchUnit), null)) {
			for (IArtifactKey key : unit.getArtifacts()) {
				jar = getArtifactFile(key);
			}
		}
		if (jar == null || !jar.exists()) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The installed software " + launchUnit + " was not found"));
		}
		List<String> command = new ArrayList<String>();
		command.add(new File(definition.getJREFolder(), "bin/java").getAbsolutePath());
		// The marker path handed to the process is the same file that waitForAliveMarker polls
		// for.
		command.add("-Dcom.privavik.pulse.explorer.alive.marker=" + definition.getAliveMarker().getAbsolutePath());
		command.add("-jar");
		command.add(jar.getAbsolutePath());
		if (explorerSilent) {
			command.add("--explorersilent");
		}
		File log = new File(PulseClientPaths.getInstance().getLogsDirectory(), "explorer-console.log");
		LOGGER.log(Level.INFO, "Launching " + command);
		// Output and errors go, appended, to explorer-console.log in the logs directory; the
		// process is started in the install folder and not waited for.
		new ProcessBuilder(command).directory(definition.getInstallFolder()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
	}

	/**
	 * Waits for the marker of the started software, at most
	 * com.privavik.pulse.installer.alive.marker.timeout seconds (60 by default).
	 */
	public boolean waitForAliveMarker() {
		// A non-numeric setting throws NumberFormatException here.
		long timeout = Long.parseLong(PulseClientProperties.getProperty("com.privavik.pulse.installer.alive.marker.timeout", "60"));
		long end = System.currentTimeMillis() + timeout * 1000;
		while (!definition.getAliveMarker().exists()) {
			// With the default of 60 seconds and 200 ms sleeps, the marker is checked about 300
			// times before giving up.
			if (System.currentTimeMillis() > end) {
				LOGGER.log(Level.WARNING, "The started software wrote no alive marker within " + timeout + " seconds");
				return false;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return true;
	}

	public IProfile getProfile() {
		return profile;
	}

	private byte[] fetch(URI uri) throws IOException {
		// file: URIs are read straight from disk; every other scheme goes through the active
		// connection settings.
		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			if (!file.isFile()) {
				// A missing file becomes FileNotFoundException, just like an HTTP 404, and
				// fingerprint treats that as an absent index.
				throw new FileNotFoundException(file.getPath());
			}
			return Files.readAllBytes(file.toPath());
		}
		HttpURLConnection connection = CommunicationsServices.getActiveSettings().openConnection(uri);
		try {
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(uri.toString());
			}
			if (code != HttpURLConnection.HTTP_OK) {
				// Any status other than 200, e.g. 304 or 500, is an error.
				throw new IOException("HTTP " + code + " from " + uri);
			}
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			// Disconnected in every case, including after the body was read.
			connection.disconnect();
		}
	}

	/**
	 * A null monitor never cancels.
	 */
	private static void checkCanceled(IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	private static List<String> split(String list) {
		List<String> items = new ArrayList<String>();
		if (list != null) {
			// Example: " a, ,b " gives [a, b]; empty and blank items are dropped.
			for (String item : list.split(",")) {
				if (item.trim().length() > 0) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}

	private static Properties toProperties(Map<String, String> map) {
		Properties properties = new Properties();
		properties.putAll(map);
		return properties;
	}

	/**
	 * A missing or unreadable file yields empty Properties, which differs from any non-empty
	 * current state.
	 */
	private Properties loadSaved(String name) {
		Properties properties = new Properties();
		File file = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), name);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to read " + file, e);
			}
		}
		return properties;
	}

	/**
	 * Failures are only logged, so the next run may report a change again.
	 */
	private void save(String name, Properties properties) {
		File file = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to save " + file, e);
		}
	}

	private static void deleteTree(Path root) throws IOException {
		// The link itself is tested, so a symbolic link as the root is deleted as a link and not
		// followed.
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			// Files are deleted as they are visited, and each directory after its contents,
			// because a directory has to be empty before it can be deleted.
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
