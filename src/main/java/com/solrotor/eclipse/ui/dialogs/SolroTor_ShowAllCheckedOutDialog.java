package com.solrotor.eclipse.ui.dialogs;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the checked-out files under a project or folder, all checked at first. Check In gives 0,
 * Unlock 1, Cancel 2 and closing the window -1. The caller reads the checked files from
 * getSelectedFiles().
 */
public class SolroTor_ShowAllCheckedOutDialog extends SolroTor_FileTableDialog
{
   private Vector cFiles;

   /**
    * The container is the selected IProject or IFolder; files holds IFile.
    */
   public SolroTor_ShowAllCheckedOutDialog( Shell sh, IResource container, Vector<IFile> files )
   {
      super( sh, "Checked-out Files", "Files checked out under " + describe( container, files ), 0,
             new String[] { "Check In", "Unlock", IDialogConstants.CANCEL_LABEL }, 2, new String[] { "File" }, null );
      cFiles = (files == null) ? new Vector() : files;
   }

   protected String[][] rows()
   {
      return fileRows( cFiles );
   }

   /**
    * The checked files (IFile) when Check In or Unlock was pressed, otherwise empty.
    */
   public Vector getSelectedFiles()
   {
      Vector result = new Vector();
      for( Object index : checkedRows() )
         result.add( cFiles.elementAt( ((Integer)index).intValue() ));
      return result;
   }
}
