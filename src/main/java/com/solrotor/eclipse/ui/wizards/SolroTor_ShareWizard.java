/*
 * Connects the project handed to init to a repository reference chosen from the server manager's
 * roots. The project's root maps to a repository path that defaults to ".". init must run before
 * performFinish, which uses the project. The anonymous page builds the combo and text into the
 * wizard's own fields, and performFinish reads them from there.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Team > Share Project: connects a project to a repository reference, with the repository path
 * its root maps to ("." for the repository root).
 */
public class SolroTor_ShareWizard extends Wizard implements IConfigurationWizard {
	private IProject project;
	private Combo servers;
	private Text localRoot;

	public SolroTor_ShareWizard() {
		setWindowTitle("Share Project");
	}

	public void init(IWorkbench workbench, IProject project) {
		this.project = project;
	}

	public void addPages() {
		addPage(new WizardPage("SolroTor") {
			public void createControl(Composite parent) {
				setTitle("Share Project with SolroTor");
				setDescription("The repository reference and the repository path of the project's root");
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(2, false));
				new Label(composite, SWT.NONE).setText("Repository reference:");
				servers = new Combo(composite, SWT.READ_ONLY);
				servers.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				// Each root is cast to SolroTor_Server, and its name is the combo entry later
				// passed to connectProject.
				for (Object root : SolroTor_CorePlugin.getServerManager().getServerRoots(false)) {
					servers.add(((SolroTor_Server) root).getName());
				}
				new Label(composite, SWT.NONE).setText("Local root:");
				localRoot = new Text(composite, SWT.BORDER);
				localRoot.setText(".");
				localRoot.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				// With no reference the page stays incomplete, so Finish is disabled and
				// performFinish is not reached with an empty combo.
				if (servers.getItemCount() == 0) {
					setErrorMessage("Add a repository reference in the Repository view first");
				} else {
					// Selecting the first entry makes servers.getText() non-empty even if the user
					// never opens the combo.
					servers.select(0);
				}
				setPageComplete(servers.getItemCount() > 0);
				setControl(composite);
			}
		});
	}

	public boolean performFinish() {
		// The text is trimmed, and a blank result becomes ".". For example, "  " is sent as ".",
		// and " src/app " is sent as "src/app".
		String root = localRoot.getText().trim();
		try {
			SolroTor_CorePlugin.getServerManager().connectProject(project, servers.getText(), root.length() == 0 ? "." : root);
		} catch (CoreException e) {
			((WizardPage) getPages()[0]).setErrorMessage(e.getMessage());
			return false;
		}
		return true;
	}
}
