/*
 * Drives the communications setup from a single WelcomePage, which is the only page added in
 * addPages. Whichever CommunicationsWizardPage is current decides whether Finish is allowed and
 * handles the next step. When finishing or disposing, the wizard copies the work-offline choice
 * from the current page, so it is still available after the pages are gone. The starting status
 * and the image supplier are kept here for the pages to read.
 */
package com.privavik.pulse2.common.http.wizard.ui;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.installer.ui.dialog.IImageSupplier;
import com.privavik.pulse2.common.http.wizard.ui.pages.WelcomePage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

/**
 * Wizard class for the Pulse Communications setup. The wizard uses its pages
 * defined in the package.
 */
public class CommunicationsWizard extends Wizard implements IDynamicWizard {

    private WelcomePage page;
    private IStatus startingStatus;
    /**
     * Taken from the current page's selection in performFinish and dispose; stays false when the
     * current page is not a CommunicationsWizardPage.
     */
    private boolean workOffline = false;

    /**
     * Resolved once at class initialisation, so later changes in the property service do not
     * affect it.
     */
    public static final String TITLE = DelegatingPropertyService.getInstance()
            .getStringProperty("com.privavik.pulse.installer.commwizard.title.label",
                    "Pulse Communications Wizard");

    private final IImageSupplier imageSupplier;

    public CommunicationsWizard(IStatus startingStatus,
            IImageSupplier imageSupplier, boolean fastlaunch) {
        this.imageSupplier = imageSupplier;
        // startingStatus is assigned only after this line, so getStartingStatus returns null while
        // the WelcomePage constructor runs.
        page = new WelcomePage(this, fastlaunch);
        this.startingStatus = startingStatus;
    }

    public Image getImage(String id) {
        return imageSupplier.getImage(id);
    }

    @Override
    public void addPages() {
        addPage(page);
    }

    @Override
    public boolean performFinish() {
       
        if (getContainer().getCurrentPage() instanceof CommunicationsWizardPage)
            workOffline = ((CommunicationsWizardPage) getContainer()
                    .getCurrentPage()).isWorkOfflineSelected();

        return true;
    }

    @Override
    public void dispose() {
        // Repeats the capture from performFinish, so closing the dialog without Finish, including
        // by cancelling, still records the current page's selection.
        if (getContainer().getCurrentPage() instanceof CommunicationsWizardPage)
            workOffline = ((CommunicationsWizardPage) getContainer()
                    .getCurrentPage()).isWorkOfflineSelected();

        super.dispose();
    }

    @Override
    public boolean canFinish() {
        // A null current page also fails the instanceof test, giving false.
        if (getContainer().getCurrentPage() instanceof CommunicationsWizardPage)
            return ((CommunicationsWizardPage) getContainer().getCurrentPage())
                    .canFinishWizard();

        return false;
    }

    @Override
    public boolean performCancel() {
        return true;
    }

    public boolean needsPreviousAndNextButtons() {
        return true;
    }

    public String getFinishButtonText() {
        return null;
    }

    public String getNextButtonText() {
        return null;
    }

    public boolean isWorkOffline() {
        return workOffline;
    }

    public String getBackButtonText() {
        return null;
    }

    public boolean performBack() {
        return false;
    }

    public boolean performNext() {
        // Requires the current page to be a CommunicationsWizardPage: the unchecked cast throws
        // ClassCastException for any other type, and a null page throws NullPointerException.
        CommunicationsWizardPage currentWizardPage = (CommunicationsWizardPage) getContainer()
                .getCurrentPage();
        return currentWizardPage.performNext();
    }

    public void setStartingStatus(IStatus startingStatus) {
        this.startingStatus = startingStatus;
    }

    public IStatus getStartingStatus() {
        return startingStatus;
    }

    public IImageSupplier getImageSupplier() {
        return imageSupplier;
    }

    /**
     * Unlike TITLE, this reads the property on every call, and it uses the same key as the
     * dialog's shell title.
     */
    public String getWindowTitle() {
        return DelegatingPropertyService.getInstance().getStringProperty(
                "com.privavik.pulse.installer.commwizard.pages.default.title",
                "Pulse Communications Wizard");
    }

    public CommunicationsWizardPage getFirstPage() {
        return page;
    }
}
