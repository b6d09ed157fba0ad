/*
 * Lets the user pick one version of a file from the given vector. Each element is listed through
 * String.valueOf, and getVersion returns the chosen item's text. The page never marks itself
 * incomplete, so Finish is enabled before any selection. For that reason performFinish itself
 * rejects the case where nothing is selected.
 */
package com.solrotor.eclipse.ui.wizards;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * Picks one of a file's repository versions. getVersion() is null when the wizard was not
 * finished.
 */
public class SolroTor_VersionWizard extends Wizard {
	private IFile file;
	private Vector versions;
	private VersionPage page;
	private String version;

	public SolroTor_VersionWizard(IFile file, Vector versions) {
		this.file = file;
		this.versions = versions;
		setWindowTitle("Select Version");
	}

	public void addPages() {
		page = new VersionPage();
		addPage(page);
	}

	public boolean performFinish() {
		// The list starts with nothing selected, so index is -1 until the user clicks an entry.
		int index = page.list.getSelectionIndex();
		if (index < 0) {
			page.setErrorMessage("Select a version");
			return false;
		}
		// The result is the displayed text, not the vector element. An Integer 3 comes back as
		// "3".
		version = page.list.getItem(index);
		return true;
	}

	public boolean performCancel() {
		// Clearing here makes getVersion return null after a cancel, even if an earlier finish had
		// set it.
		version = null;
		return true;
	}

	/**
	 * The chosen version, or null when the wizard was cancelled.
	 */
	public String getVersion() {
		return version;
	}

	private class VersionPage extends WizardPage {
		private List list;

		VersionPage() {
			super("Select Version");
			setTitle("Select Version");
			// The description shows only the file name. The label below shows the project-relative
			// path, such as "src/A.java".
			setDescription("Select a repository version of " + file.getName());
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));
			new Label(composite, SWT.NONE).setText("Versions of " + file.getProjectRelativePath().toString() + ":");
			list = new List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
			for (int i = 0; i < versions.size(); i++) {
				list.add(String.valueOf(versions.get(i)));
			}
			list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			setControl(composite);
		}
	}
}
