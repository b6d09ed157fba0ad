package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import org.eclipse.jface.wizard.Wizard;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * Assigns a CR and modifies its header, description and attributes, pre-filled from the CR.
 * With assignToUser the CR may go to any user, otherwise only to the user himself. A refused
 * change is shown on the page, which stays open.
 */
public class SolroTor_AssignModCRWizard extends Wizard {
	private SolroTor_CR cr;
	private boolean assignToUser;
	private SolroTor_CreateCRWizard.CRPage page;

	public SolroTor_AssignModCRWizard(SolroTor_CR cr, boolean assignToUser) {
		this.cr = cr;
		this.assignToUser = assignToUser;
		setWindowTitle("Assign/Modify CR");
	}

	public void addPages() {
		String description = assignToUser ? "Assign CR " + cr.getName() + " to a user and change its fields"
				: "Assign CR " + cr.getName() + " to yourself and change its fields";
		page = new SolroTor_CreateCRWizard.CRPage("Assign/Modify CR", description, cr.getServer(),
				assignToUser ? SolroTor_CreateCRWizard.CRPage.ANY_USER : SolroTor_CreateCRWizard.CRPage.SELF, cr);
		addPage(page);
	}

	public boolean performFinish() {
		try {
			SpectrumSCM_CRWrapper.assignCR(cr.getServer(), cr.getName(), page.getAssignee(), page.getHeader(), page.getCRDescription(), page.getAttributes());
		} catch (Exception e) {
			page.setErrorMessage("Unable to assign/modify CR: " + SolroTor_CreateCRWizard.message(e));
			return false;
		}
		SolroTor_CreateCRWizard.refreshCRView();
		return true;
	}
}
