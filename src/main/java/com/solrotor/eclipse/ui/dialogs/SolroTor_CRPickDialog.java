package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog that picks one of a server's CRs, preselecting the CR (or the parent CR of
 * the CR file) selected in the CR view. A failure to read the CRs is shown in the dialog.
 */
public abstract class SolroTor_CRPickDialog extends MessageDialog
{
   protected String      cServer;
   private SolroTor_CR[] cCRs = new SolroTor_CR[0];
   private int           cSelectedIndex = -1;
   private String        cLoadError = null;

   private Combo         crCombo;
   private Label         errorLabel;

   /**
    * server is the server name; crViewSel is the CR view's selection and may be null.
    */
   protected SolroTor_CRPickDialog( Shell sh, String title, String message, int defaultIndex, String[] options, String server, ISelection crViewSel )
   {
      super( sh, title, null, message, QUESTION, defaultIndex, options );
      setShellStyle( getShellStyle() | SWT.RESIZE );
      cServer = server;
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

   /**
    * Adds the "Server:" row to a two-column composite.
    */
   protected void createServerRow( Composite com1 )
   {
      new Label( com1, SWT.NONE ).setText( "Server:" );
      new Label( com1, SWT.NONE ).setText( (cServer == null) ? "" : cServer );
   }

   /**
    * Adds the "CR:" row to a two-column composite.
    */
   protected void createCRRow( Composite com1 )
   {
      new Label( com1, SWT.NONE ).setText( "CR:" );
      crCombo = new Combo( com1, SWT.READ_ONLY | SWT.DROP_DOWN );
      GridData data = new GridData( GridData.FILL_HORIZONTAL );
      data.widthHint = 400;
      crCombo.setLayoutData( data );
      for( int i = 0; i < cCRs.length; i++ )
         crCombo.add( crText( cCRs[i] ));
      if( cSelectedIndex != -1 )
         crCombo.select( cSelectedIndex );
   }

   /**
    * Adds the label for errors across a two-column composite, showing a read failure or that
    * there are no CRs.
    */
   protected void createErrorRow( Composite com1 )
   {
      errorLabel = new Label( com1, SWT.WRAP );
      GridData data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 2;
      data.widthHint = 450;
      data.heightHint = convertHeightInCharsToPixels( 3 );
      errorLabel.setLayoutData( data );
      if( cLoadError != null )
         errorLabel.setText( cLoadError );
      else if( cCRs.length == 0 )
         errorLabel.setText( "No CRs found for server " + cServer );
   }

   /**
    * The chosen CR, or null after showing "Select a CR first.".
    */
   protected SolroTor_CR chosenCR()
   {
      int ind = crCombo.getSelectionIndex();
      if( ind < 0 || ind >= cCRs.length )
      {
         showError( "Select a CR first." );
         return null;
      }
      cSelectedIndex = ind;
      return cCRs[ind];
   }

   protected void showError( String text )
   {
      errorLabel.setText( text );
      errorLabel.getParent().layout();
   }

   private static String crText( SolroTor_CR cr )
   {
      String text = cr.getName();
      if( cr.getHeader() != null && cr.getHeader().length() > 0 )
         text += " - " + cr.getHeader();
      if( cr.getCurrentPhase() != null && cr.getCurrentPhase().length() > 0 )
         text += " (" + cr.getCurrentPhase() + ")";
      return text;
   }
}
