package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the incoming files (in the repository, missing from the project), all checked at first.
 * Each row is a getAllFiles record [dir, name, version, type, CRC] with the local full path at
 * [5]. Extract gives 0, Cancel 1 and closing the window -1. getSelectedFiles() gives the Integer
 * indexes of the checked rows.
 */
public class SolroTor_ShowIncomingDialog extends SolroTor_FileTableDialog
{
   private IProject cProject;
   private Vector   cRows;

   public SolroTor_ShowIncomingDialog( Shell sh, IProject project, Vector<Vector> rows )
   {
      super( sh, "Incoming Files", "Files in the repository but not in project " + project.getName()
             + "\nExtract writes the checked files into the project.", 0, new String[] { "Extract", IDialogConstants.CANCEL_LABEL }, 1,
             new String[] { "File", "Version", "Type" }, SolroTor_UIPlugin.CHECK_OUT_IMAGE_DESC );
      cProject = project;
      cRows = (rows == null) ? new Vector() : rows;
   }

   protected String[][] rows()
   {
      return recordRows( cProject, cRows );
   }

   /**
    * Integer indexes into the rows for the checked rows when Extract was pressed, otherwise empty.
    */
   public Vector getSelectedFiles()
   {
      return checkedRows();
   }
}
