/*
 * Orders the CR view: two CRs compare by number, and any other pair falls back to ViewerSorter's
 * label comparison.
 */
package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * CR view order: CRs by number, everything else by label.
 */
public class SolroTor_CRSorter extends ViewerSorter {

	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof SolroTor_CR && e2 instanceof SolroTor_CR) {
			// The difference of the numbers: CR 7 against CR 12 gives -5, so CR 7 sorts first.
			return ((SolroTor_CR) e1).getNumber() - ((SolroTor_CR) e2).getNumber();
		}
		return super.compare(viewer, e1, e2);
	}
}
