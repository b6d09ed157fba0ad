package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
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
public class SolroTor_MoveDialog extends SolroTor_CRPickDialog
{
   private static String[] cOptions = new String[] { "Move/Rename", IDialogConstants.CANCEL_LABEL };

   private Vector      cRenameFiles;
   private String      cTargetPath;
   private int         cSelectedFile = -1;
   private SolroTor_CR result = null;
   private String      resultFile = null;

   private Combo       fileCombo;

   /**
    * renameFiles holds the candidate repository paths (Strings, relative to the project root);
    * targetPath is the project-relative path of the workspace file. crViewSel may be null.
    */
   public SolroTor_MoveDialog( Shell sh, String server, ISelection crViewSel, Vector renameFiles, String targetPath )
   {
      super( sh, "Rename/Move in Repository", "Select the repository file that " + targetPath
             + " was renamed or moved from, and the CR to move it with.", 0, cOptions, server, crViewSel );
      cRenameFiles = (renameFiles == null) ? new Vector() : renameFiles;
      cTargetPath = (targetPath == null) ? "" : targetPath;
      cSelectedFile = guessRenameFile();
   }

   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      com1.setLayout( layout );

      createServerRow( com1 );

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

      createCRRow( com1 );
      createErrorRow( com1 );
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
         int fileIndex = fileCombo.getSelectionIndex();
         if( fileIndex < 0 || fileIndex >= cRenameFiles.size() )
         {
            showError( "Select the repository file to rename from first." );
            return;
         }
         result = chosenCR();
         if( result == null )
            return;
         cSelectedFile = fileIndex;
         resultFile = String.valueOf( cRenameFiles.elementAt( fileIndex ));
      }
      super.buttonPressed( buttonId );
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
}
