package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_Server;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * Creates a general CR in a server's generic: assignee (any user, or nobody), header,
 * description and the repository's CR attributes. A refused creation is shown on the page,
 * which stays open.
 */
public class SolroTor_CreateGenCRWizard extends Wizard {
	private SolroTor_Server server;
	private SolroTor_CreateCRWizard.CRPage page;

	public SolroTor_CreateGenCRWizard(SolroTor_Server server) {
		this.server = server;
		setWindowTitle("Create General CR");
	}

	public void addPages() {
		page = new SolroTor_CreateCRWizard.CRPage("Create General CR", "A new general change request, assigned to a user or to nobody",
				server.getServerVector(), SolroTor_CreateCRWizard.CRPage.USER_OR_NOBODY, null);
		addPage(page);
	}

	public boolean performFinish() {
		Vector sv = server.getServerVector();
		try {
			SpectrumSCM_CRWrapper.createCR(sv, page.getHeader(), page.getCRDescription(), page.getAttributes(), page.getAssignee(), true);
		} catch (Exception e) {
			page.setErrorMessage("Unable to create CR: " + SolroTor_CreateCRWizard.message(e));
			return false;
		}
		SolroTor_CreateCRWizard.refreshCRView();
		return true;
	}
}
