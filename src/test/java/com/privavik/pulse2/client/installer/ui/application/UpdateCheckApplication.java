package com.privavik.pulse2.client.installer.ui.application;

import com.privavik.pulse2.client.installer.ui.dialog.InstallerImageSupplier;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;

/**
 * Runs the update of an existing installation as the Pulse client does: install with
 * isNewInstall false, then reads the return value and the profile. InstallTest starts it on the
 * installer's runtime from a fragment (src/test/resources/update-fragment).
 */
public class UpdateCheckApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		PulseApplicationProvisioner provisioner = new PulseApplicationProvisioner();
		provisioner.showDialog("Pulse Update", new InstallerImageSupplier());
		provisioner.initialize(context);
		provisioner.install("Pulse Update", "Update failed", provisioner.getDialog(), false, false, false);
		Display display = Display.getDefault();
		while (provisioner.isRunning()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		System.out.println("Update return value " + provisioner.getReturnValue() + ", profile "
				+ provisioner.getLauncherProfile().getProfileId());
		return IApplication.EXIT_OK;
	}

	public void stop() {
	}
}
