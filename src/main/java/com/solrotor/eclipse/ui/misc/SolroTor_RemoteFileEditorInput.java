/*
 * Presents a remote file to the workbench as a storage-backed editor input, built from a name,
 * path, label and unique key. Editors read its content through getStorage, which wraps the name
 * and path in a SolroTor_FileStorage. The label serves as both workbench label and tooltip, and
 * the icon comes from the editor registry by file name. Equality and hash code rest only on the
 * unique key.
 */
package com.solrotor.eclipse.ui.misc;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

//-------------------------------------------------------------------------------
// The following is a class used to display a remote file editor.
//-------------------------------------------------------------------------------

public class SolroTor_RemoteFileEditorInput implements IWorkbenchAdapter, IStorageEditorInput {
   /**
    * Set to this in the constructor, so cMe.uniqueName in equals reads this object's own key.
    */
   private SolroTor_RemoteFileEditorInput cMe = null;
   private String fileName = null;
   private String filePath = null;
   private String fileLabel = null;
   private String uniqueName = null;
   /*
   ** Constructor
   */
   public SolroTor_RemoteFileEditorInput( String name, String path, String label, String unique ) {
   	 cMe = this;

   	 fileName = name;
   	 filePath = path;
   	 fileLabel = label;
   	 uniqueName = unique;
   }
   
   public Object getParent( Object obj ) {
   	return null;
   }
   
   public Object[] getChildren( Object obj ) {
   	return new Object[0];
   }
   
   public String getLabel( Object obj ) {
   	return fileLabel;
   }

   public ImageDescriptor getImageDescriptor( Object obj ) {
   	return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor( fileName );
   }

   public boolean equals( Object obj ) {
   	if (this == obj) 
   		return true;

   	if ( !(obj instanceof SolroTor_RemoteFileEditorInput) )
   		return false;
   	
    SolroTor_RemoteFileEditorInput input = (SolroTor_RemoteFileEditorInput)obj;
    // Only the unique key is compared, so inputs with different names, paths or labels are still
    // equal when their keys match.
    return input.uniqueName.equals( cMe.uniqueName );	
   }

   /**
    * Equal inputs have equal hash codes, from the same uniqueName.
    */
   public int hashCode() {
   	return uniqueName.hashCode();
   }
   
   /**
    * Always reports the file as existing, without asking the remote side.
    */
   public boolean exists() {
		 return true;
	}

	/*
	 * @see IAdaptable#getAdapter(Class)
	 */
	public Object getAdapter(Class adapter) {
		// Only IWorkbenchAdapter is supplied, by this object itself; any other adapter type yields
		// null.
		if (adapter == IWorkbenchAdapter.class)
			return this;
		return null;
	}
	
	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(fileName);
	}
	
	public String getName() {
		return fileName;
	}
	
	public String getFullPath() {
		return filePath;
	}
	
	/**
	 * Returning null means the workbench does not save this input to restore the editor in a later
	 * session.
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public IStorage getStorage() throws CoreException {
		// A new storage object is built on every call from the stored name and path.
		return new SolroTor_FileStorage(fileName, filePath);
	}
	
	@Override
	public String getToolTipText() {
		return fileLabel;
	}
}
