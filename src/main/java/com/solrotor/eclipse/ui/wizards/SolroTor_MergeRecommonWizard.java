package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.team.core.TeamException;

/**
 * Collects the choices of merging a file with another generic (isMerge) or making it common
 * with one (recommon): the CR to check the file out under, pre-selected by name, and the other
 * generic. It changes nothing on the server. cancel() is true, and the getters null, when the
 * wizard was not finished.
 */
public class SolroTor_MergeRecommonWizard extends Wizard {
	private String server;
	private String currentCR;
	private Vector generics;
	private boolean isMerge;
	private MergeRecommonPage page;

	private boolean finished;
	private String cr;
	private String generic;

	/**
	 * currentCR (may be null) is the name of the CR to pre-select; generics are the names of the
	 * generics to choose from.
	 */
	public SolroTor_MergeRecommonWizard(String server, String currentCR, Vector generics, boolean isMerge) {
		this.server = server;
		this.currentCR = currentCR;
		this.generics = generics;
		this.isMerge = isMerge;
		setWindowTitle(isMerge ? "Merge with Generic" : "Recommon with Generic");
	}

	public void addPages() {
		page = new MergeRecommonPage();
		addPage(page);
	}

	public boolean performFinish() {
		SolroTor_CR chosen = SolroTor_CheckoutWizard.selectedCR(page.crTable);
		if (chosen == null) {
			page.setErrorMessage("Select a CR");
			return false;
		}
		int index = page.genericCombo.getSelectionIndex();
		if (index < 0) {
			page.setErrorMessage("Select a generic");
			return false;
		}
		cr = chosen.getName();
		generic = page.genericCombo.getItem(index);
		finished = true;
		return true;
	}

	public boolean performCancel() {
		finished = false;
		return true;
	}

	/**
	 * True when the wizard was closed without finishing.
	 */
	public boolean cancel() {
		return !finished;
	}

	/**
	 * The name of the chosen CR, or null when cancelled.
	 */
	public String getCR() {
		return finished ? cr : null;
	}

	/**
	 * The chosen generic, or null when cancelled.
	 */
	public String getGeneric() {
		return finished ? generic : null;
	}

	private class MergeRecommonPage extends WizardPage {
		private Table crTable;
		private Combo genericCombo;

		MergeRecommonPage() {
			super(isMerge ? "Merge with Generic" : "Recommon with Generic");
			setTitle(isMerge ? "Merge with Generic" : "Recommon with Generic");
			setDescription(isMerge ? "Select the CR to check the file out under and the generic to merge it with"
					: "Select the CR to check the file out under and the generic to make it common with");
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			String error = null;
			SolroTor_CR[] crs = new SolroTor_CR[0];
			try {
				crs = SolroTor_CheckoutWizard.readCRs(server);
				if (crs.length == 0)
					error = "There is no CR in " + server;
			} catch (TeamException e) {
				error = "Unable to read the CRs: " + e.getMessage();
			}
			Label label = new Label(composite, SWT.NONE);
			label.setText("CR:");
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			crTable = SolroTor_CheckoutWizard.createCRTable(composite, crs, currentCR);
			((GridData) crTable.getLayoutData()).horizontalSpan = 2;
			new Label(composite, SWT.NONE).setText("Generic:");
			genericCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
			for (int i = 0; i < generics.size(); i++) {
				genericCombo.add(String.valueOf(generics.get(i)));
			}
			if (genericCombo.getItemCount() > 0)
				genericCombo.select(0);
			genericCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			setControl(composite);
			if (error != null)
				setErrorMessage(error);
			setPageComplete(error == null);
		}
	}
}
