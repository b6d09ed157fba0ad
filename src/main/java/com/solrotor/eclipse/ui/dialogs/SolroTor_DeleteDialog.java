package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the CR to delete files from the repository with. The CRs are the server's, and the CR
 * (or the parent CR of the CR file) selected in the CR view is preselected.
 * <ul><li>Default mode (workspace synchronizer): Delete gives 0 with a CR, Cancel 1.</li>
 *     <li>Delete hook mode (setDeleteHookMode, a delete in the workspace): Delete in Repository
 *     gives 0 with a CR; Delete Locally Only gives 0 with getCR() null, which the caller takes as
 *     a local-only delete; Cancel gives 2.</li></ul>
 * Closing the window gives -1. Delete without a chosen CR shows an error and keeps the dialog open.
 */
public class SolroTor_DeleteDialog extends SolroTor_CRPickDialog
{
   private static String[] cOptions = new String[] { "Delete", IDialogConstants.CANCEL_LABEL };
   private static String[] cHookOptions = new String[] { "Delete in Repository", "Delete Locally Only", IDialogConstants.CANCEL_LABEL };

   private boolean     cCommon;
   private boolean     cHookMode = false;
   private SolroTor_CR result = null;

   /**
    * server is the server name; crViewSel is the CR view's selection and may be null.
    */
   public SolroTor_DeleteDialog( Shell sh, String server, boolean common, ISelection crViewSel )
   {
      super( sh, "Delete from Repository", "Select the CR to delete the file(s) from the repository with.", 1, cOptions, server, crViewSel );
      cCommon = common;
   }

   /**
    * Switches to the wording and buttons of the delete hook: the resource is being deleted in the
    * workspace, and the user chooses whether to delete it in the repository too. Call before open.
    */
   public void setDeleteHookMode()
   {
      cHookMode = true;
      message = "The resource is being deleted from the workspace.\n"
              + "Do you want to delete it from the repository as well?\n"
              + "To delete it in the repository, select the CR to delete it with.";
      setButtonLabels( cHookOptions );
   }

   protected void configureShell( Shell shell )
   {
      super.configureShell( shell );
      if( cHookMode )
         shell.setText( "Delete Resource" );
   }

   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      com1.setLayout( layout );

      createServerRow( com1 );
      createCRRow( com1 );
      if( cCommon )
      {
         Label commonLabel = new Label( com1, SWT.WRAP );
         commonLabel.setText( "The common checkout preference is set for this project." );
         GridData data = new GridData( GridData.FILL_HORIZONTAL );
         data.horizontalSpan = 2;
         data.widthHint = 450;
         commonLabel.setLayoutData( data );
      }
      createErrorRow( com1 );
      return com1;
   }

   /**
    * The CR chosen with Delete, or null (cancelled, or Delete Locally Only in hook mode).
    */
   public SolroTor_CR getCR()
   {
      return result;
   }

   protected void buttonPressed( int buttonId )
   {
      result = null;
      if( buttonId == 0 )
      {
         result = chosenCR();
         if( result == null )
            return;
      }
      else if( cHookMode && buttonId == 1 )
      {
         // Delete Locally Only: confirmed, but with no CR.
         super.buttonPressed( 0 );
         return;
      }
      super.buttonPressed( buttonId );
   }
}
