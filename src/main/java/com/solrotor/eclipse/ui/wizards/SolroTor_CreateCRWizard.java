package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * Creates a self-assigned CR in a server's generic: header, description and one field per CR
 * attribute of the repository. A refused creation is shown on the page, which stays open.
 */
public class SolroTor_CreateCRWizard extends Wizard {
	private SolroTor_Server server;
	private CRPage page;

	public SolroTor_CreateCRWizard(SolroTor_Server server) {
		this.server = server;
		setWindowTitle("Create CR");
	}

	public void addPages() {
		page = new CRPage("Create CR", "A new change request, assigned to you", server.getServerVector(), CRPage.NO_ASSIGNEE, null);
		addPage(page);
	}

	public boolean performFinish() {
		Vector sv = server.getServerVector();
		try {
			SpectrumSCM_CRWrapper.createCR(sv, page.getHeader(), page.getCRDescription(), page.getAttributes(), (String) sv.get(SolroTor_Server.VEC_USER_NAME_INDEX), false);
		} catch (Exception e) {
			page.setErrorMessage("Unable to create CR: " + message(e));
			return false;
		}
		refreshCRView();
		return true;
	}

	static String message(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	static void refreshCRView() {
		SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
		if (crView != null)
			crView.addNotify();
	}

	/**
	 * The fields of a CR, shared by the create and assign/modify wizards: an optional assignee,
	 * the header (required), a multi-line description and one text field per attribute name.
	 * The attribute names and users are read from the server when the page is built; a failure
	 * is shown on the page, which then cannot be finished.
	 */
	static class CRPage extends WizardPage {
		/** No assignee field: the CR goes to the user himself. */
		static final int NO_ASSIGNEE = 0;
		/** Any user of the repository, or nobody (""). */
		static final int USER_OR_NOBODY = 1;
		/** Any user of the repository. */
		static final int ANY_USER = 2;
		/** Only the user himself (server vector slot 2). */
		static final int SELF = 3;

		private static final String NOBODY_LABEL = "(nobody)";

		private Vector sv;
		private int assigneeChoice;
		private SolroTor_CR cr;
		private Vector assignees = new Vector();
		private Vector attributeNames = new Vector();
		private Combo assigneeCombo;
		private Text headerText;
		private Text descriptionText;
		private Text[] attributeTexts;
		private boolean loaded;

		/**
		 * cr, when not null, pre-fills the header, description and attributes.
		 */
		CRPage(String title, String description, Vector sv, int assigneeChoice, SolroTor_CR cr) {
			super(title);
			setTitle(title);
			setDescription(description);
			this.sv = sv;
			this.assigneeChoice = assigneeChoice;
			this.cr = cr;
		}

		public void createControl(Composite parent) {
			String error = load();
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			if (assigneeChoice != NO_ASSIGNEE) {
				new Label(composite, SWT.NONE).setText("Assigned to:");
				assigneeCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
				for (int i = 0; i < assignees.size(); i++) {
					String user = (String) assignees.get(i);
					assigneeCombo.add(user.length() == 0 ? NOBODY_LABEL : user);
				}
				int initial = assigneeChoice == USER_OR_NOBODY ? 0 : assignees.indexOf(sv.get(SolroTor_Server.VEC_USER_NAME_INDEX));
				assigneeCombo.select(initial < 0 ? 0 : initial);
				assigneeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}
			new Label(composite, SWT.NONE).setText("Header:");
			headerText = new Text(composite, SWT.BORDER);
			headerText.setText(cr == null || cr.getHeader() == null ? "" : cr.getHeader());
			headerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			headerText.addModifyListener(e -> setPageComplete(isComplete()));

			Label label = new Label(composite, SWT.NONE);
			label.setText("Description:");
			label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
			descriptionText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			descriptionText.setText(cr == null || cr.description == null ? "" : cr.description);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.heightHint = 80;
			descriptionText.setLayoutData(data);

			HashMap values = cr == null || cr.getAttributes() == null ? new HashMap() : cr.getAttributes();
			attributeTexts = new Text[attributeNames.size()];
			for (int i = 0; i < attributeNames.size(); i++) {
				String name = (String) attributeNames.get(i);
				new Label(composite, SWT.NONE).setText(name + ":");
				attributeTexts[i] = new Text(composite, SWT.BORDER);
				Object value = values.get(name);
				attributeTexts[i].setText(value == null ? "" : value.toString());
				attributeTexts[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}
			setControl(composite);
			if (error != null)
				setErrorMessage(error);
			setPageComplete(isComplete());
		}

		/**
		 * Reads the attribute names (plus any the CR holds beyond them) and the assignees;
		 * returns an error message, or null.
		 */
		private String load() {
			try {
				attributeNames = new Vector(SpectrumSCM_CRWrapper.getAttributeNames(sv));
				if (cr != null && cr.getAttributes() != null) {
					ArrayList extra = new ArrayList();
					for (Object key : cr.getAttributes().keySet()) {
						if (!attributeNames.contains(key))
							extra.add(key.toString());
					}
					Collections.sort(extra);
					attributeNames.addAll(extra);
				}
				if (assigneeChoice == USER_OR_NOBODY) {
					assignees.add("");
				}
				if (assigneeChoice == USER_OR_NOBODY || assigneeChoice == ANY_USER) {
					assignees.addAll(SpectrumSCM_CRWrapper.getUsers(sv));
				} else if (assigneeChoice == SELF) {
					assignees.add(sv.get(SolroTor_Server.VEC_USER_NAME_INDEX));
				}
				loaded = true;
				return null;
			} catch (Exception e) {
				return "Unable to read the CR fields: " + message(e);
			}
		}

		private boolean isComplete() {
			return loaded && headerText.getText().trim().length() > 0
					&& (assigneeCombo == null || assigneeCombo.getSelectionIndex() >= 0);
		}

		/**
		 * The chosen assignee: a user name, or "" for nobody.
		 */
		String getAssignee() {
			int index = assigneeCombo == null ? -1 : assigneeCombo.getSelectionIndex();
			return index < 0 ? "" : (String) assignees.get(index);
		}

		String getHeader() {
			return headerText.getText().trim();
		}

		String getCRDescription() {
			return descriptionText.getText();
		}

		/**
		 * Attribute name to the text of its field.
		 */
		HashMap getAttributes() {
			HashMap attributes = new HashMap();
			for (int i = 0; i < attributeTexts.length; i++) {
				attributes.put(attributeNames.get(i), attributeTexts[i].getText().trim());
			}
			return attributes;
		}
	}
}
