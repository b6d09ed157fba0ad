package com.solrotor.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the outcome of an operation: a header line above a large, scrollable, read-only text.
 * The only button is OK; callers ignore the return code. It may be opened inside syncExec.
 */
public class SolroTor_ResultDialog extends MessageDialog
{
   private String cText;

   private Text   resultText;

   /**
    * The header is the dialog message; a null text shows an empty box.
    */
   public SolroTor_ResultDialog( Shell sh, String title, String header, String text )
   {
      super( sh, title, null, header, NONE, 0, IDialogConstants.OK_LABEL );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      cText = (text == null) ? "" : text;
   }

   public Control createCustomArea( Composite parent )
   {
      resultText = new Text( parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.widthHint  = 550;
      data.heightHint = 300;
      resultText.setLayoutData( data );
      resultText.setText( cText );
      return resultText;
   }
}
