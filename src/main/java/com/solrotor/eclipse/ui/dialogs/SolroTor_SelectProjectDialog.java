package com.solrotor.eclipse.ui.dialogs;

import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick one of several projects. OK gives 0, Cancel 1 and closing the window -1.
 * A project is always selected (the first one at first), so OK never leaves getSelectedProject()
 * empty. The same instance can be opened again; it then starts from the last choice.
 */
public class SolroTor_SelectProjectDialog extends MessageDialog
{
   private static String[] cOptions = new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };

   private Vector cProjectNames;
   private int    cSelectedIndex = 0;
   private String result = null;

   private List   projectList;

   public SolroTor_SelectProjectDialog( Shell sh, Vector<String> projectNames, String message )
   {
      super( sh, "Select Project", null, message, QUESTION, 0, cOptions );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      cProjectNames = (projectNames == null) ? new Vector() : projectNames;
   }

   public Control createCustomArea( Composite parent )
   {
      projectList = new List( parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.widthHint  = 300;
      data.heightHint = 150;
      projectList.setLayoutData( data );
      for( int i = 0; i < cProjectNames.size(); i++ )
         projectList.add( String.valueOf( cProjectNames.elementAt( i )));
      if( cSelectedIndex < cProjectNames.size() )
         projectList.select( cSelectedIndex );
      projectList.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { updateButtons(); }
      } );
      // A double click chooses the project at once.
      projectList.addListener( SWT.DefaultSelection, new Listener() {
         public void handleEvent( Event e )
         {
            if( projectList.getSelectionIndex() != -1 )
               buttonPressed( 0 );
         }
      } );
      return projectList;
   }

   protected void createButtonsForButtonBar( Composite parent )
   {
      super.createButtonsForButtonBar( parent );
      updateButtons();
   }

   /**
    * The name chosen with the last OK, or null.
    */
   public String getSelectedProject()
   {
      return result;
   }

   protected void buttonPressed( int buttonId )
   {
      if( buttonId == 0 )
      {
         int ind = projectList.getSelectionIndex();
         if( ind == -1 )
            return;
         cSelectedIndex = ind;
         result = projectList.getItem( ind );
      }
      super.buttonPressed( buttonId );
   }

   private void updateButtons()
   {
      if( getButton( 0 ) != null )
         getButton( 0 ).setEnabled( projectList.getSelectionIndex() != -1 );
   }
}
