package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

//-------------------------------------------------------------------------------
// This class is responsible for displaying all CLS servers defined and their children.
//-------------------------------------------------------------------------------

public class SolroTor_CrRootsElement implements IWorkbenchAdapter, IAdaptable {
	
   /**
    * It behaves like SolroTor_AllRootsElement built with true: it always shows the CR view.
    */
   public SolroTor_CrRootsElement() {
   }
   
   /**
    * Null image and label: this element is an invisible root whose children fill the tree.
    */
   public ImageDescriptor getImageDescriptor( Object object ) {
      return null;
   }

   public Object[] getChildren( Object o ) {
      return SolroTor_CorePlugin.getServerManager().getServerRoots(true);
   }

   public String getLabel( Object o ) {
      return null;
   }
   
   public Object getAdapter( Class adapter ) {
      if ( adapter == IWorkbenchAdapter.class )
         return this;
      return null;
   }
   
   public Object getParent(Object o) {
      return null;
   }
}
