package com.solrotor.eclipse.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page of labelled text fields (and check boxes, for labels ending in "?"), shared by
 * the wizards that only collect a few values. A field is complete when it is not blank, unless
 * it is optional.
 */
public class SolroTor_FieldsPage extends WizardPage {
	private String[] labels;
	private String[] values;
	private boolean[] optional;
	private int passwordField = -1;
	private Object[] controls;

	public SolroTor_FieldsPage(String title, String description, String[] labels, String[] values) {
		super(title);
		setTitle(title);
		setDescription(description);
		this.labels = labels;
		this.values = values.clone();
		this.optional = new boolean[labels.length];
	}

	public void setOptional(int field) {
		optional[field] = true;
	}

	public void setPasswordField(int field) {
		passwordField = field;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		controls = new Object[labels.length];
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].endsWith("?")) {
				Button check = new Button(composite, SWT.CHECK);
				check.setText(labels[i]);
				check.setSelection(Boolean.parseBoolean(values[i]));
				check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				controls[i] = check;
				continue;
			}
			new Label(composite, SWT.NONE).setText(labels[i]);
			Text text = new Text(composite, SWT.BORDER | (i == passwordField ? SWT.PASSWORD : SWT.NONE));
			text.setText(values[i] == null ? "" : values[i]);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.addModifyListener(e -> setPageComplete(isComplete()));
			controls[i] = text;
		}
		setControl(composite);
		setPageComplete(isComplete());
	}

	/**
	 * The value of a field: its text, or "true"/"false" for a check box.
	 */
	public String getValue(int field) {
		if (controls[field] instanceof Button) {
			return String.valueOf(((Button) controls[field]).getSelection());
		}
		return ((Text) controls[field]).getText().trim();
	}

	private boolean isComplete() {
		for (int i = 0; i < labels.length; i++) {
			if (!optional[i] && getValue(i).length() == 0) {
				return false;
			}
		}
		return true;
	}
}
