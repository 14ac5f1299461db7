/*
 * Base for the communications wizard pages. Each page gets a time-based name, is bound to its
 * wizard, and receives the default title and a logo banner that is loaded on demand. performBack,
 * performNext and canFinishWizard return false unless a subclass overrides them. performFinish
 * succeeds only after the user confirms a work-offline selection. Images are fetched through the
 * owning wizard, which must be a CommunicationsWizard.
 */
package com.privavik.pulse2.common.http.wizard.ui;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.installer.ui.dialog.IImageSupplier;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Base class for setup wizard pages.
 */
public abstract class CommunicationsWizardPage extends WizardPage {

	/**
	 * Set through setWorkOfflineSelected; the wizard reads it when finishing or disposing.
	 */
	private boolean workOfflineSeleted = false;

	protected CommunicationsWizardPage(IWizard wizard) {
		// Appending the time in milliseconds gives pages distinct names unless two are created
		// within the same millisecond.
		super("CommWizardPage-" + System.currentTimeMillis());
		setWizard(wizard);
		setupDefaultImage();
		setTitle(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.pages.default.title",
				"Pulse Communications Wizard"));
	}

	private void setupDefaultImage() {
		// Looks up the logo each time image data is requested, keeps only its data, and yields null
		// when the supplier has no logo.
		setImageDescriptor(new ImageDescriptor() {
			@Override
			public ImageData getImageData() {
				Image img = getImage("com.privavik.pulse.explorer.image.pulse.logo");
				if (img == null)
					return null;
				ImageData data = img.getImageData();
				// The Image is disposed once its pixel data has been copied out, so only the
				// ImageData outlives this call.
				img.dispose();
				return data;
			}
		});
	}

	public boolean performBack() {
		return false;
	}

	public boolean performNext() {
		return false;
	}

	public boolean canFinishWizard() {
		return false;
	}

	public boolean performFinish() {
		// Tests the container's current page rather than this page, so the confirmation depends on
		// whichever page is showing. Without a work-offline selection the result is false and the
		// dialog stays open.
		if (getContainer().getCurrentPage() instanceof CommunicationsWizardPage)
			if (((CommunicationsWizardPage) getContainer().getCurrentPage())
					.isWorkOfflineSelected()) {

				String title = DelegatingPropertyService.getInstance()
						.getStringProperty(
								"com.privavik.pulse.installer.commwizard.work.offline.dialog.title",
								"Work Offline");
				String content = DelegatingPropertyService.getInstance()
						.getStringProperty(
								"com.privavik.pulse.installer.commwizard.work.offline.dialog.content",
								"Are you sure you want to work offline");
				// True only when the user presses OK in the confirmation.
				return MessageDialog.openConfirm(getShell(), title, content);
			}

		return false;
	}

	protected Image getImage(String id) {
		// Casts getWizard(), so a page attached to any other wizard type throws ClassCastException
		// here.
		return ((CommunicationsWizard) getWizard()).getImage(id);
	}

	protected IImageSupplier getImageSupplier() {
		return ((CommunicationsWizard) getWizard()).getImageSupplier();
	}

	public void setWorkOfflineSelected(boolean bSelected) {
		this.workOfflineSeleted = bSelected;
	}

	public boolean isWorkOfflineSelected() {
		return workOfflineSeleted;
	}

}
