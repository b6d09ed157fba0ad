/*
 * Before the dialog opens, works out where the CR stands in the server's phase list, then shows
 * that next to a modification-info field. The constructor leaves one of three states: a next phase
 * name, the last-phase flag, or an error text. createCustomArea turns each state into a Next phase
 * row, and createButtonsForButtonBar disables OK for the last-phase flag alone. buttonPressed
 * copies the text into result before the base class closes the dialog and disposes the widgets.
 */
package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * Confirms moving a CR to its next phase and asks for the modification information. OK (0,
 * Window.OK) progresses; Cancel gives 1 and closing the window -1. The phases are read from the
 * server when the dialog is built; a failure there is shown in the dialog, and OK stays enabled so
 * that the server decides. OK is disabled only when the CR is known to be in its last phase.
 */
public class SolroTor_ProgressCRDialog extends MessageDialog
{
   /**
    * Index 0 is OK and 1 is Cancel; createButtonsForButtonBar and buttonPressed rely on index 0.
    */
   private static String[] cOptions = new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };

   private SolroTor_CR cCR;
   private String      cNextPhase = null;
   private String      cPhaseError = null;
   private boolean     cLastPhase = false;
   private String      result = null;

   private Text        modText;

   public SolroTor_ProgressCRDialog( Shell sh, SolroTor_CR cr )
   {
      super( sh, "Progress CR", null, "Progress CR " + cr.getName() + " to its next phase", NONE, 0, cOptions );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      cCR = cr;
      try
      {
         Vector phases = SpectrumSCM_CRWrapper.getPhases( cr.getServer() );
         // For phases [Open, Review, Closed], Review gives at 1 and next phase Closed. Closed
         // gives at 2, and 3 >= 3 marks the last phase. A phase not in the list, or a null list,
         // gives -1 and the error text.
         int at = (phases == null) ? -1 : phases.indexOf( cr.getCurrentPhase() );
         if( at == -1 )
            cPhaseError = "Phase " + cr.getCurrentPhase() + " is not in the phase list of the server";
         else if( at + 1 >= phases.size() )
            cLastPhase = true;
         else
            cNextPhase = String.valueOf( phases.elementAt( at + 1 ));
      }
      catch( Throwable e )
      {
         // Catching Throwable keeps any failure of the server call out of the constructor; the
         // next phase stays unknown and OK stays enabled.
         cPhaseError = "Unable to read the phases: " + e.getMessage();
      }
   }

   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      com1.setLayout( layout );

      addRow( com1, "CR:", cCR.getName() + " - " + valueOf( cCR.getHeader() ));
      addRow( com1, "Current phase:", valueOf( cCR.getCurrentPhase() ));
      if( cNextPhase != null )
         addRow( com1, "Next phase:", cNextPhase );
      else if( cLastPhase )
         addRow( com1, "Next phase:", "none, the CR is in its last phase" );
      else
         addRow( com1, "Next phase:", "unknown" );
      if( cPhaseError != null )
         addRow( com1, "Error:", cPhaseError );

      Label modLabel = new Label( com1, SWT.NONE );
      modLabel.setText( "Modification info:" );
      modLabel.setLayoutData( new GridData( GridData.VERTICAL_ALIGN_BEGINNING ));
      modText = new Text( com1, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.widthHint  = 400;
      data.heightHint = 120;
      modText.setLayoutData( data );
      // result is non-null only after a confirm, so a dialog opened again starts with the text
      // last entered.
      if( result != null )
         modText.setText( result );
      return com1;
   }

   protected void createButtonsForButtonBar( Composite parent )
   {
      super.createButtonsForButtonBar( parent );
      // The base class has just created the buttons, so button 0 exists here; an error or an
      // unknown next phase leaves OK enabled.
      getButton( 0 ).setEnabled( !cLastPhase );
      modText.setFocus();
   }

   /**
    * The modification information as entered, possibly empty; null when never confirmed.
    */
   public String getModInfo()
   {
      return result;
   }

   protected void buttonPressed( int buttonId )
   {
      // Empty text is kept as an empty string, so a confirm never leaves result null.
      if( buttonId == 0 )
         result = modText.getText();
      super.buttonPressed( buttonId );
   }

   /**
    * Each call adds two cells, a label and a value, filling one row of the two-column grid.
    */
   private static void addRow( Composite parent, String name, String value )
   {
      new Label( parent, SWT.NONE ).setText( name );
      Label val = new Label( parent, SWT.WRAP );
      val.setText( value );
      GridData data = new GridData( GridData.FILL_HORIZONTAL );
      data.widthHint = 400;
      val.setLayoutData( data );
   }

   private static String valueOf( String s )
   {
      return (s == null) ? "" : s;
   }
}
