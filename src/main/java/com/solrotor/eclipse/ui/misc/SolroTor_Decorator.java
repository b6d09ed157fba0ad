/*
 * Adds lightweight decorations to the resources of projects mapped to the SolroTor provider, using
 * persistent properties read from each resource. The project gets its server as a suffix. Any
 * other resource whose status equals CHECKED_OUT_TAG gets an overlay and a suffix. The last
 * instance built is kept statically so other code can ask it to refresh.
 */
package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.RepositoryProvider;

/**
 * Decorates the resources of shared projects: the project with its server, checked-out files
 * with the CHECKED_OUT overlay and a suffix.
 */
public class SolroTor_Decorator extends LabelProvider implements ILightweightLabelDecorator {
	/**
	 * Each constructor call overwrites this, so the most recently built instance is the one
	 * getDecorator returns.
	 */
	private static SolroTor_Decorator cMe;

	public SolroTor_Decorator() {
		cMe = this;
	}

	/**
	 * The decorator the workbench made; a detached one (whose refreshes go nowhere) while the
	 * decoration is off.
	 */
	public static synchronized SolroTor_Decorator getDecorator() {
		if (cMe == null) {
			cMe = new SolroTor_Decorator();
		}
		return cMe;
	}

	public void decorate(Object element, IDecoration decoration) {
		IResource resource = element instanceof IResource ? (IResource) element
				: element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IResource.class) : null;
		// This skips non-resources, the workspace root, deleted resources and projects not shared
		// with this provider, so properties are read only on existing shared resources.
		if (resource == null || resource.getType() == IResource.ROOT || !resource.exists() || RepositoryProvider.getProvider(resource.getProject(), SolroTor_RepositoryProvider.ID) == null) {
			return;
		}
		try {
			if (resource.getType() == IResource.PROJECT) {
				// Projects are never tested for the checked-out status. Only files and folders can
				// get the overlay.
				decoration.addSuffix(" [" + resource.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME) + "]");
			} else if (SolroTor_Constants.CHECKED_OUT_TAG.equals(resource.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME))) {
				decoration.addOverlay(SolroTor_UIPlugin.getUIPlugin().getImageDescriptor(SolroTor_UIPlugin.CHECKED_OUT_IMAGE_DESC));
				decoration.addSuffix(" (checked out)");
			}
		} catch (CoreException e) {
			SolroTor_UIPlugin.logStatus(e.getStatus());
		}
	}

	/**
	 * Redecorates everything.
	 */
	public void refresh() {
		fire(new LabelProviderChangedEvent(this));
	}

	/**
	 * Redecorates a resource; may be called from any thread.
	 */
	public void refresh(IResource resource) {
		fire(new LabelProviderChangedEvent(this, resource));
	}

	private void fire(final LabelProviderChangedEvent event) {
		// asyncExec returns at once, so a caller on any thread is not blocked. Listeners are
		// notified later on the UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				fireLabelProviderChanged(event);
			}
		});
	}
}
