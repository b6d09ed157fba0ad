/*
 * Shows a two-column form with the CR's name and header and a multi-line note field, and keeps the
 * typed note once the dialog is confirmed. JFace builds the custom area before the button bar, so
 * the field exists when createButtonsForButtonBar sets the first enable state and moves focus into
 * it. After that, each Modify event calls updateButtons. buttonPressed copies the text into result
 * before the base class closes the dialog and disposes the widgets.
 */
package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the text of a note to add to a CR. OK (0, Window.OK) is enabled once the note holds
 * more than blanks; Cancel gives 1 and closing the window -1. The caller reads getResultText().
 */
public class SolroTor_AddNoteDialog extends MessageDialog
{
   /**
    * Button indexes follow this order, so 0 is OK and 1 is Cancel; buttonPressed and updateButtons
    * test index 0.
    */
   private static String[] cOptions = new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };

   private SolroTor_CR cCR;
   private String      result = null;

   private Text        noteText;

   public SolroTor_AddNoteDialog( Shell sh, SolroTor_CR cr )
   {
      super( sh, "Add CR Note", null, "Enter the note to add to CR " + cr.getName(), NONE, 0, cOptions );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      cCR = cr;
   }

   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      com1.setLayout( layout );

      new Label( com1, SWT.NONE ).setText( "CR:" );
      Label crLabel = new Label( com1, SWT.WRAP );
      // valueOf keeps a null header from showing as the word null.
      crLabel.setText( cCR.getName() + " - " + valueOf( cCR.getHeader() ));
      GridData data = new GridData( GridData.FILL_HORIZONTAL );
      // Without a width hint, the wrapping label would grow to its full text width instead of
      // wrapping.
      data.widthHint = 400;
      crLabel.setLayoutData( data );

      Label noteLabel = new Label( com1, SWT.NONE );
      noteLabel.setText( "Note:" );
      noteLabel.setLayoutData( new GridData( GridData.VERTICAL_ALIGN_BEGINNING ));
      noteText = new Text( com1, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL );
      data = new GridData( GridData.FILL_BOTH );
      data.widthHint  = 400;
      data.heightHint = 150;
      noteText.setLayoutData( data );
      // result is non-null only after a confirm, so a dialog opened again after a confirm starts
      // with the note last entered.
      if( result != null )
         noteText.setText( result );
      noteText.addListener( SWT.Modify, new Listener() {
         public void handleEvent( Event e ) { updateButtons(); }
      } );
      return com1;
   }

   protected void createButtonsForButtonBar( Composite parent )
   {
      super.createButtonsForButtonBar( parent );
      updateButtons();
      noteText.setFocus();
   }

   /**
    * The note as entered; null when the dialog was never confirmed.
    */
   public String getResultText()
   {
      return result;
   }

   protected void buttonPressed( int buttonId )
   {
      if( buttonId == 0 )
         result = noteText.getText();
      super.buttonPressed( buttonId );
   }

   private void updateButtons()
   {
      // setText on the field can fire Modify before the button bar exists, while getButton(0) is
      // still null. Only blanks, such as "  \n", trim to length 0 and disable OK; the stored note
      // itself is not trimmed.
      if( getButton( 0 ) != null )
         getButton( 0 ).setEnabled( noteText.getText().trim().length() > 0 );
   }

   private static String valueOf( String s )
   {
      return (s == null) ? "" : s;
   }
}
