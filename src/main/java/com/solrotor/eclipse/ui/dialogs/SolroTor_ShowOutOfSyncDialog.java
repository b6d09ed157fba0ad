package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the out-of-sync files (local content differs from the repository), all checked at first.
 * Each row is a getAllFiles record [dir, name, version, type, CRC] with the local full path at
 * [5]. Extract (overwrite the local files) gives 0 and Compare 1; the caller compares only the
 * first checked row. Cancel gives 2 and closing the window -1. getSelectedFiles() gives the
 * Integer indexes of the checked rows.
 */
public class SolroTor_ShowOutOfSyncDialog extends SolroTor_FileTableDialog
{
   private IProject cProject;
   private Vector   cRows;

   public SolroTor_ShowOutOfSyncDialog( Shell sh, IProject project, Vector<Vector> rows )
   {
      super( sh, "Synchronize Files", "Files that differ from the repository in project " + project.getName()
             + "\nExtract overwrites the checked local files with the repository version."
             + "\nCompare opens the first checked file against the repository.", 2,
             new String[] { "Extract", "Compare", IDialogConstants.CANCEL_LABEL }, 2,
             new String[] { "File", "Version", "Type" }, SolroTor_UIPlugin.MERGE_IMAGE_DESC );
      cProject = project;
      cRows = (rows == null) ? new Vector() : rows;
   }

   protected String[][] rows()
   {
      return recordRows( cProject, cRows );
   }

   /**
    * Integer indexes into the rows for the checked rows when Extract or Compare was pressed,
    * otherwise empty.
    */
   public Vector getSelectedFiles()
   {
      return checkedRows();
   }
}
