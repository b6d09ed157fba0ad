/*
 * Edits the report viewer command on a one-field page prefilled with the UI plug-in's current
 * setting. Finish saves it back through the plug-in.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

/**
 * Sets the command that shows CR reports; blank means the workbench's external browser.
 */
public class SolroTor_ReportViewerWizard extends Wizard {
	private SolroTor_FieldsPage page;

	public SolroTor_ReportViewerWizard() {
		setWindowTitle("Set Report Viewer");
	}

	public void addPages() {
		String viewer = SolroTor_UIPlugin.getUIPlugin().getReportViewer();
		page = new SolroTor_FieldsPage("Report Viewer", "The command that opens a CR report's HTML file (blank: the external web browser)",
				new String[] { "Viewer command:" }, new String[] { viewer == null ? "" : viewer });
		// Optional, so a blank field still lets Finish run.
		page.setOptional(0);
		addPage(page);
	}

	public boolean performFinish() {
		try {
			// getValue trims, so a field of only spaces is saved as "".
			SolroTor_UIPlugin.getUIPlugin().setReportViewer(page.getValue(0));
		} catch (TeamException e) {
			page.setErrorMessage(e.getMessage());
			return false;
		}
		return true;
	}
}
