/*
 * Shows a shared project's server as a label and its local root as an editable field, both taken
 * from persistent project properties. createContents reads both into widgets. performOk writes
 * back only the local root.
 */
package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Project > Properties > SolroTor: the server a shared project is connected to, and its local
 * root (the repository path of the project's root, "." for the repository root).
 */
public class SolroTor_PropertyPage extends PropertyPage {
	private Text localRoot;

	private IProject getProject() {
		return getElement().getAdapter(IProject.class);
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		// Both reads happen before any widget is made. A failure therefore leaves the page empty
		// and localRoot null.
		try {
			String server = getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			String root = getProject().getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);
			new Label(composite, SWT.NONE).setText("Server:");
			new Label(composite, SWT.NONE).setText(server == null ? "(not shared)" : server);
			new Label(composite, SWT.NONE).setText("Local root:");
			localRoot = new Text(composite, SWT.BORDER);
			// A missing local root is shown as ".", the repository root.
			localRoot.setText(root == null ? "." : root);
			localRoot.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
		return composite;
	}

	public boolean performOk() {
		// With no text field built, OK succeeds and writes nothing.
		if (localRoot == null) {
			return true;
		}
		String root = localRoot.getText().trim();
		try {
			// Blank input is stored as ".". For example, "  " becomes ".", while " src " is
			// trimmed to "src".
			getProject().setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, root.length() == 0 ? "." : root);
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		return true;
	}
}
