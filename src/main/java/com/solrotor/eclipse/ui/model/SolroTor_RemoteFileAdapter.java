package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_ImageOverlay;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Creates a successor of IWorkbenchAdapter
 *      intended to provide repository file node behaviour
 */
public class SolroTor_RemoteFileAdapter implements IWorkbenchAdapter {
    public SolroTor_RemoteFileAdapter() {
    }

    public Object[] getChildren(Object obj) {
        return new Object[0];
    }

    /**
     * The editor-registry icon, with an overlay in the order of SolroTor_RemoteFile.getLabel:
     * out for edit by me or by another user, then a concurrent edit, then common.
     */
    public ImageDescriptor getImageDescriptor(Object obj) {
        final SolroTor_RemoteFile file = (SolroTor_RemoteFile)obj;
        ImageDescriptor base = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(file.getName());
        String overlay = null;
        if (file.getEditor() != null && file.getEditor().length() > 0) {
            String user = (String) file.getParent().getServer().get(SolroTor_Server.VEC_USER_NAME_INDEX);
            overlay = user.equals(file.getEditor()) ? SolroTor_UIPlugin.CHECKED_OUT_IMAGE_DESC : SolroTor_UIPlugin.CHECKED_OUT_OTHER_IMAGE_DESC;
        } else if (file.getSoftLockState() != 0) {
            overlay = SolroTor_UIPlugin.CHECKED_OUT_SOFT_IMAGE_DESC;
        } else if (file.isCommon()) {
            overlay = SolroTor_UIPlugin.COMMON_IMAGE_DESC;
        }
        if (overlay == null) {
            return base;
        }
        return new SolroTor_ImageOverlay(base, SolroTor_UIPlugin.getUIPlugin().getImageDescriptor(overlay));
    }

    /**
     * Name and version, as the CR view shows files: "A.java [3] ".
     */
    public String getLabel(Object obj) {
        final SolroTor_RemoteFile file = (SolroTor_RemoteFile)obj;
        return file.getName() + " [" + file.getVersion() + "] ";
    }

    public Object getParent(Object obj) {
        return ((SolroTor_RemoteFile)obj).getParent();
    }
}
