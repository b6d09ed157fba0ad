package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the synchronizer's include and exclude patterns of a project, one pattern a line. The
 * patterns are Java regular expressions matched against the whole project-relative path with '/'
 * separators; a leading "*" is read as ".*". A non-empty include list means only matching files
 * are processed; otherwise matching files and folders are ignored.
 * <p>
 * The given paths (checked at first) can be appended to either list. Save gives 0, Cancel 1 and
 * closing the window -1. The lists start from the project's stored properties; getExcludeData()
 * and getIncludeData() give the lists as saved, in the form parseListData() reads.
 */
public class SolroTor_ExcludeDialog extends MessageDialog
{
   private static String[] cOptions = new String[] { "Save", IDialogConstants.CANCEL_LABEL };

   private Vector  cPaths = new Vector();
   private String  cExclude;                // as saved (or as stored before)
   private String  cInclude;

   private Table   pathTable;
   private Text    excludeText;
   private Text    includeText;

   /**
    * relPaths are project-relative paths (OS or '/' separators) offered for the lists; may be
    * empty. The message is shown above the lists.
    */
   public SolroTor_ExcludeDialog( Shell sh, IProject project, Vector<String> relPaths, String message )
   {
      super( sh, "Include/Exclude Files", null, message, NONE, 0, cOptions );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      if( relPaths != null )
      {
         for( int i = 0; i < relPaths.size(); i++ )
         {
            Object obj = relPaths.elementAt( i );
            if( obj != null )
               cPaths.add( obj.toString().replace( '\\', '/' ));
         }
      }
      try
      {
         cExclude = joinListData( parseListData( project.getPersistentProperty( SolroTor_Constants.EXCLUDE_FILES_QUALIFIED_NAME )));
         cInclude = joinListData( parseListData( project.getPersistentProperty( SolroTor_Constants.INCLUDE_FILES_QUALIFIED_NAME )));
      }
      catch( Exception e )
      {
         // An unreadable property starts as an empty list.
         cExclude = cInclude = "";
      }
   }

   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      layout.makeColumnsEqualWidth = true;
      com1.setLayout( layout );

      pathTable = new Table( com1, SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.heightHint = 100;
      data.widthHint  = 500;
      data.horizontalSpan = 2;
      pathTable.setLayoutData( data );
      for( int i = 0; i < cPaths.size(); i++ )
      {
         TableItem item = new TableItem( pathTable, SWT.NONE );
         item.setText( (String)cPaths.elementAt( i ));
         item.setChecked( true );
      }

      Button excludeCheckedButt = new Button( com1, SWT.PUSH );
      excludeCheckedButt.setText( "Exclude Checked" );
      Button includeCheckedButt = new Button( com1, SWT.PUSH );
      includeCheckedButt.setText( "Include Checked" );
      excludeCheckedButt.setEnabled( cPaths.size() > 0 );
      includeCheckedButt.setEnabled( cPaths.size() > 0 );

      new Label( com1, SWT.WRAP ).setText( "Exclude: matching files and folders are ignored" );
      new Label( com1, SWT.WRAP ).setText( "Include: if any, only matching files are processed" );
      excludeText = patternText( com1, cExclude );
      includeText = patternText( com1, cInclude );

      excludeCheckedButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { appendCheckedPaths( excludeText ); }
      } );
      includeCheckedButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { appendCheckedPaths( includeText ); }
      } );
      return com1;
   }

   /**
    * The exclude patterns as saved (or as stored when the dialog was built), one a line.
    */
   public String getExcludeData()
   {
      return cExclude;
   }

   /**
    * The include patterns as saved (or as stored when the dialog was built), one a line.
    */
   public String getIncludeData()
   {
      return cInclude;
   }

   /**
    * Turns stored list data (one pattern a line, as the getters give it) into a Vector of pattern
    * Strings. Null or empty data gives an empty Vector; blank lines are skipped.
    */
   public static Vector parseListData( String data )
   {
      Vector result = new Vector();
      if( data == null )
         return result;
      String[] lines = data.split( "\n" );
      for( int i = 0; i < lines.length; i++ )
      {
         String line = lines[i].trim();
         if( line.length() > 0 )
            result.add( line );
      }
      return result;
   }

   protected void buttonPressed( int buttonId )
   {
      if( buttonId == 0 )
      {
         cExclude = joinListData( parseListData( excludeText.getText() ));
         cInclude = joinListData( parseListData( includeText.getText() ));
      }
      super.buttonPressed( buttonId );
   }

   private Text patternText( Composite parent, String patterns )
   {
      Text text = new Text( parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.heightHint = 100;
      data.widthHint  = 250;
      text.setLayoutData( data );
      text.setText( patterns );
      return text;
   }

   /**
    * Appends every checked path as a line of the list.
    */
   private void appendCheckedPaths( Text text )
   {
      TableItem[] items = pathTable.getItems();
      for( int i = 0; i < items.length; i++ )
      {
         if( items[i].getChecked() )
         {
            String lines = text.getText();
            text.setText( lines + ( lines.length() == 0 || lines.endsWith( "\n" ) ? "" : "\n" ) + items[i].getText() );
         }
      }
   }

   private static String joinListData( Vector patterns )
   {
      return String.join( "\n", patterns );
   }
}
