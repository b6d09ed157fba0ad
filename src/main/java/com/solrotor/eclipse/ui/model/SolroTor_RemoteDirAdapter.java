package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Creates a successor of IWorkbenchAdapter
 *      intended to provide repository directory node behaviour
 */
public class SolroTor_RemoteDirAdapter implements IWorkbenchAdapter {
    public SolroTor_RemoteDirAdapter() {
    }

    public Object[] getChildren(Object obj) {
        return SolroTor_ServerAdapter.retrieveChildren(obj);
    }

    public ImageDescriptor getImageDescriptor(Object obj) {
        return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
    }

    /**
     * The directory name alone: SolroTor_ServerView.selectItem matches path segments with it.
     */
    public String getLabel(Object obj) {
        return ((SolroTor_RemoteDir)obj).getName();
    }

    public Object getParent(Object obj) {
        return ((SolroTor_RemoteDir)obj).getParent();
    }
}
