package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.team.core.TeamException;

/**
 * Collects the choices of a check-out (or, in merge mode, of a merge): the CR, whether to check
 * out common, whether to open the file afterwards (only after enableOpenFile) and, in merge
 * mode, whether to force-load the workspace file instead of comparing. It changes nothing on
 * the server. The getters report the choices once the wizard has finished; getCR() is null and
 * cancel() true when it was closed any other way.
 */
public class SolroTor_CheckoutWizard extends Wizard {
	private String server;
	private boolean checkoutCommon;
	private SolroTor_CR fixedCR;
	private String fileName;
	private ISelection crViewSel;
	private boolean mergeMode;
	private boolean openFileEnabled;
	private boolean forceLoad;
	private CheckoutPage page;

	private boolean finished;
	private SolroTor_CR cr;
	private boolean openFlag;

	/**
	 * For checking a file out for a fixed CR (the CR of a CR-view file).
	 */
	public SolroTor_CheckoutWizard(String server, boolean checkoutCommon, SolroTor_CR cr, String fileName) {
		this.server = server;
		this.checkoutCommon = checkoutCommon;
		this.fixedCR = cr;
		this.fileName = fileName;
		setWindowTitle("Check Out");
	}

	/**
	 * For checking files out for a CR chosen from the server's CRs, pre-selected from the CR
	 * view's selection (may be null).
	 */
	public SolroTor_CheckoutWizard(String server, boolean checkoutCommon, ISelection crViewSel) {
		this.server = server;
		this.checkoutCommon = checkoutCommon;
		this.crViewSel = crViewSel;
		setWindowTitle("Check Out");
	}

	/**
	 * As the CR-choosing constructor; mergeMode true adds the force-load choice.
	 */
	public SolroTor_CheckoutWizard(String server, boolean checkoutCommon, boolean mergeMode, ISelection crViewSel) {
		this(server, checkoutCommon, crViewSel);
		this.mergeMode = mergeMode;
		if (mergeMode)
			setWindowTitle("Merge");
	}

	/**
	 * Offers "open the file after check-out"; call before the wizard opens.
	 */
	public void enableOpenFile() {
		openFileEnabled = true;
	}

	/**
	 * The initial state of the force-load choice (merge mode); call before the wizard opens.
	 */
	public void setForceLoad(boolean forceLoad) {
		this.forceLoad = forceLoad;
	}

	public void addPages() {
		page = new CheckoutPage();
		addPage(page);
	}

	public boolean performFinish() {
		SolroTor_CR chosen = fixedCR != null ? fixedCR : selectedCR(page.crTable);
		if (chosen == null) {
			page.setErrorMessage("Select a CR");
			return false;
		}
		cr = chosen;
		checkoutCommon = page.commonButton.getSelection();
		openFlag = page.openButton != null && page.openButton.getSelection();
		forceLoad = page.forceLoadButton != null && page.forceLoadButton.getSelection();
		finished = true;
		return true;
	}

	public boolean performCancel() {
		finished = false;
		cr = null;
		return true;
	}

	/**
	 * The chosen CR, or null when the wizard was cancelled.
	 */
	public SolroTor_CR getCR() {
		return finished ? cr : null;
	}

	/**
	 * True when the wizard was closed without finishing.
	 */
	public boolean cancel() {
		return !finished;
	}

	/**
	 * Whether to open the file after the check-out (false unless enableOpenFile was called).
	 */
	public boolean getOpenFlag() {
		return finished && openFlag;
	}

	/**
	 * 2 to check out common, 1 otherwise.
	 */
	public int getPrefFlag() {
		return checkoutCommon ? 2 : 1;
	}

	/**
	 * Merge mode: whether the workspace file is to be checked in as it is, without a compare.
	 */
	public boolean getForceLoadFlag() {
		return mergeMode && forceLoad;
	}

	private class CheckoutPage extends WizardPage {
		private Table crTable;
		private Button commonButton;
		private Button openButton;
		private Button forceLoadButton;

		CheckoutPage() {
			super("Check Out");
			if (mergeMode) {
				setTitle("Merge");
				setDescription("Select the CR to merge the file(s) under");
			} else {
				setTitle("Check Out");
				setDescription(fixedCR != null ? "Check out the file for the CR of the selected CR file" : "Select the CR to check the file(s) out for");
			}
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));
			String error = null;
			if (fixedCR != null) {
				Label label = new Label(composite, SWT.WRAP);
				label.setText("File: " + fileName + "\nCR: " + fixedCR.getName() + " - " + fixedCR.getHeader());
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			} else {
				new Label(composite, SWT.NONE).setText("CR:");
				SolroTor_CR[] crs = new SolroTor_CR[0];
				try {
					crs = readCRs(server);
				} catch (TeamException e) {
					error = "Unable to read the CRs: " + e.getMessage();
				}
				crTable = createCRTable(composite, crs, selectedCRName(crViewSel, server));
				if (error == null && crs.length == 0)
					error = "There is no CR in " + server;
			}
			commonButton = new Button(composite, SWT.CHECK);
			commonButton.setText("Check out common");
			commonButton.setSelection(checkoutCommon);
			if (openFileEnabled) {
				openButton = new Button(composite, SWT.CHECK);
				openButton.setText("Open the file after check-out");
			}
			if (mergeMode) {
				forceLoadButton = new Button(composite, SWT.CHECK);
				forceLoadButton.setText("Force load (check the workspace file in as it is, without a compare)");
				forceLoadButton.setSelection(forceLoad);
			}
			setControl(composite);
			if (error != null)
				setErrorMessage(error);
			setPageComplete(error == null);
		}
	}

	/**
	 * The CRs of a server given by its name, for the CR pickers of this package.
	 */
	public static SolroTor_CR[] readCRs(String serverName) throws TeamException {
		SolroTor_Server server = SolroTor_CorePlugin.getServerManager().getServer(serverName);
		if (server == null)
			throw new TeamException("Server " + serverName + " does not exist");
		Object[] objects = server.getCRs();
		SolroTor_CR[] crs = new SolroTor_CR[objects.length];
		System.arraycopy(objects, 0, crs, 0, objects.length);
		return crs;
	}

	/**
	 * The name of the CR selected in the CR view (a CR, or a CR file's CR) when it belongs to
	 * the named server, else null.
	 */
	public static String selectedCRName(ISelection selection, String serverName) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty())
			return null;
		Object element = ((IStructuredSelection) selection).getFirstElement();
		SolroTor_CR selected = null;
		if (element instanceof SolroTor_CR)
			selected = (SolroTor_CR) element;
		else if (element instanceof SolroTor_CRFile)
			selected = ((SolroTor_CRFile) element).getParent();
		if (selected == null)
			return null;
		SolroTor_Server server = SolroTor_CorePlugin.getServerManager().getServer(serverName);
		Vector sv = server == null ? null : server.getServerVector();
		if (sv == null || !sv.equals(selected.getServer()))
			return null;
		return selected.getName();
	}

	/**
	 * A single-choice table of CRs (columns CR, Phase, Header; each item's data is its CR),
	 * with the CR named selectName selected.
	 */
	static Table createCRTable(Composite parent, SolroTor_CR[] crs, String selectName) {
		Table table = new Table(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		String[] titles = { "CR", "Phase", "Header" };
		for (int i = 0; i < titles.length; i++) {
			new TableColumn(table, SWT.LEFT).setText(titles[i]);
		}
		for (int i = 0; i < crs.length; i++) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { crs[i].getName(), nonNull(crs[i].getCurrentPhase()), nonNull(crs[i].getHeader()) });
			item.setData(crs[i]);
			if (crs[i].getName() != null && crs[i].getName().equals(selectName)) {
				table.setSelection(i);
			}
		}
		for (int i = 0; i < titles.length; i++) {
			table.getColumn(i).pack();
		}
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 120;
		table.setLayoutData(data);
		if (table.getSelectionIndex() >= 0)
			table.showSelection();
		return table;
	}

	/**
	 * The CR selected in a table of createCRTable, or null.
	 */
	static SolroTor_CR selectedCR(Table table) {
		if (table == null || table.getSelectionIndex() < 0)
			return null;
		return (SolroTor_CR) table.getItem(table.getSelectionIndex()).getData();
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
