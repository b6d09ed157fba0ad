package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

//-------------------------------------------------------------------------------
// This class is responsible for displaying all CLS servers defined and their children.
//-------------------------------------------------------------------------------
public class SolroTor_AllRootsElement implements IWorkbenchAdapter, IAdaptable {
    // This element is a content-only.
    private boolean isCRView = false;
    
    /**
     * isCrView boolean - if true, CR nodes will be returned as a child, otherwise
     * servers and projects
     */
    public SolroTor_AllRootsElement(boolean from) {
        // True makes getChildren return CR nodes; false returns servers and projects.
        isCRView = from;
    }
    
   /**
    * Null image and label: this element is an invisible root whose children fill the tree.
    */
   public ImageDescriptor getImageDescriptor( Object object ) {
      return null;
   }

   public Object[] getChildren( Object o ) {
      return SolroTor_CorePlugin.getServerManager().getServerRoots(isCRView);
   }

   public String getLabel( Object o ) {
      return null;
   }
   
   /**
    * It adapts only to IWorkbenchAdapter, as itself.
    */
   public Object getAdapter( Class adapter ) {
      if ( adapter == IWorkbenchAdapter.class )
         return this;
      return null;
   }
   
   public Object getParent(Object o) {
      return null;
   }
}
