/*
 * Edits a login's proxy settings on one fields page. The page is prefilled from proxyVals, which
 * must hold three strings in the order [use proxy, host, port]. Finish hands the values back in
 * that order to the auth manager, which checks the port and stores them.
 */
package com.solrotor.eclipse.ui.wizards;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Shows and saves the proxy settings [use proxy, host, port] of a login.
 */
public class SolroTor_ProxySettingsWizard extends Wizard {
	private String loginKey;
	private Vector proxyVals;
	private SolroTor_FieldsPage page;

	public SolroTor_ProxySettingsWizard(String loginKey, Vector proxyVals) {
		this.loginKey = loginKey;
		this.proxyVals = proxyVals;
		setWindowTitle("Proxy Settings");
	}

	public void addPages() {
		// The trailing "?" makes field 0 a check box, so its "true"/"false" is parsed in and read
		// back out.
		page = new SolroTor_FieldsPage("Proxy Settings", "The proxy that the connection to " + loginKey + " goes through",
				new String[] { "Connect through a proxy?", "Proxy host:", "Proxy port:" },
				new String[] { (String) proxyVals.get(0), (String) proxyVals.get(1), (String) proxyVals.get(2) });
		// Host and port are optional, so the page completes with the proxy off and both left
		// blank.
		page.setOptional(1);
		page.setOptional(2);
		addPage(page);
	}

	public boolean performFinish() {
		Vector values = new Vector();
		for (int i = 0; i < 3; i++) {
			values.add(page.getValue(i));
		}
		try {
			// Exceptions, such as a rejected port like "80x", show on the page and keep the wizard
			// open.
			SpectrumSCM_AuthManager.setProxyPrefs(loginKey, values);
		} catch (Exception e) {
			page.setErrorMessage(e.getMessage());
			return false;
		}
		return true;
	}
}
