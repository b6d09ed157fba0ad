package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_ImageOverlay;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Creates a successor of IWorkbenchAdapter
 *      intended to provide FileRelated node behaviour
 */
public class SolroTor_CRFileAdapter implements IWorkbenchAdapter {
    public SolroTor_CRFileAdapter() {
       
    }
    
    /**
     * There can be no children under this node type - files have no children
     *
     * @param obj   object representing the parent node
     * @return      empty array wrapped in an object array
     */
    public Object[] getChildren(Object obj) {
        return new Object[0];
    }
    
    /**
     * returns correct icon depending on object type
     * 
     */
    public ImageDescriptor getImageDescriptor(Object obj) {
        final SolroTor_CRFile file = (SolroTor_CRFile)obj;
        
        // A checked-out file shows its editor-registry icon with the CHECKED_OUT overlay;
        // otherwise the plain registry icon.
        if (file.isOutForEdit()) {
            ImageDescriptor id1 = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(file.getName());
            
            ImageDescriptor id2 = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor( "CHECKED_OUT" );
            return new SolroTor_ImageOverlay(id1, id2);
        } else {
            return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(file.getName());
        }
    }
    
    /**
     * returns name from container as label
     */
    public String getLabel(Object obj) {
        String label;

        final SolroTor_CRFile file = (SolroTor_CRFile)obj;
        
        // A checked-out file shows no version. Otherwise name A.java and version 1.3 give "A.java
        // [1.3] ", with a trailing space.
        if (file.isOutForEdit()) {
            label = file.getName();
        } else {
            label = file.getName() + " [" + file.getVersion() + "] ";
        }
        
        return label;
    }

    public Object getParent(Object obj) {
        // Unlike the CR nodes, file nodes report their parent.
        return ((SolroTor_CRFile)obj).getParent();
    }
}
