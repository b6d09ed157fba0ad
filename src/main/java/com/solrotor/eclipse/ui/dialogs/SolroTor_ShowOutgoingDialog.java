package com.solrotor.eclipse.ui.dialogs;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the outgoing files (local files not yet in the repository) under a project or folder,
 * all checked at first. Add gives 0, Cancel 1 and closing the window -1. The caller reads the
 * checked files from getSelectedFiles().
 */
public class SolroTor_ShowOutgoingDialog extends SolroTor_FileTableDialog
{
   private Vector cFiles;

   /**
    * The container is the selected IProject or IFolder; files holds IFile.
    */
   public SolroTor_ShowOutgoingDialog( Shell sh, IResource container, Vector<IFile> files )
   {
      super( sh, "Outgoing Files", "Files to add to the repository under " + describe( container, files ), 0,
             new String[] { "Add", IDialogConstants.CANCEL_LABEL }, 1, new String[] { "File" }, null );
      cFiles = (files == null) ? new Vector() : files;
   }

   protected String[][] rows()
   {
      return fileRows( cFiles );
   }

   /**
    * The checked files (IFile) when Add was pressed, otherwise empty.
    */
   public Vector getSelectedFiles()
   {
      Vector result = new Vector();
      for( Object index : checkedRows() )
         result.add( cFiles.elementAt( ((Integer)index).intValue() ));
      return result;
   }
}
