package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Collects the choices of extracting repository files into the workspace: the open project to
 * extract into, whether to descend into sub-folders (server and folder extracts) and whether the
 * project's local root is stripped from the repository paths. getProject() is null when the
 * wizard was not finished.
 */
public class SolroTor_ExtractWizard extends Wizard {
	private static final int FROM_SERVER = 1;
	private static final int FROM_FOLDER = 2;

	private String serverName;
	private int flag;
	private ExtractPage page;

	private IProject project;
	private boolean recurse;
	private boolean useRoot;

	/**
	 * flag: 1 a server, 2 a folder, 3 a file is extracted.
	 */
	public SolroTor_ExtractWizard(String serverName, int flag) {
		this.serverName = serverName;
		this.flag = flag;
		setWindowTitle("Extract Into Project");
	}

	public void addPages() {
		page = new ExtractPage();
		addPage(page);
	}

	public boolean performFinish() {
		int index = page.projectTable.getSelectionIndex();
		if (index < 0) {
			page.setErrorMessage("Select a project");
			return false;
		}
		project = (IProject) page.projectTable.getItem(index).getData();
		recurse = page.recurseButton != null && page.recurseButton.getSelection();
		useRoot = page.rootButton.getSelection();
		return true;
	}

	public boolean performCancel() {
		project = null;
		return true;
	}

	/**
	 * The project to extract into, or null when the wizard was cancelled.
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * Whether the files of sub-folders are extracted too (always false for a single file).
	 */
	public boolean getRecurse() {
		return recurse;
	}

	/**
	 * Whether the project's local root is stripped from the repository paths of the files.
	 */
	public boolean useRoot() {
		return useRoot;
	}

	private class ExtractPage extends WizardPage {
		private Table projectTable;
		private Button recurseButton;
		private Button rootButton;

		ExtractPage() {
			super("Extract Into Project");
			setTitle("Extract Into Project");
			String what = flag == FROM_SERVER ? "the files of " + serverName : flag == FROM_FOLDER ? "the selected folder" : "the selected file";
			setDescription("Select the workspace project to extract " + what + " into");
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));
			new Label(composite, SWT.NONE).setText("Project:");
			projectTable = new Table(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
			projectTable.setHeaderVisible(true);
			new TableColumn(projectTable, SWT.LEFT).setText("Project");
			new TableColumn(projectTable, SWT.LEFT).setText("Local root");
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (int i = 0; i < projects.length; i++) {
				if (!projects[i].isOpen())
					continue;
				TableItem item = new TableItem(projectTable, SWT.NONE);
				item.setText(new String[] { projects[i].getName(), localRoot(projects[i]) });
				item.setData(projects[i]);
			}
			projectTable.getColumn(0).pack();
			projectTable.getColumn(1).pack();
			projectTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			if (flag == FROM_SERVER || flag == FROM_FOLDER) {
				recurseButton = new Button(composite, SWT.CHECK);
				recurseButton.setText("Include sub-folders");
				recurseButton.setSelection(true);
			}
			rootButton = new Button(composite, SWT.CHECK);
			rootButton.setText("Use the project's local root");
			rootButton.setSelection(true);
			setControl(composite);
			if (projectTable.getItemCount() == 0) {
				setErrorMessage("There is no open project in the workspace");
				setPageComplete(false);
			}
		}

		/**
		 * The project's "localroot" property for display: "." for none.
		 */
		private String localRoot(IProject project) {
			try {
				String root = project.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);
				return root == null || root.length() == 0 ? "." : root;
			} catch (CoreException e) {
				return "";
			}
		}
	}
}
