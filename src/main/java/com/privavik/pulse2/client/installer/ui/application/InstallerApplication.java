/*
 * Runs the installer as an Equinox application. start() sets up rotating file logging, shows a
 * splash progress dialog through PulseApplicationProvisioner, checks the JVM and a compatibility
 * version file, and, unless an offline bundle is enabled, checks connectivity to the preferred
 * server, offering proxy setup or credential prompts when that fails. It then hands off to
 * provisioner.install and pumps the SWT event loop until the provisioner stops running. The calls
 * must run in order: showDialog before getDialog, initialize before getDefinition, and
 * CommunicationsServices.initialize before getActiveSettings. Any Throwable in the checking phase
 * is written to installer-error.log through writeFile and ends the process with status 0.
 */
package com.privavik.pulse2.client.installer.ui.application;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.installer.ui.MsgUseInsecureConnection;
import com.privavik.pulse2.client.installer.ui.dialog.InstallerImageSupplier;
import com.privavik.pulse2.client.installer.ui.dialog.ProgressMonitorDialog;
import com.privavik.pulse2.common.IPulseInstallerPropertyConstants;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.wizard.ui.CommWizardDialog;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * This class controls all aspects of the application's execution
 */
public class InstallerApplication implements IApplication, IPulseInstallerPropertyConstants
{
    /**
     * Compared by exact string equality with the java.vm.name system property in start(). Only a
     * match triggers the continue-or-exit prompt.
     */
    public static final String VM_OPEN_NAME = "OpenJDK Client VM";
    
    /**
     * Looked up by checkCompatibility() inside the client configuration directory. When the file
     * is absent, the compatibility check passes.
     */
    public static final String COMPATIBILITY_FILE = "compatibility.properties";

    /**
     * The loggers whose levels start() raises to FINEST. The log manager holds loggers only
     * weakly, so without these references a raised level could be collected and lost.
     */
    private static final Logger[] RAISED_LOGGERS = { Logger.getLogger( "org.eclipse.maynstall" ),
                                                     Logger.getLogger( "com.privavik.pulse" ),
                                                     Logger.getLogger( "com.privavik.pulse2" ) };

    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    public Object start( IApplicationContext context ) throws Exception
    {
        // Read first because the silent flag changes later branches: it suppresses the caps-lock
        // question and the network wizard, and it turns a proxy-authentication failure into an
        // immediate exit.
        boolean installExplorerSilent = hasInstallExplorerSilent( context );
    	
        File logsDirectory = PulseClientPaths.getInstance().getLogsDirectory();
        FileHandler fileHandler = null;
        try
        {
            // The result of mkdirs is ignored. If the directory cannot be created, the failure
            // surfaces as an exception from the FileHandler constructor below.
            logsDirectory.mkdirs();
            // %g is the FileHandler generation number. With a 524288-byte limit (1024 * 512) and a
            // count of 3, logs rotate through installer-0.log, installer-1.log and
            // installer-2.log.
            fileHandler = new FileHandler( PulseClientPaths.getInstance().getLogsDirectory().getAbsolutePath() + "/installer-%g.log",
                                              1024 * 512,
                                              3 );
            fileHandler.setFormatter( new SimpleFormatter() );
        }
        catch ( Throwable t )
        {
            // Every failure to set up logging is reported as missing write access to the
            // installation path, and the process exits without starting the installer.
            MessageBox accessDeniedMessage = new MessageBox( new Shell( Display.getDefault() ), SWT.ICON_ERROR | SWT.OK );
            String title = DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.installer.access.denied.path.message.title",
                                                                                      "Invalid Installation Path" );
            String text = DelegatingPropertyService.getInstance()
                                                   .getStringProperty( "com.privavik.pulse.installer.access.denied.path.message.text",
                                                                       "You don't have write access to the chosen path. Please select a different installation folder or contact your system administrator." );
            accessDeniedMessage.setText( title );
            accessDeniedMessage.setMessage( text );
            accessDeniedMessage.open();
            System.exit( 0 );
        }
        // The handler is attached to the root logger, so records from all loggers reach the file.
        // Setting the handler level to FINEST keeps it from filtering what the raised loggers
        // emit.
        Logger.getLogger( "" ).addHandler( fileHandler );
        fileHandler.setLevel( Level.FINEST );
        for ( Logger logger : RAISED_LOGGERS )
        {
            logger.setLevel( Level.FINEST );
        }

        // print the build identifier
        String buildVersion = PulseBuild.getVersion( new String[] { "com.privavik.pulse2.client.installer.ui" } ).toString();
        // The version is read from the installer UI bundle, which is the same bundle
        // checkCompatibility() compares against.
        Logger.getLogger( InstallerApplication.class.getName() )
              .log( Level.INFO, "Pulse Build Identifier : " + buildVersion );

        // title of the splash dialog
        String splashTitle = DelegatingPropertyService.getInstance()
                                                      .getStringProperty( "com.privavik.pulse.installer.splash.title", "Pulse Installer" );

        // check the caps lock state
        boolean capsLockOn = false;
        // getLockingKeyState can throw on platforms that do not support it, or when AWT is
        // unavailable. Any such failure leaves capsLockOn false and the startup continues.
        try
        {
            Toolkit tk = Toolkit.getDefaultToolkit();
            capsLockOn = tk.getLockingKeyState( KeyEvent.VK_CAPS_LOCK );
        }
        catch ( Throwable t )
        {
            // ignore
        }

        // showDialog must run before getDialog, because the progress dialog used by every later
        // prompt and by the monitor comes from it.
        PulseApplicationProvisioner provisioner = new PulseApplicationProvisioner();
        provisioner.showDialog( splashTitle, "com.privavik.pulse.installer.splash.image", new InstallerImageSupplier() );

        ProgressMonitorDialog progressMonitorDialog = provisioner.getDialog();
        // The monitor has 100 ticks in total. Ten go to the connection test and one is marked
        // after it, and setWorkRemaining(90) later hands the remaining 90 to install.
        SubMonitor monitor = SubMonitor.convert( progressMonitorDialog, 100 );
        try
        {
            // Only an exact match prompts. Answering NO exits, while YES or closing the box
            // continues.
            if ( System.getProperty( "java.vm.name" ) != null
                 && System.getProperty( "java.vm.name" ).equals( VM_OPEN_NAME ) )
            {
                MessageBox messageBox = new MessageBox( progressMonitorDialog.getShell(), SWT.YES | SWT.NO | SWT.ICON_ERROR );
                messageBox.setText( DelegatingPropertyService.getInstance()
                                                             .getStringProperty( "com.privavik.pulse.installer.openvm.detected.title",
                                                                                 "Open VM Detected" ) );
                messageBox.setMessage( DelegatingPropertyService.getInstance()
                                                                .getStringProperty( "com.privavik.pulse.installer.openvm.detected",
                                                                                    "Pulse has detected you are using an Open Source Java Virtual Machine. Some features may not work correctly under an Open VM. For example, connection to the pulse servers will be through a non-secure connection (http) in this case your login information and credentials will still be encrypted.\\n\\nDo you still want to continue?" ) );
                int answer = messageBox.open();
                if ( answer == SWT.NO )
                    System.exit( 0 );
            }

            // Signals the launcher that the application is up before any further checks run.
            context.applicationRunning();
            // checkCompatibility has already shown its own message when it returns false, so the
            // process just exits here.
            if ( !checkCompatibility( progressMonitorDialog ) )
            {
                System.exit( 0 );
            }

            // check whether this is installed from an offline installer bundle
            boolean offline = OfflineInstallerBundleService.getInstance().isEnabled();

            // perform a connectivity check
            String connectionCheck = "";

            // In offline mode the whole connectivity phase is skipped, including the subtask
            // label, the communications setup and every proxy prompt.
            if (!offline) {
            	connectionCheck = DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.installer.connectivity.check", "Checking connectivity with installation server...");

            	monitor.subTask(connectionCheck);
            }

            // make sure application provisioning is ready to go.
            provisioner.initialize(context );
            // getDefinition is valid only after initialize, which is why the URL is read here
            // rather than earlier.
            URI pulseServerURL = provisioner.getDefinition().getPreferredPulseServerURI();
            ConnectionStatus proxyCreationStatus = null;
            boolean connected = false;

            if (!offline) {
            	// Registers the preferred and fallback server URIs. This must happen before
            	// getActiveSettings is called below.
            	CommunicationsServices.initialize( provisioner.getDefinition()
                        .getPreferredPulseServerURI(), provisioner.getDefinition()
                        .getFallbackPulseServerURI(), true );            	            	
            	// Gives any insecure-connection message the splash shell as its parent.
            	CommunicationsServices.setUseInsecureConnectionMsg( new MsgUseInsecureConnection( progressMonitorDialog.getShell() ) );
            
            	// --netconfig is ignored in silent mode, because the wizard would need user input.
            	boolean netConf = hasNetConfArg( context ) && !installExplorerSilent;
            	
            	boolean wizardShown = false;
            	// An enabled Caps Lock at startup works as a hidden request for proxy setup. It is
            	// asked about only when --netconfig was not given and silent mode is off.
            	if ( !netConf && capsLockOn && !installExplorerSilent ) {
            	    String text = "Would you like to set up network proxies before continuing?";
            	    MessageBox messageBox = new MessageBox( progressMonitorDialog.getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION );
            	    messageBox.setText( DelegatingPropertyService.getInstance()
            	                                                 .getStringProperty( "com.privavik.pulse.installer.preconfig.capslock.title",
            	                                                                     "Caps Lock is Enabled" ) );
            	    messageBox.setMessage( DelegatingPropertyService.getInstance()
            	                                                    .getStringProperty( "com.privavik.pulse.installer.preconfig.message",
            	                                                                        text ) );
            	    int answer = messageBox.open();
	                
            	    if ( answer == SWT.YES )
            	    {
            	        netConf = true;
            	    }
            	}
	                
            	// The wizard opens with an informational status. Cancel exits. Any other result
            	// counts as connected, with no connection test afterwards.
            	if ( netConf )
            	{
        			final CommWizardDialog dialog = new CommWizardDialog( progressMonitorDialog.getShell(), new InstallerImageSupplier(), new Status( IStatus.INFO,
        			                                                                                                                                  "com.privavik.pulse2.client.installer.ui",
        			                                                                                                                                  "Caps Lock was enabled during startup." ), false );
        			if (dialog.open() == Window.CANCEL) System.exit( 0 );
        			wizardShown = true;
            	}
	                
            	if ( wizardShown )
            	{
            	    connected = true;
            	}
            	else
            	{
            	    // Tests the preferred URL with the settings currently active. This runs only
            	    // when no wizard was shown.
            	    AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
	                
        			proxyCreationStatus = settings.testConnectionToServer( pulseServerURL,
        			                                                       monitor.newChild(10) );
        			monitor.worked(1);

            	    // Credentials can be prompted for only when UIServices is available. If the
            	    // lookup returns null, a failed test goes straight to the fallback below.
            	    UIServices uiServices = (UIServices) P2Provider.service( UIServices.class );
	                
            	    // authentication will become an issue here if we are unable to connect to the server
            	    if ( !proxyCreationStatus.isConnected()
            	         && settings.hasProxies()
            	         && uiServices != null )
            	    {
            	        // Silent mode cannot ask for proxy credentials, so it logs a warning and
            	        // exits.
            	        if ( installExplorerSilent )
            	        {
            				Logger.getLogger( InstallerApplication.class
            				.getName() ).log( Level.WARNING, "Silent install enabled; no prompts permitted" );
            				System.exit(0);
            	        }
            	        else             	        
            	        {
	                        // The retry count defaults to 3 and can be overridden by a client
	                        // property. A value that cannot be parsed keeps 3 and logs a warning.
	                        int retries = 3;
	                        try
	                        {
	                            if ( PulseClientProperties.getProperty( "com.privavik.pulse.client.startup.connection.test.retries" ) != null )
	                            {
	                                retries = Integer.parseInt( PulseClientProperties
	                                	.getProperty("com.privavik.pulse.client.startup.connection.test.retries") );
	                            }
	                        }
	                        catch ( NumberFormatException e )
	                        {
		                        Logger.getLogger( InstallerApplication.class
			                        .getName() ).log( Level.WARNING, "Unable to parse property for default connection attempts . " + "com.privavik.pulse.client.startup.connection.test.retries" );
	                        }
	                        // The loop runs only while the failure is specifically proxy
	                        // authentication. Each pass uses up a retry even when the prompt
	                        // yields no credentials. For example, with 3 retries and three
	                        // cancelled prompts, the user sees three prompts and no retest is
	                        // made.
	                        while ( retries > 0 && CommunicationsServices.isProxyAuthenticationFailure( proxyCreationStatus ) )
	                        {
	                            if ( InstallerApplication.updateWithNewProxyCreds( uiServices, settings ) )
	                            {
	                                proxyCreationStatus = 
	           					    settings.testConnectionToServer(
	           					       pulseServerURL, new NullProgressMonitor() );
	                            }
	                            retries--;
	                        }
            	        }
            	    }
            	    // Only the last test result decides whether the installer is connected. A
            	    // retest that still fails falls through to the wizard fallback.
            	    if ( proxyCreationStatus.isConnected() )
            	    {
            	        connected = true;
            	    }
            	}
	
            	// The wizard path sets connected, so netConf is false whenever this block runs.
            	// The fallback wizard therefore opens here with the failed status as its message.
            	if ( !connected )
            	{
            	    boolean showConfigWizard = netConf;
            	    if ( !showConfigWizard )
            	    {
    					// fall back on showing the dialog.
    					CommWizardDialog dialog = new CommWizardDialog( progressMonitorDialog.getShell(), new InstallerImageSupplier(), proxyCreationStatus, false );
    					// Only Window.OK lets the installer continue, and the connection is not
    					// retested. Cancel or close leads to the error and exit below.
            	        showConfigWizard = dialog.open() != Window.OK;
            	    }
            	    // Reaching this point means the fallback wizard was cancelled or closed. An
            	    // error dialog is shown and the process exits.
            	    if ( showConfigWizard )
            	    {
            	        String title = DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.installer.commwizard.title.label", "No Connection" ); //$NON-NLS-1$ //$NON-NLS-2$
            	        String message = DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.installer.unableto.connect.label", "Pulse was unable to create a connection\nto the server.  The installer cannot proceed.");
            	        MessageDialog.openError( progressMonitorDialog.getShell(), title, message );
            	        Logger.getLogger( InstallerApplication.class.getName() ).log( Level.SEVERE, "User rejected proxy enablement dialog." );
            	        System.exit(0);
            	    }
            	}
            }

            // Runs in both online and offline mode. It sits inside the try, so a failure here goes
            // through the error-log path.
            HostnameReplacementServices.setHostnamesToReplace( getHostnamesToReplace() );
        }
        catch ( Throwable t )
        {
            // save the stack trace to disk
            StringWriter writer = new StringWriter();
            // Captures the full stack trace as text so that writeFile can store it next to the
            // rotating logs.
            t.printStackTrace( new PrintWriter( writer, true ) );
            writeFile( new File( PulseClientPaths.getInstance().getLogsDirectory(), "installer-error.log" ), writer.toString() );

            // A fresh shell is created because the splash dialog may be unusable after a failure.
            // The display is disposed before exiting.
            Display display = Display.getDefault();
            MessageBox messageBox = new MessageBox( new Shell( Display.getDefault() ), SWT.ICON_ERROR | SWT.OK );
            messageBox.setText( "Failure Initializing Installer" );
            messageBox.setMessage( "An unexpected failure occurred initializing the installer.\n\n" + t.toString() );
            messageBox.open();
            display.dispose();
            System.exit( 0 );
        }
        // The connectivity phase may have used fewer than its ticks. Resetting the remaining work
        // to 90 lets install's child monitor fill the rest of the bar.
        monitor.setWorkRemaining(90);
        String installFailureMessage = DelegatingPropertyService.getInstance()
        .getStringProperty("com.privavik.pulse.installer.error.preparing",
                "Error Preparing Installer");

        // The repair and silent flags come straight from the command-line scans.
        provisioner.install(splashTitle, installFailureMessage, monitor.newChild(90), true, hasRepairArg( context ), installExplorerSilent );

        // run the event loop until the provisioner has finished
        Display display = Display.getDefault();
        // Dispatches SWT events and sleeps when none are pending. The loop ends when the
        // provisioner reports it is no longer running or the display is disposed.
        while ( provisioner.isRunning() && !display.isDisposed() )
        {
            if ( !display.readAndDispatch() )
                display.sleep();
        }
        display.dispose();

        // Whatever the provisioner returns becomes the application's exit object.
        return provisioner.getReturnValue();
    }

    /**
     * Returns true unless a required version is known and is newer than this installer's build. It
     * returns true when the file is absent, or when its property is missing or blank. If reading
     * or parsing fails, the client property default "3.1.0" is used instead, and a parse failure
     * of that fallback escapes to start()'s handler. For example, a required 3.2.0 against build
     * 3.1.5 gives compareTo > 0, so the user sees an information dialog and false is returned.
     */
    private boolean checkCompatibility( ProgressMonitorDialog dialog )
    {
        PulseClientPaths paths = PulseClientPaths.getInstance();
        File file = new File( paths.getConfigurationDirectory(),
                              COMPATIBILITY_FILE );
        if ( !file.exists() )
        {
            return true;
        }

        Version version = null;
        Properties compatibilityProperties = new Properties();
        try
        {
            try ( FileInputStream in = new FileInputStream( file ) )
            {
                compatibilityProperties.load( in );
            }
            String compatibilityVersionProperty = compatibilityProperties.getProperty( "com.privavik.pulse.installer.compatibility.version" );
            if ( compatibilityVersionProperty != null
                 && !compatibilityVersionProperty.trim().equals( "" ) )
            {
                version = Version.parseVersion( compatibilityVersionProperty );
            }
        }
        catch ( Exception e )
        {
            // if there are any problems reading the properties or reading the versions
            // fall back to the configured default version
            // but log the exception
            Logger.getLogger( InstallerApplication.class.getName() )
                  .log( Level.WARNING, "Can not load properties", e );
            version = Version.parseVersion( PulseClientProperties.getProperty( "com.privavik.pulse.installer.compatibility.version", "3.1.0" ) );
        }

        if ( version == null )
            return true;

        boolean isCompatible = version.compareTo( PulseBuild.getVersion( new String[] { "com.privavik.pulse2.client.installer.ui" } ) ) <= 0;
        if ( !isCompatible )
        {
            String title = PulseClientProperties.getProperty( "com.privavik.pulse.installer.compatibility.version.title",
                                                              "Incompatible versions" );
            String message = PulseClientProperties.getProperty( "com.privavik.pulse.installer.compatibility.version.message",
                                                                "This installer can not be used on this system.  Please contact your system administrator for a newer version of this software" );
            MessageDialog.openInformation( dialog.getShell(), title, message );
        }
        return isCompatible;
    }

	/**
	 * Asks the user for credentials for the proxy chosen for the server URI. The proxy's stored
	 * user id and password prefill the prompt when a user id is set. A null prompt result leaves
	 * the settings unchanged and returns false. Otherwise the credentials are written back and
	 * true tells the caller to retest.
	 */
	private static boolean updateWithNewProxyCreds(final UIServices uiService, AbstractConnectionSettings connectionSettings)
	{
		IProxyData proxyData = connectionSettings.selectProxy(connectionSettings.getServerURI());
		UIServices.AuthenticationInfo authInfo;
		if (proxyData.getUserId() != null)
		{
			authInfo = uiService.getUsernamePassword(describeProxy(proxyData), new UIServices.AuthenticationInfo(proxyData.getUserId(), proxyData.getPassword(), false));
		}
		else
		{
			authInfo = uiService.getUsernamePassword(describeProxy(proxyData));
		}
		if (authInfo != null)
		{
			connectionSettings.updateProxyCredentials(proxyData, authInfo);
			return true;
		}
		return false;
	}

    private static String describeProxy(IProxyData proxyData)
    {
        if (proxyData.getType().equals(IProxyData.SOCKS_PROXY_TYPE))
        {
            return "socks://" + proxyData.getHost() + ":" + proxyData.getPort();
        }
        else
        {
            return "proxy://" + proxyData.getHost() + ":" + proxyData.getPort();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    public void stop()
    {
        // do nothing
    }

    /**
     * Scans the application arguments for an exact, case-sensitive "--netconfig". A null context
     * or a missing argument array gives false.
     */
    private boolean hasNetConfArg( IApplicationContext context )
    {
        if ( context == null )
            return false;
        String[] args = (String[]) context.getArguments().get( IApplicationContext.APPLICATION_ARGS );
        if ( args != null )
        {
            for ( String arg : args )
            {
                if ( "--netconfig".equals( arg ) )
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Same scan as hasNetConfArg, for "--repair". The result decides whether install runs in
     * repair mode.
     */
    private boolean hasRepairArg( IApplicationContext context )
    {
        if ( context == null )
            return false;
        String[] args = (String[]) context.getArguments().get( IApplicationContext.APPLICATION_ARGS );
        if ( args != null )
        {
            for ( String arg : args )
            {
                if ( "--repair".equals( arg ) )
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Same scan, for "--explorersilent". start() reads it first so that every later branch can
     * honour silent mode.
     */
    private boolean hasInstallExplorerSilent( IApplicationContext context )
    {
        if ( context == null )
            return false;
        String[] args = (String[]) context.getArguments().get( IApplicationContext.APPLICATION_ARGS );
        if ( args != null )
        {
            for ( String arg : args )
            {
                if ( "--explorersilent".equals( arg ) )
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Copies the text line by line with the platform line separator, so the file always ends with
     * a separator. The file is created along with any missing parent directories and overwrites
     * existing content. Exceptions are printed to standard error and are not thrown, so a failed
     * error log never interrupts the caller's exit path.
     */
    public static void writeFile(File file, String text)
    {
        BufferedReader reader = new BufferedReader( new StringReader( text ) );
        String separator = System.getProperty( "line.separator", "\n" );
        try {
            file.getParentFile().mkdirs();
            PrintWriter writer = new PrintWriter( new FileWriter( file ) );
            String line;
            while ( (line = reader.readLine()) != null ) {
                writer.write( line + separator );
            }
            writer.close();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    /**
     * Reads a comma-separated list of keys and, for each key, a source and a destination property.
     * For example, mappings "a,b" looks up ...mapping.source.a and ...mapping.destination.a, then
     * the same for b. Keys are not trimmed, so "a, b" looks up " b". A key missing either property
     * is logged at SEVERE and skipped. Duplicate sources keep the last destination. An absent list
     * gives an empty map.
     */
    public static Map<String, String> getHostnamesToReplace() {
        Map<String, String> hostnameMappings =  new HashMap<String, String>();
        String mappingsProperty = PulseClientProperties.getProperty( "com.privavik.pulse.installer.hostname.mappings" );
        if ( mappingsProperty != null ) {
            for ( String toReplace : mappingsProperty.split( "," ) ) {
                String sourceProperty = "com.privavik.pulse.installer.hostname.mapping.source." + toReplace;
                String source = PulseClientProperties.getProperty( sourceProperty );
                if ( source == null ) {
                    Logger.getLogger( InstallerApplication.class
                    .getName() ).log( Level.SEVERE, "Hostname mapping source property {0} could not be found.", sourceProperty );
                }
                String destProperty = "com.privavik.pulse.installer.hostname.mapping.destination." + toReplace;
                String destination = PulseClientProperties.getProperty( destProperty );
                if ( destination == null ) {
                    Logger.getLogger( InstallerApplication.class
                    .getName() ).log( Level.SEVERE, "Hostname mapping destination property {0} could not be found.", destProperty );
                }
                if ( source != null && destination != null ) {
                    hostnameMappings.put( source, destination );
                }
            }
        }
        return hostnameMappings;
    }
}
