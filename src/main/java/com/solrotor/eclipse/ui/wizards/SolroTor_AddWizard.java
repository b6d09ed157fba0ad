/*
 * The wizard builds one AddPage, whose createControl fills a CR table and a checkable table of
 * generics from the server. performFinish then copies the selected CR and the checked generic
 * names into fields, which the getters hand back after the dialog closes. A read failure, or a
 * server with no CRs, leaves the page incomplete so Finish stays disabled.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/**
 * Collects the choices of adding files to the repository: the CR to add them under
 * (pre-selected from the CR view's selection) and the other generics of the project to add them
 * to as common. It changes nothing on the server. getCR() is null when it was not finished.
 */
public class SolroTor_AddWizard extends Wizard {
	private String server;
	private ISelection crViewSel;
	/**
	 * Set by addPages; performFinish reads the page's tables directly through it.
	 */
	private AddPage page;

	private SolroTor_CR cr;
	private Vector commonGenerics = new Vector();

	public SolroTor_AddWizard(String server, ISelection crViewSel) {
		this.server = server;
		this.crViewSel = crViewSel;
		setWindowTitle("Add Source");
	}

	public void addPages() {
		page = new AddPage();
		addPage(page);
	}

	public boolean performFinish() {
		// The page can be complete with no row selected, because the table preselects a CR only
		// when the CR view's selection matches one; Finish is then refused and the wizard stays
		// open.
		SolroTor_CR chosen = SolroTor_CheckoutWizard.selectedCR(page.crTable);
		if (chosen == null) {
			page.setErrorMessage("Select a CR");
			return false;
		}
		Vector generics = new Vector();
		TableItem[] items = page.genericTable.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked())
				generics.add(items[i].getText());
		}
		cr = chosen;
		// Replaced rather than added to, so the getters reflect only the last successful finish.
		commonGenerics = generics;
		return true;
	}

	public boolean performCancel() {
		cr = null;
		// Cancel clears both results, so a caller sees a null CR and no generics.
		commonGenerics = new Vector();
		return true;
	}

	/**
	 * The chosen CR, or null when the wizard was cancelled.
	 */
	public SolroTor_CR getCR() {
		return cr;
	}

	/**
	 * The names of the other generics to add the files to as common (empty for none).
	 */
	public Vector getCommonGenerics() {
		return commonGenerics;
	}

	private class AddPage extends WizardPage {
		private Table crTable;
		private Table genericTable;

		AddPage() {
			super("Add Source");
			setTitle("Add Source");
			setDescription("Select the CR to add the file(s) under, and the generics to add them to as common");
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));
			String error = null;
			SolroTor_CR[] crs = new SolroTor_CR[0];
			Vector generics = new Vector();
			try {
				// Both reads share one try: if the CRs cannot be read, the generics are not read
				// either, and both tables are built empty.
				crs = SolroTor_CheckoutWizard.readCRs(server);
				SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
				Vector values = svr.getServerVector();
				generics.addAll(SpectrumSCM_TreeWrapper.getGenerics(values));
				// Drops the server's own generic so only the others are offered; Vector.remove
				// takes out the first equal entry, e.g. generics main, rel1, rel2 on generic main
				// leave rel1 and rel2.
				generics.remove(values.get(SolroTor_Server.VEC_GENERIC_INDEX));
				if (crs.length == 0)
					error = "There is no CR in " + server;
			} catch (TeamException e) {
				error = "Unable to read the CRs: " + e.getMessage();
			} catch (Exception e) {
				// Any failure other than a TeamException lands here, including one from the
				// generics lookup.
				error = "Unable to read the generics: " + SolroTor_CreateCRWizard.message(e);
			}
			new Label(composite, SWT.NONE).setText("CR:");
			crTable = SolroTor_CheckoutWizard.createCRTable(composite, crs, SolroTor_CheckoutWizard.selectedCRName(crViewSel, server));
			new Label(composite, SWT.NONE).setText("Also add as common to the generics:");
			genericTable = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
			for (int i = 0; i < generics.size(); i++) {
				TableItem item = new TableItem(genericTable, SWT.NONE);
				item.setText((String) generics.get(i));
			}
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
			data.heightHint = 60;
			genericTable.setLayoutData(data);
			setControl(composite);
			if (error != null)
				setErrorMessage(error);
			// The tables are built even on error, but the page cannot be completed.
			setPageComplete(error == null);
		}
	}
}
