package com.privavik.pulse2.common.http.wizard.ui;

import org.eclipse.jface.wizard.IWizard;

/**
 * Wizard interface requiring a dynamic navigation between the wizard pages.
 */
public interface IDynamicWizard extends IWizard {
	
	/**
	 * Navigation hooks. CommunicationsWizard forwards performNext to its current page.
	 */
	public boolean performNext();

	public boolean performBack();

	public String getFinishButtonText();

	public String getNextButtonText();
	
	public String getBackButtonText();
	
}
