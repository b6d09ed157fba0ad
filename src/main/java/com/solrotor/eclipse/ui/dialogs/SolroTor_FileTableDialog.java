package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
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
 * A message dialog that lists files in a checked table, all rows checked at first, with Select
 * All and Deselect All. Its first actionCount buttons are actions: pressing one keeps the
 * indexes of the checked rows. Any other button gives its index and keeps none, and closing the
 * window gives -1, so no way of closing it returns an action code.
 */
public abstract class SolroTor_FileTableDialog extends MessageDialog
{
   private String[] cColumns;
   private String   cImageKey;
   private int      cActionCount;
   private Vector   checkedRows = new Vector();
   private Image    rowImage = null;
   private Table    table;

   protected SolroTor_FileTableDialog( Shell sh, String title, String message, int defaultIndex, String[] options, int actionCount,
                                       String[] columns, String imageKey )
   {
      super( sh, title, null, message, NONE, defaultIndex, options );
      setShellStyle( getShellStyle() | SWT.RESIZE );
      cColumns = columns;
      cImageKey = imageKey;
      cActionCount = actionCount;
   }

   /**
    * The texts of the rows, one per column.
    */
   protected abstract String[][] rows();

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
      data.widthHint  = 500;
      data.horizontalSpan = 2;
      table.setLayoutData( data );
      table.setHeaderVisible( true );
      for( int i = 0; i < cColumns.length; i++ )
         new TableColumn( table, SWT.NONE ).setText( cColumns[i] );

      if( rowImage == null && cImageKey != null )
      {
         ImageDescriptor desc = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor( cImageKey );
         if( desc != null )
            rowImage = desc.createImage( false );
      }
      String[][] rows = rows();
      for( int i = 0; i < rows.length; i++ )
      {
         TableItem item = new TableItem( table, SWT.NONE );
         item.setText( rows[i] );
         if( rowImage != null )
            item.setImage( rowImage );
         item.setChecked( true );
      }
      for( int i = 0; i < cColumns.length; i++ )
         table.getColumn( i ).pack();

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
    * The Integer indexes of the rows that were checked when an action button was pressed,
    * otherwise empty.
    */
   protected Vector checkedRows()
   {
      return checkedRows;
   }

   /**
    * The row image is not released when the dialog closes; the owner calls this afterwards.
    */
   public void disposeImages()
   {
      if( rowImage != null )
      {
         rowImage.dispose();
         rowImage = null;
      }
   }

   protected void buttonPressed( int buttonId )
   {
      checkedRows = new Vector();
      if( buttonId < cActionCount )
      {
         TableItem[] items = table.getItems();
         for( int i = 0; i < items.length; i++ )
         {
            if( items[i].getChecked() )
               checkedRows.add( Integer.valueOf( i ));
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
    * The project-relative paths of files (IFile or other resources).
    */
   protected static String[][] fileRows( Vector files )
   {
      String[][] rows = new String[files.size()][];
      for( int i = 0; i < rows.length; i++ )
      {
         Object obj = files.elementAt( i );
         rows[i] = new String[] { (obj instanceof IResource) ? ((IResource)obj).getProjectRelativePath().toString() : String.valueOf( obj ) };
      }
      return rows;
   }

   /**
    * The rows of getAllFiles records [dir, name, version, type, CRC, local full path]: the local
    * path relative to the project (the repository dir and name without one), version, type.
    */
   protected static String[][] recordRows( IProject project, Vector records )
   {
      String[][] rows = new String[records.size()][];
      for( int i = 0; i < rows.length; i++ )
      {
         Vector row = (Vector)records.elementAt( i );
         rows[i] = new String[] { recordPath( project, row ), field( row, 2 ), field( row, 3 ) };
      }
      return rows;
   }

   private static String recordPath( IProject project, Vector row )
   {
      String local = field( row, 5 );
      if( local.length() > 0 && project.getLocation() != null )
      {
         IPath loc = project.getLocation();
         IPath path = new Path( local );
         if( loc.isPrefixOf( path ))
            return path.makeRelativeTo( loc ).toString();
         return local;
      }
      String dir = field( row, 0 ).replace( '\\', '/' );
      return (dir.length() == 0) ? field( row, 1 ) : dir + "/" + field( row, 1 );
   }

   private static String field( Vector row, int index )
   {
      if( row == null || index >= row.size() || row.elementAt( index ) == null )
         return "";
      return String.valueOf( row.elementAt( index ));
   }

   /**
    * Names the container. With several folders selected the caller passes only the first one,
    * so files outside it mean the text must speak of the selected folders.
    */
   protected static String describe( IResource container, Vector files )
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
