package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * Tree content of both views, taken from the IWorkbenchAdapters that SolroTor_AdapterFactory
 * registers. hasChildren answers without asking the server, so that showing a row never
 * contacts it.
 */
public class SolroTor_ContentProvider extends BaseWorkbenchContentProvider {

	public boolean hasChildren(Object element) {
		if (element instanceof SolroTor_Server || element instanceof SolroTor_RemoteDir) {
			return true;
		}
		if (element instanceof SolroTor_CR) {
			return ((SolroTor_CR) element).hasChildren();
		}
		return super.hasChildren(element);
	}
}
