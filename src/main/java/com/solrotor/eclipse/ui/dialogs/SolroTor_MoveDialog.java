package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Links a new workspace file to a repository file it was renamed or moved from: the user picks the
 * repository file (one of the rename candidates) and the CR to move it with. The CRs are the
 * server's, and the CR (or the parent CR of the CR file) selected in the CR view is preselected.
 * Move/Rename gives 0 once both are chosen, Cancel 1 and closing the window -1. The caller reads
 * getCR() and getRenameFile().
 */
public class SolroTor_MoveDialog extends MessageDialog
{
   private static String[] cOptions = new String[] { "Move/Rename", IDialogConstants.CANCEL_LABEL };

   private String      cServer;
   private Vector      cRenameFiles;
   private String      cTargetPath;
   private SolroTor_CR[] cCRs = new SolroTor_CR[0];
   private int         cSelectedIndex = -1;
   private String      cLoadError = null;
   private int         cSelectedFile = -1;
   private SolroTor_CR result = null;
   private String      resultFile = null;

   private Combo       fileCombo;
   private Combo       crCombo;
   private Label       errorLabel;

   /**
    * renameFiles holds the candidate repository paths (Strings, relative to the project root);
    * targetPath is the project-relative path of the workspace file. crViewSel may be null.
    */
   public SolroTor_MoveDialog( Shell sh, String server, ISelection crViewSel, Vector renameFiles, String targetPath )
   {
      super( sh, "Rename/Move in Repository", null, "Select the repository file that " + targetPath
             + " was renamed or moved from, and the CR to move it with.", QUESTION, 0, cOptions );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      cServer = server;
      cRenameFiles = (renameFiles == null) ? new Vector() : renameFiles;
      cTargetPath = (targetPath == null) ? "" : targetPath;
      cSelectedFile = guessRenameFile();
      loadCRs( crViewSel );
   }

   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      com1.setLayout( layout );

      new Label( com1, SWT.NONE ).setText( "Server:" );
      Label serverLabel = new Label( com1, SWT.NONE );
      serverLabel.setText( (cServer == null) ? "" : cServer );

      new Label( com1, SWT.NONE ).setText( "Workspace file:" );
      Label targetLabel = new Label( com1, SWT.NONE );
      targetLabel.setText( cTargetPath.replace( '\\', '/' ));

      new Label( com1, SWT.NONE ).setText( "Rename from:" );
      fileCombo = new Combo( com1, SWT.READ_ONLY | SWT.DROP_DOWN );
      GridData data = new GridData( GridData.FILL_HORIZONTAL );
      data.widthHint = 400;
      fileCombo.setLayoutData( data );
      for( int i = 0; i < cRenameFiles.size(); i++ )
         fileCombo.add( String.valueOf( cRenameFiles.elementAt( i )).replace( '\\', '/' ));
      if( cSelectedFile != -1 )
         fileCombo.select( cSelectedFile );

      new Label( com1, SWT.NONE ).setText( "CR:" );
      crCombo = new Combo( com1, SWT.READ_ONLY | SWT.DROP_DOWN );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.widthHint = 400;
      crCombo.setLayoutData( data );
      for( int i = 0; i < cCRs.length; i++ )
         crCombo.add( SolroTor_DeleteDialog.crText( cCRs[i] ));
      if( cSelectedIndex != -1 )
         crCombo.select( cSelectedIndex );

      errorLabel = new Label( com1, SWT.WRAP );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 2;
      data.widthHint = 450;
      data.heightHint = convertHeightInCharsToPixels( 3 );
      errorLabel.setLayoutData( data );
      if( cLoadError != null )
         errorLabel.setText( cLoadError );
      else if( cCRs.length == 0 )
         errorLabel.setText( "No CRs found for server " + cServer );
      return com1;
   }

   /**
    * The CR chosen with Move/Rename, or null.
    */
   public SolroTor_CR getCR()
   {
      return result;
   }

   /**
    * The chosen element of renameFiles, as given, or null.
    */
   public String getRenameFile()
   {
      return resultFile;
   }

   protected void buttonPressed( int buttonId )
   {
      result = null;
      resultFile = null;
      if( buttonId == 0 )
      {
         int file = fileCombo.getSelectionIndex();
         int ind = crCombo.getSelectionIndex();
         if( file < 0 || file >= cRenameFiles.size() )
         {
            showError( "Select the repository file to rename from first." );
            return;
         }
         if( ind < 0 || ind >= cCRs.length )
         {
            showError( "Select a CR first." );
            return;
         }
         cSelectedFile = file;
         cSelectedIndex = ind;
         resultFile = String.valueOf( cRenameFiles.elementAt( file ));
         result = cCRs[ind];
      }
      super.buttonPressed( buttonId );
   }

   private void showError( String text )
   {
      errorLabel.setText( text );
      errorLabel.getParent().layout();
   }

   /**
    * Preselects the only candidate, or the first with the target's file name; -1 otherwise.
    */
   private int guessRenameFile()
   {
      if( cRenameFiles.size() == 1 )
         return 0;
      String name = baseName( cTargetPath );
      for( int i = 0; i < cRenameFiles.size(); i++ )
      {
         if( baseName( String.valueOf( cRenameFiles.elementAt( i ))).equals( name ))
            return i;
      }
      return -1;
   }

   private static String baseName( String path )
   {
      String p = path.replace( '\\', '/' );
      return p.substring( p.lastIndexOf( '/' ) + 1 );
   }

   /**
    * Reads the server's CRs and finds the one selected in the CR view. A failure is kept to be
    * shown in the dialog.
    */
   private void loadCRs( ISelection crViewSel )
   {
      try
      {
         cCRs = SolroTor_CheckoutWizard.readCRs( cServer );
         String viewCR = SolroTor_CheckoutWizard.selectedCRName( crViewSel, cServer );
         for( int i = 0; i < cCRs.length; i++ )
         {
            if( cCRs[i].getName() != null && cCRs[i].getName().equals( viewCR ))
               cSelectedIndex = i;
         }
      }
      catch( Throwable e )
      {
         cLoadError = "Unable to read the CRs: " + e.getMessage();
      }
   }
}
