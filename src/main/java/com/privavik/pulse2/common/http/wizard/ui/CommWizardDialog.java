/*
 * Shows a CommunicationsWizard, built from the given status, image supplier and fast-launch flag,
 * in a JFace wizard dialog. The dialog sets the shell's icons and its localized title. Back and
 * Finish presses go to the current CommunicationsWizardPage first, so a page can react before
 * navigation or veto finishing. After the dialog closes, isWorkOffline reports the choice the
 * wizard recorded.
 */
package com.privavik.pulse2.common.http.wizard.ui;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.installer.ui.dialog.IImageSupplier;
import com.privavik.pulse2.client.installer.ui.dialog.InstallerImageService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog class for the installer and maybe later in the application. It takes a
 * pre-configured wizard and shows it up.
 */
public class CommWizardDialog extends WizardDialog {

    private final IImageSupplier imageSupplier;

    public CommWizardDialog(Shell parentShell, IImageSupplier imageSupplier,
            IStatus startingStatus, boolean fastLaunch) {
        super(parentShell, new CommunicationsWizard(startingStatus,
                imageSupplier, fastLaunch));
        this.imageSupplier = imageSupplier;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Icons come from the same supplier handed to the wizard, so the dialog and its pages
        // share one image source.
        InstallerImageService.setDialogIcons(newShell, imageSupplier);
        newShell.setText(DelegatingPropertyService.getInstance()
                .getStringProperty("com.privavik.pulse.installer.commwizard.pages.default.title",
                        "Pulse Communications Wizard"));
    }

    @Override
    protected void backPressed() {
        // The page's performBack runs before the base class navigates, so the page being left can
        // reset its state; its return value is ignored.
        if (getCurrentPage() instanceof CommunicationsWizardPage)
            ((CommunicationsWizardPage) getCurrentPage()).performBack();
        super.backPressed();
    }

    public boolean isWorkOffline() {
        if (getWizard() instanceof CommunicationsWizard) {
            return ((CommunicationsWizard) getWizard()).isWorkOffline();
        }
        // Any other wizard type counts as not working offline.
        return false;
    }

    @Override
    protected void finishPressed() {
        if (getCurrentPage() instanceof CommunicationsWizardPage) {
            boolean bReturn = ((CommunicationsWizardPage) getCurrentPage())
                    .performFinish();
            // A false result, for example when the user declines the work-offline confirmation,
            // skips super.finishPressed and keeps the dialog open.
            if (!bReturn)
                return;
        }
        super.finishPressed();
    }
}
