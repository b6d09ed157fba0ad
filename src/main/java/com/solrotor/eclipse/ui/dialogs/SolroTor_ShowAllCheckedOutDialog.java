package com.solrotor.eclipse.ui.dialogs;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the checked-out files under a project or folder in a checked table, all rows checked at
 * first. Check In gives 0, Unlock 1, Cancel 2 and closing the window -1, so no way of closing it
 * returns an action code. The caller reads the checked files from getSelectedFiles().
 */
public class SolroTor_ShowAllCheckedOutDialog extends MessageDialog
{
   private static String[] cOptions = new String[] { "Check In", "Unlock", IDialogConstants.CANCEL_LABEL };

   private Vector cFiles;
   private Vector result = new Vector();

   private Table  table;

   /**
    * The container is the selected IProject or IFolder; files holds IFile.
    */
   public SolroTor_ShowAllCheckedOutDialog( Shell sh, IResource container, Vector<IFile> files )
   {
      super( sh, "Checked-out Files", null, "Files checked out under " + describe( container, files ), NONE, 0, cOptions );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      cFiles = (files == null) ? new Vector() : files;
   }

   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      com1.setLayout( layout );

      table = new Table( com1, SWT.CHECK | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.heightHint = 250;
      data.widthHint  = 450;
      data.horizontalSpan = 2;
      table.setLayoutData( data );
      table.setHeaderVisible( true );
      TableColumn col = new TableColumn( table, SWT.NONE );
      col.setText( "File" );
      for( int i = 0; i < cFiles.size(); i++ )
      {
         TableItem item = new TableItem( table, SWT.NONE );
         Object obj = cFiles.elementAt( i );
         if( obj instanceof IFile )
            item.setText( ((IFile)obj).getProjectRelativePath().toString() );
         else
            item.setText( String.valueOf( obj ));
         item.setChecked( true );
      }
      col.pack();

      Button selectAllButt = new Button( com1, SWT.PUSH );
      selectAllButt.setText( "Select All" );
      selectAllButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { setAllChecked( true ); }
      } );
      Button deselectAllButt = new Button( com1, SWT.PUSH );
      deselectAllButt.setText( "Deselect All" );
      deselectAllButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { setAllChecked( false ); }
      } );
      return com1;
   }

   /**
    * The checked files (IFile) when Check In or Unlock was pressed, otherwise empty.
    */
   public Vector getSelectedFiles()
   {
      return result;
   }

   protected void buttonPressed( int buttonId )
   {
      result = new Vector();
      if( buttonId == 0 || buttonId == 1 )
      {
         TableItem[] items = table.getItems();
         for( int i = 0; i < items.length; i++ )
         {
            if( items[i].getChecked() )
               result.add( cFiles.elementAt( i ));
         }
      }
      super.buttonPressed( buttonId );
   }

   private void setAllChecked( boolean checked )
   {
      TableItem[] items = table.getItems();
      for( int i = 0; i < items.length; i++ )
         items[i].setChecked( checked );
   }

   /**
    * Names the container. With several folders selected the caller passes only the first one,
    * so files outside it mean the text must speak of the selected folders.
    */
   private static String describe( IResource container, Vector files )
   {
      if( container == null )
         return "the selection";
      if( container instanceof IProject )
         return "project " + container.getName();
      if( files != null )
      {
         for( int i = 0; i < files.size(); i++ )
         {
            Object obj = files.elementAt( i );
            if( (obj instanceof IResource) && !container.getFullPath().isPrefixOf( ((IResource)obj).getFullPath() ))
               return "the selected folders";
         }
      }
      return "folder " + container.getFullPath().toString();
   }
}
